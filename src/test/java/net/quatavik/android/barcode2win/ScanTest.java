/*
 * Feeds camera frames through the running activity and checks where a read code ends up: beep,
 * counter, log, overlay and the BARCODES.txt line. It also checks that formats not chosen leave no
 * saved line; saved lines carry ML Kit format bits, 32 for EAN-13 and 256 for QR.
 */
package net.quatavik.android.barcode2win;

import android.widget.TextView;

import app.scan.detect.BarcodeGraphic;

import org.junit.Test;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

import static com.google.zxing.BarcodeFormat.DATA_MATRIX;
import static com.google.zxing.BarcodeFormat.EAN_13;
import static com.google.zxing.BarcodeFormat.QR_CODE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A camera frame is read, beeped, counted, logged, drawn and saved to BARCODES.txt. */
public class ScanTest extends AppTest {
    @Test
    public void ean13FrameIsSavedToBarcodesTxt() throws Exception {
        start();
        // Pausing first means isPlaying() below can only be true if the scan started the beep
        // again.
        MainActivity.beepPlayer.pause();
        scan(EAN_13, "400638133393");
        assertTrue(MainActivity.beepPlayer.isPlaying());
        assertEquals("1", ((TextView) activity.findViewById(R.id.lbl_counter)).getText().toString());
        // Only 12 digits are scanned, and the read value gains the EAN-13 check digit 1 (the
        // weighted sum is 89, and 10 - 9 = 1), so 4006381333931 is expected.
        assertTrue(log().contains("4006381333931"));
        List<String> lines = saved();
        assertEquals(1, lines.size());
        assertTrue(lines.get(0), lines.get(0).endsWith("Z,SCAN,32,4006381333931,1"));
        // The first 20 characters, a seconds-precision instant ending in Z, must parse and lie
        // within a minute of now.
        Instant time = Instant.parse(lines.get(0).substring(0, 20)); // UTC, away from UTC too
        assertTrue(time.toString(), Duration.between(time, Instant.now()).abs().getSeconds() < 60);
        assertTrue(activity.graphicOverlay.graphics.get(activity.graphicOverlay.graphics.size() - 1) instanceof BarcodeGraphic);
    }

    @Test
    public void onlyTheChosenFormatsAreRead() throws Exception {
        start();
        toggle(R.id.btn_qr, true);
        toggle(R.id.btn_onoff, true);
        scan(EAN_13, "400638133393");
        scan(QR_CODE, "only QR");
        scan(DATA_MATRIX, "not DM");
        assertEquals(1, saved().size());
        assertTrue(saved().get(0).endsWith(",SCAN,256,only QR,1"));
    }
}
