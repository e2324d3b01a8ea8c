// Stand-in for ML Kit's BarcodeScanner, whose decoding runs only in Android native code: it reads
// the codes of the asked formats with ZXing and answers, like ML Kit, with a Task.
package com.google.mlkit.vision.barcode;

import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class BarcodeScanner {
    /** ZXing's format for each ML Kit format bit, from bit 0 (CODE_128) on. */
    private static final BarcodeFormat[] FORMATS = {
            BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODABAR,
            BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.ITF,
            BarcodeFormat.QR_CODE, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.PDF_417,
            BarcodeFormat.AZTEC};

    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    private boolean closed;

    BarcodeScanner(int formats) {
        List<BarcodeFormat> wanted = new ArrayList<>();
        for (int bit = 0; bit < FORMATS.length; bit++) {
            if (formats == Barcode.FORMAT_ALL_FORMATS || (formats & (1 << bit)) != 0) {
                wanted.add(FORMATS[bit]);
            }
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, wanted);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    }

    /**
     * The Task is already complete when returned because decoding runs on the calling thread; ML
     * Kit's completes later, off the calling thread.
     */
    public Task<List<Barcode>> process(InputImage image) {
        if (closed) {
            return Tasks.forException(new IllegalStateException("This detector is already closed"));
        }
        List<Barcode> barcodes = new ArrayList<>();
        try {
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(upright(image)));
            for (Result result : new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(bitmap, hints)) {
                barcodes.add(toBarcode(result));
            }
        } catch (NotFoundException none) {
            // no code in this frame
        }
        return Tasks.forResult(barcodes);
    }

    public void close() {
        closed = true;
    }

    /** Turns the image by its rotation, so that results are placed as ML Kit places them. */
    private static PlanarYUVLuminanceSource upright(InputImage image) {
        int w = image.width;
        int h = image.height;
        int turn = ((image.rotationDegrees % 360) + 360) % 360;
        boolean swap = turn == 90 || turn == 270;
        int ow = swap ? h : w;
        byte[] out = turn == 0 ? image.luminance : new byte[w * h];
        for (int y = 0; turn != 0 && y < h; y++) {
            for (int x = 0; x < w; x++) {
                int ox = turn == 90 ? h - 1 - y : turn == 180 ? w - 1 - x : y;
                int oy = turn == 90 ? x : turn == 180 ? h - 1 - y : w - 1 - x;
                out[oy * ow + ox] = image.luminance[y * w + x];
            }
        }
        int oh = swap ? w : h;
        return new PlanarYUVLuminanceSource(out, ow, oh, 0, 0, ow, oh, false);
    }

    private static Barcode toBarcode(Result result) {
        int format = 0;
        for (int bit = 0; bit < FORMATS.length; bit++) {
            if (FORMATS[bit] == result.getBarcodeFormat()) {
                format = 1 << bit;
            }
        }
        String value = result.getText();
        Map<ResultMetadataType, Object> metadata = result.getResultMetadata();
        // ML Kit gives a GS1-128 code with its symbology identifier in front
        if (metadata != null && "]C1".equals(metadata.get(ResultMetadataType.SYMBOLOGY_IDENTIFIER))) {
            value = "]C1" + value;
        }
        Rect box = null;
        // The box spans only ZXing's result points, which for a QR code are the finder pattern
        // centres, so it is smaller than ML Kit's whole-symbol box; with no points it stays null.
        for (ResultPoint point : result.getResultPoints()) {
            int x = (int) point.getX();
            int y = (int) point.getY();
            if (box == null) {
                box = new Rect(x, y, x, y);
            } else {
                box.union(x, y);
            }
        }
        // ZXing reads bytes in ISO-8859-1, PDF417's own character set, so this gives them back
        return new Barcode(format, value, result.getText().getBytes(StandardCharsets.ISO_8859_1), box);
    }
}
