/*
 * Stores the count typed in the repeat dialog as the record's repeat, then passes the record on to
 * the activity.
 */
package app.listeners;

import android.content.DialogInterface;
import android.widget.EditText;

import net.quatavik.android.barcode2win.MainActivity;

public final class CountInputDialogListener implements DialogInterface.OnClickListener {
    public final ScanRecord record;
    public final EditText countField;
    public final MainActivity activity;

    public CountInputDialogListener(MainActivity activity, ScanRecord record, EditText countField) {
        this.activity = activity;
        this.record = record;
        this.countField = countField;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Any parse failure, such as empty text or a value past int range, gives 1; zero and
        // negative numbers are kept as typed.
        try {
            this.record.repeat =  Integer.parseInt(this.countField.getText().toString());
        } catch(Exception ex) {
            this.record.repeat = 1;
        }
        // The preview restarts only once the shared scanCount drops to zero, e.g. when it goes
        // from 1 to 0.
        if (--MainActivity.scanCount == 0) {
            this.activity.startPreview();
        }
        this.activity.handleScan(this.record);
    }
}
