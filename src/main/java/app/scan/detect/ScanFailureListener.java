package app.scan.detect;

import c.b.b.b.j.e_2;

import net.quatavik.android.barcode2win.MainActivityScanCallback;

public final class ScanFailureListener implements e_2 {
    public final FramePprocessor processor;

    public ScanFailureListener(FramePprocessor framePprocessor) {
        this.processor = framePprocessor;
    }

    @Override
    public final void b(Exception exception) {
        BarcodeProcessor.ScanCallback callback = ((BarcodeProcessor) this.processor).callback;
        if (callback != null) {
            MainActivityScanCallback scanCallback = (MainActivityScanCallback) callback;
        }
    }
}
