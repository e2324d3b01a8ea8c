// Stand-in for ML Kit's InputImage (its decoding runs only in Android native code): keeps the
// image's luminance for the BarcodeScanner stand-in, which decodes with ZXing.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class InputImage {
    public static final int IMAGE_FORMAT_NV21 = 17;

    public final byte[] luminance;
    public final int width;
    public final int height;
    public final int rotationDegrees;

    private InputImage(byte[] luminance, int width, int height, int rotationDegrees) {
        this.luminance = luminance;
        this.width = width;
        this.height = height;
        this.rotationDegrees = rotationDegrees;
    }

    /** NV21 (and YV12) frames start with one luminance byte a pixel. */
    public static InputImage fromByteBuffer(ByteBuffer byteBuffer, int width, int height, int rotationDegrees, int format) {
        // The format argument is ignored and every buffer is read as luminance first; ML Kit
        // accepts only NV21 and YV12 here and rejects other formats.
        byte[] luminance = new byte[width * height];
        ByteBuffer frame = byteBuffer.duplicate();
        frame.rewind();
        frame.get(luminance);
        return new InputImage(luminance, width, height, rotationDegrees);
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] luminance = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            luminance[i] = (byte) ((((p >> 16) & 0xff) + 2 * ((p >> 8) & 0xff) + (p & 0xff)) / 4);
        }
        return new InputImage(luminance, width, height, rotationDegrees);
    }
}
