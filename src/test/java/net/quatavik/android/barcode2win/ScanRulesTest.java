/*
 * Each test turns one rule's toggle on or off, shows codes to the camera, then checks BARCODES.txt
 * through saved() and the log. The rules cover the Code 39 check character, repeats within seven
 * seconds, reading only while the overlay is touched, mirrored codes, GS1 prefixes with charset
 * decoding, and the quantity dialog.
 */
package net.quatavik.android.barcode2win;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.google.zxing.EncodeHintType;
import com.google.zxing.pdf417.encoder.Compaction;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import static com.google.zxing.BarcodeFormat.CODE_128;
import static com.google.zxing.BarcodeFormat.CODE_39;
import static com.google.zxing.BarcodeFormat.DATA_MATRIX;
import static com.google.zxing.BarcodeFormat.EAN_13;
import static com.google.zxing.BarcodeFormat.PDF_417;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules a read code goes through before it is saved. */
public class ScanRulesTest extends AppTest {
    @Test
    public void code39CheckCharacterIsVerified() throws Exception {
        start();
        toggle(R.id.btn_check, true);
        // Y fails the check, so only the next code is saved.
        scan(CODE_39, "ABCY");
        scan(CODE_39, "ABCX"); // A=10, B=11, C=12: 33 is X
        assertEquals(1, saved().size());
        assertTrue(saved().get(0).endsWith(",SCAN,2,ABCX,1"));
    }

    @Test
    public void repeatsWithinSevenSecondsAreIgnoredAndSkipReportsThem() throws Exception {
        start();
        scan(EAN_13, "400638133393");
        // The second read falls within the seven-second window and is dropped.
        scan(EAN_13, "400638133393");
        assertEquals(1, saved().size());
        later();
        // With skip on, a repeat after the window is reported as already scanned and not saved;
        // with skip off it is saved again.
        toggle(R.id.btn_skip, true);
        scan(EAN_13, "400638133393");
        assertEquals(1, saved().size());
        assertTrue(log().contains(activity.getString(R.string.alreadyScanned)));
        later();
        toggle(R.id.btn_skip, false);
        scan(EAN_13, "400638133393");
        assertEquals(2, saved().size());
    }

    @Test
    public void touchModeReadsOnlyWhileAFingerIsDown() throws Exception {
        start();
        toggle(R.id.btn_push, true);
        // Touch mode is on and no finger is down, so this code is not saved.
        scan(EAN_13, "400638133393");
        assertEquals(0, saved().size());
        touch(MotionEvent.ACTION_DOWN);
        scan(EAN_13, "400638133393");
        // Once the finger lifts, the next code is ignored, so only the first one is saved.
        touch(MotionEvent.ACTION_UP);
        scan(EAN_13, "501234567890");
        assertEquals(1, saved().size());
        assertTrue(saved().get(0).contains(",4006381333931,"));
    }

    private void touch(int action) {
        long now = SystemClock.uptimeMillis();
        // A touch at (10, 10) on the overlay, with down time and event time both now.
        activity.findViewById(R.id.fireFaceOverlay).dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
    }

    /**
     * The shadow gives YuvImage a JPEG encoder, which the flip path needs to turn the frame into a
     * bitmap.
     */
    @Test
    @Config(shadows = JpegYuvImage.class)
    public void flipReadsMirroredCodes() throws Exception {
        start();
        // A code flipped top to bottom is not read while flip is off.
        Launcher.show(activity, image(DATA_MATRIX, "mirrored", Collections.emptyMap(), true));
        assertEquals(0, saved().size());
        toggle(R.id.btn_flip, true);
        Launcher.show(activity, image(DATA_MATRIX, "mirrored", Collections.emptyMap(), true));
        assertEquals(1, saved().size());
        assertTrue(saved().get(0).endsWith(",SCAN,16,mirrored,1"));
    }

    @Test
    public void flipReadsTheFrameAsItIsWhenItCannotTurnIt() throws Exception {
        start(); // no JPEG encoder here: the frame can't be made a bitmap
        toggle(R.id.btn_flip, true);
        scan(EAN_13, "400638133393");
        assertEquals(1, saved().size());
    }

    @Test
    public void gs1PrefixIsCutAndPdf417BytesAreReadInTheCharset() throws Exception {
        // CHARSET.txt names the charset in which byte-mode content is decoded.
        write("CHARSET.txt", "UTF-8\n");
        start();
        scan(CODE_128, "\u00f10112345678901231");
        // The UTF-8 bytes carried as ISO-8859-1 characters, so byte compaction puts exactly those
        // bytes into the PDF417 code and the app must decode them as UTF-8 to save the original
        // text.
        String utf8 = new String("Ærø".getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
        Map<EncodeHintType, Object> bytes = Collections.singletonMap(EncodeHintType.PDF417_COMPACTION, Compaction.BYTE);
        Launcher.show(activity, image(PDF_417, utf8, bytes, false));
        assertTrue(saved().get(0).endsWith(",SCAN,1,0112345678901231,1"));
        assertTrue(saved().get(1).endsWith(",SCAN,2048,Ærø,1"));
    }

    @Test
    public void quantityIsAskedWhileThePreviewWaits() throws Exception {
        start();
        toggle(R.id.btn_numbers123, true);
        scan(EAN_13, "400638133393");
        // While the quantity dialog is open, the camera is released.
        assertNull(activity.scanner.camera);
        dialog().onBackPressed(); // the scan still waits for its quantity
        // A quantity of 5 is saved and the camera opens again.
        answer("5", DialogInterface.BUTTON_POSITIVE);
        assertNotNull(activity.scanner.camera);
        scan(EAN_13, "501234567890");
        // An empty answer saves quantity 1, and the negative button saves 1 whatever was typed.
        answer("", DialogInterface.BUTTON_POSITIVE);
        scan(EAN_13, "978020137962");
        answer("7", DialogInterface.BUTTON_NEGATIVE);
        assertTrue(saved().get(0).endsWith(",4006381333931,5"));
        assertTrue(saved().get(1).endsWith(",5012345678900,1"));
        assertTrue(saved().get(2).endsWith(",9780201379624,1"));
        assertFalse(dialog().isShowing());
    }

    private void answer(String quantity, int button) {
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) dialog();
        assertTrue(dialog.isShowing());
        // Types into the first EditText in the dialog's view tree.
        editText(dialog.getWindow().getDecorView()).setText(quantity);
        dialog.getButton(button).performClick();
        idle();
    }
}
