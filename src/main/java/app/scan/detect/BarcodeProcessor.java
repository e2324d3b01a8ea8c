/*
 * Barcode frame processor: it holds the ML Kit scanner that FramePprocessor runs on each frame,
 * the flipped setting that picks how the image is built, and the callback that result handling
 * needs.
 */
package app.scan.detect;

import com.google.mlkit.vision.barcode.Barcode;
import com.google.mlkit.vision.barcode.BarcodeScanner;

import java.util.List;

public class BarcodeProcessor extends FramePprocessor<List<Barcode>> {
    public final BarcodeScanner detector;
    public Boolean flipped;
    public ScanCallback callback;

    public BarcodeProcessor(BarcodeScanner detector, Boolean flipped) {
        this.detector = detector;
        this.flipped = flipped;
    }

    public interface ScanCallback {
    }
}
