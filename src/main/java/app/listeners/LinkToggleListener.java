/*
 * Reacts to the link button. Switching it on first checks that a host and port are set, and if a
 * BARCODES.txt file of saved scans exists, offers to keep, discard or resend it. Switching it off
 * does nothing here.
 */
package app.listeners;

import android.widget.CompoundButton;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

import java.io.File;

import net.quatavik.android.barcode2win.MainActivity;
import net.quatavik.android.barcode2win.R;

public final class LinkToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final MainActivity activity;

    public LinkToggleListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            // A port of 0 or a missing host counts as unconfigured. The button is reset, which
            // calls this listener again with false, so it ends quietly.
            if (MainActivity.port == 0 || MainActivity.host == null) {
                Toast.makeText(this.activity.getApplicationContext(), this.activity.getString(R.string.linkError), Toast.LENGTH_LONG).show();
                ((ToggleButton) this.activity.findViewById(R.id.btn_link)).setChecked(false);
            } else {
                File resendFile = new File(this.activity.getApplicationContext().getExternalFilesDir(null).getAbsolutePath()
                        + "/BARCODES.txt");
                if (resendFile.exists()) {
                    ResendDialogListener dl = new ResendDialogListener(this.activity, resendFile);
                    AlertDialog.Builder builder = new AlertDialog.Builder(buttonView.getContext());
                    builder.setMessage(this.activity.getString(R.string.savedBC2));
                    // Keep has no listener, so it only closes the dialog. Discard and resend both
                    // go to one ResendDialogListener, which tells them apart by the button code.
                    builder.setPositiveButton(this.activity.getString(R.string.keep), null);
                    builder.setNegativeButton(this.activity.getString(R.string.discard), dl);
                    builder.setNeutralButton(this.activity.getString(R.string.resend), dl);
                    builder.show();
                }
            }
        }
    }
}
