/*
 * Mirrors the beep switch into the shared static flag and saves it under the "Beep" preference key
 * with apply(), which writes in the background; one stateless instance serves every switch.
 */
package app.listeners;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

import net.quatavik.android.barcode2win.MainActivity;

public final class BeepToggleListener implements CompoundButton.OnCheckedChangeListener {
    public static final BeepToggleListener INSTANCE = new BeepToggleListener();

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        MainActivity.beepEnabled = isChecked;
        SharedPreferences.Editor editor = MainActivity.prefs.edit();
        editor.putBoolean("Beep", MainActivity.beepEnabled);
        editor.apply();
    }
}
