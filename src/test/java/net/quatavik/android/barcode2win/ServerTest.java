/*
 * Checks the app against a live DesktopServer: a Data Matrix configuration code links it, and
 * later scans arrive as JSON with token, barcode and qty. Configuration keys set the toggles, and
 * codes the server refuses or never answers fall back to BARCODES.txt and turn the link button
 * off.
 */
package net.quatavik.android.barcode2win;

import org.json.JSONObject;
import org.junit.Test;

import static com.google.zxing.BarcodeFormat.DATA_MATRIX;
import static com.google.zxing.BarcodeFormat.EAN_13;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The configuration code, and scans sent to the desktop server. */
public class ServerTest extends AppTest {
    @Test
    public void configuredScanReachesTheServer() throws Exception {
        startServer();
        start();
        scan(DATA_MATRIX, server.configuration());
        assertTrue(log().contains(activity.getString(R.string.configReceived)));
        assertTrue(button(R.id.btn_link).isChecked());
        scan(EAN_13, "400638133393");
        // This log text is the server's own answer, "Received" plus barcode and qty, so waiting
        // for it proves the round trip; the scanned 12 digits arrive with their check digit.
        waitFor(() -> log().contains("Received 4006381333931 x1"));
        JSONObject received = server.received.get(0);
        assertEquals("s3cret", received.getString("token"));
        assertEquals("4006381333931", received.getString("barcode"));
        assertEquals(1, received.getInt("qty"));
        scanConfig(serverConfig().put("CU", "user").put("CP", "secret"));
        scan(EAN_13, "501234567890");
        waitFor(() -> log().contains("Received 5012345678900 x1"));
        // Both accepted scans went to the server, so nothing was written to BARCODES.txt.
        assertTrue(saved().isEmpty());
    }

    @Test
    public void configurationSetsTheToggles() throws Exception {
        startServer();
        start();
        // "QR;13" under B turns the QR and EAN-13 buttons on and leaves Data Matrix off.
        scanConfig(serverConfig().put("S", true).put("V", true).put("F", false).put("B", "QR;13"));
        assertTrue(button(R.id.btn_skip).isChecked());
        assertTrue(button(R.id.btn_check).isChecked());
        assertTrue(button(R.id.btn_qr).isChecked());
        assertTrue(button(R.id.btn_ean13).isChecked());
        assertFalse(button(R.id.btn_dm).isChecked());
        assertFalse(button(R.id.btn_numbers123).isChecked());
    }

    @Test
    public void refusedOrUnansweredCodesGoToBarcodesTxt() throws Exception {
        startServer();
        start();
        // With a wrong token the server answers 403, after which the link button goes off and the
        // code is saved instead.
        scanConfig(serverConfig().put("T", "wrong"));
        scan(EAN_13, "400638133393");
        waitFor(() -> !button(R.id.btn_link).isChecked());
        assertEquals(1, saved().size());
        assertTrue(log().contains(activity.getString(R.string.savingBC)));
        server.stop();
        // The link must be turned on again because the refusal turned it off; with the server
        // stopped, this send gets no answer.
        toggle(R.id.btn_link, true);
        scan(EAN_13, "501234567890");
        waitFor(() -> !button(R.id.btn_link).isChecked());
        assertEquals(2, saved().size());
        assertTrue(log().contains(activity.getString(R.string.errorSending)));
    }
}
