/*
 * Opens the back camera, sets it up for barcode reading and passes every NV21 preview frame, with
 * a FrameMetadata fixed at start, to whatever frameProcessor is set. start, stop, release and
 * onPreviewFrame all run under lock, so a frame never reaches a processor being swapped or a
 * camera being released. start also writes the frame's size, turned to match the display, into the
 * overlay under the overlay's own lock.
 */
package app.barcode.scan.listeners.detect.camera;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import app.scan.detect.frame.FrameMetadata;
import app.scan.detect.frame.FrameProcessor;

import java.io.IOException;
import java.nio.ByteBuffer;

import net.quatavik.android.barcode2win.BarCodeScannerUtil.common.GraphicOverlay;

/**
 * Opens the back camera and hands every preview frame (NV21), with its metadata, to
 * frameProcessor, which may be swapped under lock.
 */
@SuppressWarnings("deprecation")
public class CameraHolder implements Camera.PreviewCallback {
    /**
     * Guards camera and frameProcessor; callers that replace frameProcessor hold it too.
     */
    public final Object lock = new Object();
    private final Activity activity;
    public final GraphicOverlay overlay;
    public FrameProcessor frameProcessor;
    public Camera camera;
    private FrameMetadata frameMetadata;

    public CameraHolder(Activity activity, GraphicOverlay overlay) {
        this.activity = activity;
        this.overlay = overlay;
    }

    public void start(SurfaceHolder surfaceHolder) throws IOException {
        synchronized (lock) {
            if (camera != null) {
                return;
            }
            int id = 0;
            Camera.CameraInfo info = new Camera.CameraInfo();
            // Counts down and keeps overwriting id, so the lowest-numbered back camera wins; with
            // no back camera id stays 0.
            for (int i = Camera.getNumberOfCameras() - 1; i >= 0; i--) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    id = i;
                }
            }
            Camera.getCameraInfo(id, info);
            camera = Camera.open(id);

            int[] degrees = {0, 90, 180, 270};
            int display = degrees[activity.getWindowManager().getDefaultDisplay().getRotation() % 4];
            // The sensor's orientation less the display's: a sensor at 90 on an unturned display
            // gives 90, on a display turned 90 it gives 0; adding 360 keeps the result
            // non-negative.
            int rotation = (info.orientation - display + 360) % 360;
            camera.setDisplayOrientation(rotation);

            Camera.Parameters params = camera.getParameters();
            params.setPreviewFormat(ImageFormat.NV21);
            // Each mode is set only if the camera lists it, and the lists may be null.
            if (params.getSupportedFocusModes() != null
                    && params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            if (params.getSupportedSceneModes() != null
                    && params.getSupportedSceneModes().contains(Camera.Parameters.SCENE_MODE_BARCODE)) {
                params.setSceneMode(Camera.Parameters.SCENE_MODE_BARCODE);
            }
            camera.setParameters(params);
            // The preview size the camera reports after setup is the size of every frame it will
            // deliver.
            Camera.Size size = camera.getParameters().getPreviewSize();
            frameMetadata = new FrameMetadata(size.width, size.height, rotation, info.facing);
            synchronized (overlay.lock) {
                // At 90 or 270 degrees the frame is seen turned, so width and height swap: a
                // 640x480 preview gives the overlay 480x640.
                overlay.imageWidth = rotation % 180 == 0 ? size.width : size.height;
                overlay.imageHeight = rotation % 180 == 0 ? size.height : size.width;
            }

            camera.setPreviewDisplay(surfaceHolder);
            // The callback is set before the preview starts, so the first frame is not missed.
            camera.setPreviewCallback(this);
            camera.startPreview();
        }
    }

    /** Stops the preview and frees the camera for other apps; start() opens it again. */
    public void stop() {
        synchronized (lock) {
            if (camera != null) {
                // The callback is cleared first so no frame arrives for a camera being released.
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        }
    }

    public void release() {
        synchronized (lock) {
            stop();
            // Java locks are re-entrant, so stop can take lock again here; with no processor, a
            // later start shows frames but processes none.
            frameProcessor = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        synchronized (lock) {
            // Frames that arrive before a processor is set, or without data, are dropped.
            if (frameProcessor != null && data != null) {
                frameProcessor.process(ByteBuffer.wrap(data), frameMetadata, overlay);
            }
        }
    }
}
