/*
 * Checks what happens to BARCODES.txt when the server link is turned on and when the codes are
 * shared, and what the help button opens. A local DesktopServer, linked by scanning its
 * configuration, receives resent codes, and backups are counted by their file names in the app's
 * files directory.
 */
package net.quatavik.android.barcode2win;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static com.google.zxing.BarcodeFormat.DATA_MATRIX;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The saved codes kept, discarded, resent or shared; help. */
public class SavedCodesTest extends AppTest {
    /**
     * One line in the saved-codes format, which the tests write to BARCODES.txt themselves.
     */
    private static final String LINE = "2026-12-01T10:00:00Z,SCAN,32,4006381333931,1";

    @Test
    public void linkWithoutServerIsRefused() throws Exception {
        start();
        toggle(R.id.btn_link, true);
        // With no server configured, turning the link on is refused with a toast and the toggle
        // goes back off.
        assertEquals(activity.getString(R.string.linkError), ShadowToast.getTextOfLatestToast());
        assertFalse(button(R.id.btn_link).isChecked());
    }

    private void linkDialog(int choice) throws Exception {
        // Each call writes one saved line, then turns the link off and on again so the app asks
        // what to do with it; choice picks the dialog's button.
        write("BARCODES.txt", LINE + "\r\n");
        toggle(R.id.btn_link, false);
        toggle(R.id.btn_link, true);
        ((AlertDialog) dialog()).getButton(choice).performClick();
        idle();
    }

    private int backups(String prefix) {
        // file("") is the files directory itself; only names with the prefix and the .bck ending
        // count.
        return file("").list((dir, name) -> name.startsWith(prefix) && name.endsWith(".bck")).length;
    }

    @Test
    public void savedCodesAreDiscardedOrResentWhenTheLinkGoesOn() throws Exception {
        startServer();
        start();
        // Scanning the server's configuration links the app to it.
        scan(DATA_MATRIX, server.configuration());
        // Negative discards the codes into a DELETED_ backup.
        linkDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, backups("DELETED_"));
        // Neutral resends on another thread, so the test waits for the RESEND_ backup, then finds
        // the line at the server and the file gone.
        linkDialog(DialogInterface.BUTTON_NEUTRAL);
        waitFor(() -> backups("RESEND_") == 1);
        assertEquals(LINE, server.received.get(0).getString("batch").trim());
        assertFalse(file("BARCODES.txt").exists());
        // With the server down the resend fails: the link turns off, the log shows the error and
        // the file stays.
        server.stop();
        linkDialog(DialogInterface.BUTTON_NEUTRAL);
        waitFor(() -> !button(R.id.btn_link).isChecked());
        assertTrue(log().contains(activity.getString(R.string.errorResending)));
        assertTrue(file("BARCODES.txt").exists());
    }

    @Test
    public void shareSendsBarcodesTxtAndAsksOnReturn() throws Exception {
        registered();
        start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_share).getVisibility());
        activity.findViewById(R.id.btn_share).performClick();
        assertEquals(activity.getString(R.string.noSaved), ShadowToast.getTextOfLatestToast());
        write("BARCODES.txt", LINE + "\r\n");
        activity.findViewById(R.id.btn_share).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, chooser.requestCode);
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://net.quatavik.android.barcode2win.provider/files/BARCODES.txt", uri.toString());
        assertEquals(uri, send.getClipData().getItemAt(0).getUri());
        assertNotEquals(0, send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        android.app.Dialog before = dialog();
        // Coming back from the chooser with RESULT_OK opens a new dialog.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        idle();
        assertNotEquals(before, dialog());
        assertTrue(dialog().isShowing());
    }

    @Test
    public void helpOpensTheHelpPage() throws Exception {
        start();
        activity.findViewById(R.id.btn_help).performClick();
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(activity.getString(R.string.uriHelp), help.getDataString());
    }
}
