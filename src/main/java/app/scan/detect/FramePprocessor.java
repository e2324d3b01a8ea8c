package app.scan.detect;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.SystemClock;

import c.b.b.b.j.d0;
import c.b.b.b.j.i;
import c.b.e.b.b.a_2;

import app.scan.detect.frame.FrameMetadata;
import app.scan.detect.frame.FrameProcessor;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.Executor;

import net.quatavik.android.barcode2win.BarCodeScannerUtil.common.GraphicOverlay;

public abstract class FramePprocessor<T> implements FrameProcessor {
    public ByteBuffer pendingBuffer;
    public FrameMetadata pendingGraphic;
    public ByteBuffer processingBuffer;
    public FrameMetadata processingGraphic;

    public void processBitmap(final Bitmap bitmap, a_2 image, FrameMetadata metadata, final GraphicOverlay graphicOverlay) {
        d0 dummyTask = ((BarcodeProcessor) this).detector.n(image);
        ScanResultListener resultListener = new ScanResultListener(this, bitmap, metadata, graphicOverlay);
        Executor executor = i.a;
        dummyTask.b(executor, resultListener);
        dummyTask.a(executor, new ScanFailureListener(this));
    }

    public final void processBuffer(ByteBuffer data, FrameMetadata metadata, GraphicOverlay graphicOverlay) {
        Bitmap bitmap = null;
        data.rewind();
        byte[] imageInBuffer = new byte[data.limit()];
        data.get(imageInBuffer, 0, imageInBuffer.length);
        try {
            YuvImage image = new YuvImage(imageInBuffer, ImageFormat.NV21, metadata.width, metadata.height, null);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            image.compressToJpeg(new Rect(0, 0, metadata.width, metadata.height), 80, stream);
            Bitmap bmp = BitmapFactory.decodeByteArray(stream.toByteArray(), 0, stream.size());
            stream.close();
            int rotation = metadata.rotation;
            boolean isFlipped = metadata.cameraFacing != 0;

            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            float sx = 1f;
            float sy = 1f;
            if (isFlipped) sx = -1f;
            matrix.postScale(sx, sy);
            bitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
            if (bitmap != bmp) {
                bmp.recycle();
            }
        } catch (Exception ignored) {
            bitmap = null;
        }
        int imageWidth = metadata.width;
        int imageHeight = metadata.height;
        int rotation = metadata.rotation;

        BarcodeProcessor barcodeProcessor = (BarcodeProcessor) this;
        if (!barcodeProcessor.flipped) {
            long frameStartMs = SystemClock.elapsedRealtime();
            a_2 image = new a_2(data, imageWidth, imageHeight, rotation, ImageFormat.NV21);
            a_2.a(ImageFormat.NV21, 3, frameStartMs, imageHeight, imageWidth,
                    data.limit(), rotation);
            processBitmap(bitmap, image, metadata, graphicOverlay);
        } else {
            Matrix matrix = new Matrix();
            matrix.postScale(1, -1);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            long frameStartMs = SystemClock.elapsedRealtime();
            a_2 image = new a_2(bitmap, 0);
            a_2.a(-1, 1, frameStartMs, bitmap.getHeight(), bitmap.getWidth(), bitmap.getAllocationByteCount(), 0);
            processBitmap(bitmap, image, metadata, graphicOverlay);
        }
    }

    public final synchronized void processPending(GraphicOverlay graphicOverlay) {
        processingBuffer = pendingBuffer;
        processingGraphic = pendingGraphic;
        pendingBuffer = null;
        pendingGraphic = null;
        if (processingBuffer != null && processingGraphic != null) {
            processBuffer(processingBuffer, processingGraphic, graphicOverlay);
        }
    }
}
