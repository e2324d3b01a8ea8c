/*
 * Mirrors the vibrate switch into the shared static flag and saves it under the "Vibrate"
 * preference key with apply(), which writes in the background; one stateless instance serves every
 * switch.
 */
package app.listeners;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

import net.quatavik.android.barcode2win.MainActivity;

public final class VibrateToggleListener implements CompoundButton.OnCheckedChangeListener {
    public static final VibrateToggleListener INSTANCE = new VibrateToggleListener();

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        MainActivity.vibrateEnabled = isChecked;
        SharedPreferences.Editor editor = MainActivity.prefs.edit();
        editor.putBoolean("Vibrate", MainActivity.vibrateEnabled);
        editor.apply();
    }
}
