/*
 * Hosts the preview SurfaceView with the overlay on top, and starts the CameraHolder only when a
 * start was requested, the surface exists and a holder is set. The caller sets cameraSource and
 * startRequested and calls startIfReady; surfaceCreated calls it again, and each call checks all
 * three conditions.
 */
package net.quatavik.android.barcode2win.BarCodeScannerUtil.common;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import app.barcode.scan.listeners.detect.camera.CameraHolder;

import java.io.IOException;

/**
 * Shows the camera preview on a SurfaceView, with its other children (the overlay) on top. The
 * camera starts once a start is requested and the surface is there, whichever comes last.
 */
public class CameraSourcePreview extends ViewGroup implements SurfaceHolder.Callback {
    public GraphicOverlay overlay;
    public CameraHolder cameraSource;
    public boolean startRequested;
    private boolean surfaceAvailable;
    private final SurfaceView surfaceView;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        addView(surfaceView);
    }

    public void startIfReady() throws IOException {
        if (startRequested && surfaceAvailable && cameraSource != null) {
            cameraSource.start(surfaceView.getHolder());
            // Cleared only after a successful start: if start throws, the request stays and the
            // next surface creation tries again.
            startRequested = false;
        }
    }

    public void stop() {
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceAvailable = true;
        try {
            startIfReady();
        } catch (IOException e) {
            // The failure is only logged, since the callback cannot throw it.
            Log.e("CameraSourcePreview", "Could not start the camera", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only marks the surface gone; any later start waits for the next surfaceCreated.
        surfaceAvailable = false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            // Every child fills the view, so the overlay lies exactly over the surface.
            getChildAt(i).layout(0, 0, right - left, bottom - top);
        }
    }
}
