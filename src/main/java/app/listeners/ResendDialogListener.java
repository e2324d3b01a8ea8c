/*
 * Acts on the choice made about the saved scans file. Resend starts a background ReSendTask for
 * the file with a timestamped log header. Discard hands over to DeleteFileDialogListener, which
 * moves the file aside. Any other button, including keep, does nothing.
 */
package app.listeners;

import android.content.DialogInterface;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import net.quatavik.android.barcode2win.MainActivity;
import net.quatavik.android.barcode2win.R;

public final class ResendDialogListener implements DialogInterface.OnClickListener {
    public final File file;
    public final MainActivity activity;

    public ResendDialogListener(MainActivity activity, File file) {
        this.activity = activity;
        this.file = file;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch(which) {
            case DialogInterface.BUTTON_NEUTRAL:
                // HTML header for the message log, e.g. "&gt;&gt;&gt; 14:05:09" in 24-hour time,
                // followed by the resending text.
                String header = "<p>&nbsp;</p><p><font color=\"blue\">&gt;&gt;&gt; "
                        + (new SimpleDateFormat("HH:mm:ss", Locale.US)
                        .format(Calendar.getInstance().getTime()))
                        + "<br>"
                        + this.activity.getString(R.string.resending)
                        + "</font></p>";
                // The resend runs on its own thread, so the task stays off the UI thread.
                Thread t = new Thread(
                        this.activity.new ReSendTask(this.file, header));
                t.start();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                // The same button code is passed on, and BUTTON_NEGATIVE is exactly the code
                // DeleteFileDialogListener acts on.
                new DeleteFileDialogListener(this.activity, this.file).onClick(dialog, which);
                break;
        }
    }
}
