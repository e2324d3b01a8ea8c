/*
 * Confirms a scan without asking for a count. It lowers the shared pending count, restarts the
 * preview when that count reaches zero, then hands the unchanged record to the activity.
 */
package app.listeners;

import android.content.DialogInterface;

import net.quatavik.android.barcode2win.MainActivity;

public final class CounterDialogListener implements DialogInterface.OnClickListener {
    public final ScanRecord record;
    public final MainActivity activity;

    public CounterDialogListener(MainActivity activity, ScanRecord record) {
        this.activity = activity;
        this.record = record;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (--MainActivity.scanCount == 0) {
            this.activity.startPreview();
        }
        this.activity.handleScan(this.record);
    }
}
