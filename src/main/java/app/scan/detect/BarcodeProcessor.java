package app.scan.detect;

import c.b.e.b.a.a_2;
import c.b.e.b.a.b_2;

import java.util.List;

public class BarcodeProcessor extends FramePprocessor<List<a_2>> {
    public final b_2 detector;
    public Boolean flipped;
    public ScanCallback callback;

    public BarcodeProcessor(b_2 bit, Boolean flipped) {
        this.detector = bit;
        this.flipped = flipped;
    }

    public interface ScanCallback {
    }
}
