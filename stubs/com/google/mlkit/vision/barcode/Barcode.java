// Stand-in for ML Kit's Barcode: one code that the BarcodeScanner stand-in found with ZXing.
package com.google.mlkit.vision.barcode;

import android.graphics.Rect;

/**
 * Holds only format, raw value, raw bytes and box; ML Kit's Barcode also has display value, value
 * type and corner points.
 */
public class Barcode {
    public static final int FORMAT_ALL_FORMATS = 0;
    public static final int FORMAT_CODE_128 = 1;
    public static final int FORMAT_CODE_39 = 2;
    public static final int FORMAT_DATA_MATRIX = 16;
    public static final int FORMAT_EAN_13 = 32;
    public static final int FORMAT_QR_CODE = 256;
    public static final int FORMAT_PDF417 = 2048;

    private final int format;
    private final String rawValue;
    private final byte[] rawBytes;
    private final Rect boundingBox;

    Barcode(int format, String rawValue, byte[] rawBytes, Rect boundingBox) {
        this.format = format;
        this.rawValue = rawValue;
        this.rawBytes = rawBytes;
        this.boundingBox = boundingBox;
    }

    public int getFormat() {
        return format;
    }

    public String getRawValue() {
        return rawValue;
    }

    public byte[] getRawBytes() {
        return rawBytes;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }
}
