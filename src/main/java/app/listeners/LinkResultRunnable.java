/*
 * Reports the outcome of a link operation in the activity's message log, first switching the link
 * button off when resetLink is set; it touches views, so it must run on the main thread.
 */
package app.listeners;

import android.widget.ToggleButton;

import net.quatavik.android.barcode2win.MainActivity;
import net.quatavik.android.barcode2win.R;

public final class LinkResultRunnable implements Runnable {
    public final boolean resetLink;
    public final String message;
    public final boolean error;
    public final MainActivity activity;

    public LinkResultRunnable(MainActivity activity, boolean resetLink, String message, boolean error) {
        this.activity = activity;
        this.resetLink = resetLink;
        this.message = message;
        this.error = error;
    }

    @Override
    public final void run() {
        // Unchecking fires LinkToggleListener with false, which takes no action.
        if (this.resetLink) {
            ((ToggleButton) this.activity.findViewById(R.id.btn_link)).setChecked(false);
        }
        this.activity.appendMessage(this.message, this.error);
    }
}
