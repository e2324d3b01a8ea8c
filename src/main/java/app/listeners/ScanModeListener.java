/*
 * Restarts the scanner through the activity whenever the scan-mode switch flips, in either
 * direction, but only when a scanner already exists; the switch's new state is not read here.
 */
package app.listeners;

import android.widget.CompoundButton;

import net.quatavik.android.barcode2win.MainActivity;

public final class ScanModeListener implements CompoundButton.OnCheckedChangeListener {
    public final MainActivity activity;

    public ScanModeListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (this.activity.scanner != null) {
            this.activity.startScanner();
        }
    }
}
