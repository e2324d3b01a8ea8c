/*
 * Checks what start leaves in place: the welcome log, a visible ad view, a hidden share button,
 * scanning on with the camera previewing, and one network callback that destroy removes. It also
 * checks that codes left in BARCODES.txt are offered for discarding at start.
 */
package net.quatavik.android.barcode2win;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start. */
public class StartTest extends AppTest {
    @Test
    public void startsWithWelcomeAdPreviewAndMargins() throws Exception {
        // MARGINS.txt holds 20, which must end up as the camera preview's top margin.
        write("MARGINS.txt", "20\n");
        start();
        assertTrue(log().contains(activity.getString(R.string.welcome)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_share).getVisibility());
        assertTrue(button(R.id.btn_onoff).isChecked());
        assertTrue(shadowOf(activity.scanner.camera).isPreviewing());
        assertEquals(20, ((ViewGroup.MarginLayoutParams) activity.cameraPreview.getLayoutParams()).topMargin);
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Exactly one network callback is registered after start, and the destroy below must
        // remove it.
        assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());
        controller.pause().stop().destroy();
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void savedCodesAtStartCanBeDiscarded() throws Exception {
        write("BARCODES.txt", "saved\r\n");
        start();
        AlertDialog dialog = (AlertDialog) dialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(file("BARCODES.txt").exists());
        // Discarding keeps a copy: BARCODES.txt is gone, and exactly one DELETED_...bck file is in
        // the same folder.
        assertEquals(1, file("").list((dir, name) -> name.startsWith("DELETED_") && name.endsWith(".bck")).length);
    }
}
