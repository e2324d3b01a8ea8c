/*
 * Drives the activity from a toggle by calling its own onResume when checked and onPause when
 * unchecked, directly rather than through the system lifecycle.
 */
package app.listeners;

import android.widget.CompoundButton;

import net.quatavik.android.barcode2win.MainActivity;

public final class ResumePauseListener implements CompoundButton.OnCheckedChangeListener {
    public final MainActivity activity;

    public ResumePauseListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            this.activity.onResume();
        } else {
            this.activity.onPause();
        }
    }
}
