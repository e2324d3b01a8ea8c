/*
 * Turns camera frames into ML Kit detection requests while at most one frame is in flight, always
 * dropping older waiting frames for the newest. process records the incoming frame as pending and
 * starts it only when nothing is processing. processPending moves pending to processing and calls
 * processBuffer. processBuffer builds a rotated, mirrored Bitmap for display and an InputImage for
 * the detector, and processBitmap runs the detector with listeners on the main thread. The success
 * listener calls processPending again, which either starts the next waiting frame or clears the
 * processing fields so the next process call starts at once.
 */
package app.scan.detect;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.mlkit.vision.barcode.Barcode;
import com.google.mlkit.vision.common.InputImage;

import app.scan.detect.frame.FrameMetadata;
import app.scan.detect.frame.FrameProcessor;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.Executor;

import net.quatavik.android.barcode2win.BarCodeScannerUtil.common.GraphicOverlay;

public abstract class FramePprocessor<T> implements FrameProcessor {
    /**
     * The pending pair is the newest frame not yet started. The processing pair is the frame whose
     * detection is in flight, and it is null when the processor is idle.
     */
    public ByteBuffer pendingBuffer;
    public FrameMetadata pendingMetadata;
    public ByteBuffer processingBuffer;
    public FrameMetadata processingMetadata;

    /* Keeps only the newest frame; it is processed at once when no frame is being processed. */
    @Override
    public final synchronized void process(ByteBuffer data, FrameMetadata frameMetadata, GraphicOverlay graphicOverlay) {
        // If frames A, B and C arrive while A is being processed, B is overwritten by C, so only C
        // runs after A finishes.
        pendingBuffer = data;
        pendingMetadata = frameMetadata;
        if (processingBuffer == null) {
            processPending(graphicOverlay);
        }
    }

    public void processBitmap(final Bitmap bitmap, InputImage image, FrameMetadata metadata, final GraphicOverlay graphicOverlay) {
        // This assumes the subclass is a BarcodeProcessor; any other subclass would throw
        // ClassCastException on this cast.
        Task<List<Barcode>> task = ((BarcodeProcessor) this).detector.process(image);
        ScanResultListener resultListener = new ScanResultListener(this, bitmap, metadata, graphicOverlay);
        // Both listeners run on the main thread, so result handling can touch views and the shared
        // scan list without extra locking.
        Executor executor = TaskExecutors.MAIN_THREAD;
        task.addOnSuccessListener(executor, resultListener);
        task.addOnFailureListener(executor, new ScanFailureListener(this));
    }

    public final void processBuffer(ByteBuffer data, FrameMetadata metadata, GraphicOverlay graphicOverlay) {
        Bitmap bitmap = null;
        // The buffer is rewound and copied whole, up to its limit, so the same buffer can still be
        // handed to InputImage.fromByteBuffer afterwards.
        data.rewind();
        byte[] imageInBuffer = new byte[data.limit()];
        data.get(imageInBuffer, 0, imageInBuffer.length);
        try {
            // The NV21 bytes are converted through an in-memory JPEG at quality 80 to get a
            // decodable Bitmap for the overlay.
            YuvImage image = new YuvImage(imageInBuffer, ImageFormat.NV21, metadata.width, metadata.height, null);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            image.compressToJpeg(new Rect(0, 0, metadata.width, metadata.height), 80, stream);
            Bitmap bmp = BitmapFactory.decodeByteArray(stream.toByteArray(), 0, stream.size());
            stream.close();
            int rotation = metadata.rotation;
            // Any camera other than the back one is mirrored horizontally. The scale of -1 on x is
            // applied after the rotation, so the mirroring follows the rotated axes.
            boolean isFlipped = metadata.cameraFacing != Camera.CameraInfo.CAMERA_FACING_BACK;

            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            float sx = 1f;
            float sy = 1f;
            if (isFlipped) sx = -1f;
            matrix.postScale(sx, sy);
            bitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
            // createBitmap may return the same object when the matrix changes nothing, so the
            // source is recycled only when a new bitmap was made.
            if (bitmap != bmp) {
                bmp.recycle();
            }
        } catch (Exception ignored) {
            // On any conversion failure there is no display bitmap; detection still runs below
            // from the raw buffer.
            bitmap = null;
        }
        int imageWidth = metadata.width;
        int imageHeight = metadata.height;
        int rotation = metadata.rotation;

        BarcodeProcessor barcodeProcessor = (BarcodeProcessor) this;
        // Normally the detector gets the raw NV21 buffer with the frame's rotation, so the
        // rotation and mirroring of the bitmap do not affect detection.
        if (!barcodeProcessor.flipped || bitmap == null) {
            InputImage image = InputImage.fromByteBuffer(data, imageWidth, imageHeight, rotation, InputImage.IMAGE_FORMAT_NV21);
            processBitmap(bitmap, image, metadata, graphicOverlay);
        } else {
            // When flipped is set, the already rotated bitmap is also flipped vertically and
            // passed with rotation 0. This flipped bitmap is also the one shown on the overlay.
            Matrix matrix = new Matrix();
            matrix.postScale(1, -1);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            InputImage image = InputImage.fromBitmap(bitmap, 0);
            processBitmap(bitmap, image, metadata, graphicOverlay);
        }
    }

    public final synchronized void processPending(GraphicOverlay graphicOverlay) {
        // Pending is cleared even when empty. If nothing was waiting, the processing fields become
        // null, which marks the processor idle for the next process call.
        processingBuffer = pendingBuffer;
        processingMetadata = pendingMetadata;
        pendingBuffer = null;
        pendingMetadata = null;
        if (processingBuffer != null && processingMetadata != null) {
            processBuffer(processingBuffer, processingMetadata, graphicOverlay);
        }
    }
}
