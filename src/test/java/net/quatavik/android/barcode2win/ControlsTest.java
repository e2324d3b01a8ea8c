/*
 * Drives the activity's toggles and checks their effect on preferences, the vibrator, the beep
 * player, the camera's parameters and the counter. The last two tests restart the activity to see
 * which settings survive: every KEPT toggle when Registered is set, only beep and vibrate
 * otherwise.
 */
package net.quatavik.android.barcode2win;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import java.time.Duration;

import static com.google.zxing.BarcodeFormat.EAN_13;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The controls, and the settings kept when Registered. */
public class ControlsTest extends AppTest {
    /**
     * The six toggles whose state must survive a restart once Registered is set.
     */
    private static final int[] KEPT = {R.id.btn_flip, R.id.btn_qr, R.id.btn_skip, R.id.btn_numbers123, R.id.btn_push, R.id.btn_check};

    @Test
    public void beepAndVibrateAreSavedAndUsedOnScans() throws Exception {
        start();
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        toggle(R.id.btn_vibrate, true);
        assertTrue(MainActivity.prefs.getBoolean("Vibrate", false));
        // Turning vibrate on vibrates at once.
        assertTrue(shadowOf(vibrator).isVibrating());
        toggle(R.id.btn_beep, false);
        assertFalse(MainActivity.prefs.getBoolean("Beep", true));
        // One second of looper time outlasts the 200 ms sounds Launcher sets up, so nothing is
        // left playing or vibrating before the scan.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(MainActivity.beepPlayer.isPlaying());
        assertFalse(shadowOf(vibrator).isVibrating());
        // With beep off, a scan vibrates but stays silent.
        scan(EAN_13, "400638133393");
        assertFalse(MainActivity.beepPlayer.isPlaying());
        assertTrue(shadowOf(vibrator).isVibrating());
        toggle(R.id.btn_beep, true);
        // Turning beep back on plays a beep at once.
        assertTrue(MainActivity.beepPlayer.isPlaying());
    }

    @Test
    public void torchNegativeAndOnOffDriveTheCamera() throws Exception {
        start();
        Camera camera = activity.scanner.camera;
        Camera.Parameters params = camera.getParameters();
        // Makes the camera list off and torch as flash modes and none and negative as colour
        // effects, written back with setParameters before the toggles use them.
        shadowOf(params).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        params.set("effect-values", "none,negative");
        camera.setParameters(params);
        toggle(R.id.btn_flash, true);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        toggle(R.id.btn_flash, false);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        toggle(R.id.btn_blackwhite, true);
        assertEquals(Camera.Parameters.EFFECT_NEGATIVE, camera.getParameters().getColorEffect());
        toggle(R.id.btn_blackwhite, false);
        assertEquals(Camera.Parameters.EFFECT_NONE, camera.getParameters().getColorEffect());
        toggle(R.id.btn_blackwhite, true);
        // Switching the camera off with negative on clears the negative toggle, releases the
        // camera and disables the toggles that need it.
        toggle(R.id.btn_onoff, false);
        assertFalse(button(R.id.btn_blackwhite).isChecked());
        assertNull(activity.scanner.camera);
        assertFalse(button(R.id.btn_flash).isEnabled());
        assertFalse(button(R.id.btn_blackwhite).isEnabled());
        // Switching on again opens a camera, starts its preview and enables flash again.
        toggle(R.id.btn_onoff, true);
        assertTrue(shadowOf(activity.scanner.camera).isPreviewing());
        assertTrue(button(R.id.btn_flash).isEnabled());
    }

    @Test
    public void tapOnCounterResetsIt() throws Exception {
        start();
        scan(EAN_13, "400638133393");
        // A tap on the counter resets it to an empty label.
        activity.findViewById(R.id.lbl_counter).performClick();
        assertEquals("", ((TextView) activity.findViewById(R.id.lbl_counter)).getText().toString());
        // A different code, so the seven-second repeat rule does not drop it; the counter restarts
        // at 1.
        scan(EAN_13, "501234567890");
        assertEquals("1", ((TextView) activity.findViewById(R.id.lbl_counter)).getText().toString());
    }

    @Test
    public void registeredSettingsAreKeptAndTheAdHidden() throws Exception {
        registered();
        start();
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        // 150 dp in pixels, rounded to nearest: 150 at density 1.0, 300 at density 2.0.
        assertEquals((int) (activity.getResources().getDisplayMetrics().density * 150.0f + 0.5f),
                activity.findViewById(R.id.textViewRes).getLayoutParams().height);
        toggle(R.id.btn_flip, true);
        toggle(R.id.btn_qr, true);
        assertTrue(MainActivity.prefs.getBoolean("Flip", false));
        // The QR toggle stores ";QR" under BC.
        assertEquals(";QR", MainActivity.prefs.getString("BC", null));
        for (int id : KEPT) {
            toggle(id, true);
        }
        // A full teardown; the new activity must restore every KEPT toggle from preferences.
        controller.pause().stop().destroy();
        start();
        for (int id : KEPT) {
            assertTrue(button(id).isChecked());
        }
        // A toggle that was never turned on is still off after the restart.
        assertFalse(button(R.id.btn_dm).isChecked());
    }

    @Test
    public void unregisteredKeepsOnlyBeepAndVibrate() throws Exception {
        start();
        for (int id : KEPT) {
            toggle(id, true);
        }
        toggle(R.id.btn_vibrate, true);
        // The preferences are checked after stop, with the activity not destroyed.
        controller.pause().stop();
        SharedPreferences prefs = MainActivity.prefs;
        assertTrue(prefs.getBoolean("Vibrate", false));
        // None of these keys may be written without Registered, though every KEPT toggle was
        // turned on.
        for (String key : new String[]{"Flip", "BC", "Skip", "AskQty", "Touch", "Verify"}) {
            assertFalse(key, prefs.contains(key));
        }
    }
}
