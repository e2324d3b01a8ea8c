/*
 * Moves a saved file aside instead of deleting it when the dialog's negative button is pressed, by
 * renaming it into the app's external files directory.
 */
package app.listeners;

import android.content.DialogInterface;

import java.io.File;
import java.util.Calendar;

import net.quatavik.android.barcode2win.MainActivity;

public final class DeleteFileDialogListener implements DialogInterface.OnClickListener {
    public final File file;
    public final MainActivity activity;

    public DeleteFileDialogListener(MainActivity activity, File file) {
        this.activity = activity;
        this.file = file;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Other buttons leave the file untouched. The new name is DELETED_, then the UTC timestamp
        // from ScanRecord.formatUtc, then .bck.
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            this.file.renameTo(new File(
                    this.activity.getApplicationContext().getExternalFilesDir(null).getAbsolutePath()
                            + "/"
                            + String.format("DELETED_%s.bck", ScanRecord.formatUtc(Calendar.getInstance().getTime()))));
        }
    }
}
