package app.scan.detect;

import com.google.mlkit.vision.barcode.Barcode;
import com.google.mlkit.vision.barcode.BarcodeScanner;

import java.util.List;

public class BarcodeProcessor extends FramePprocessor<List<Barcode>> {
    public final BarcodeScanner detector;
    public Boolean flipped;
    public ScanCallback callback;

    public BarcodeProcessor(BarcodeScanner bit, Boolean flipped) {
        this.detector = bit;
        this.flipped = flipped;
    }

    public interface ScanCallback {
    }
}
