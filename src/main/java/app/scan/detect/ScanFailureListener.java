/*
 * Failure handler for a detection task. It only reads the processor's callback and casts it to
 * MainActivityScanCallback when one is set. The exception is not read.
 */
package app.scan.detect;

import com.google.android.gms.tasks.OnFailureListener;

import net.quatavik.android.barcode2win.MainActivityScanCallback;

public final class ScanFailureListener implements OnFailureListener {
    public final FramePprocessor processor;

    public ScanFailureListener(FramePprocessor framePprocessor) {
        this.processor = framePprocessor;
    }

    @Override
    public final void onFailure(Exception exception) {
        BarcodeProcessor.ScanCallback callback = ((BarcodeProcessor) this.processor).callback;
        if (callback != null) {
            MainActivityScanCallback scanCallback = (MainActivityScanCallback) callback;
        }
    }
}
