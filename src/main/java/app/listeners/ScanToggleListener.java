/*
 * Restarts the scanner through the activity whenever this switch flips, either way, provided a
 * scanner already exists; the checked state itself is ignored.
 */
package app.listeners;

import android.widget.CompoundButton;

import net.quatavik.android.barcode2win.MainActivity;

public final class ScanToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final MainActivity activity;

    public ScanToggleListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (this.activity.scanner != null) {
            this.activity.startScanner();
        }
    }
}
