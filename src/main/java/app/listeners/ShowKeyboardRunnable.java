/*
 * Asks the input method service to show the soft keyboard for one field. SHOW_IMPLICIT marks the
 * request as not made directly by the user, so the system may choose not to show it.
 */
package app.listeners;

import android.app.Activity;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import net.quatavik.android.barcode2win.MainActivity;

public final class ShowKeyboardRunnable implements Runnable {
    public final EditText editText;
    public final MainActivity activity;

    public ShowKeyboardRunnable(MainActivity activity, EditText editText) {
        this.activity = activity;
        this.editText = editText;
    }

    @Override
    public final void run() {
        InputMethodManager imm = (InputMethodManager) this.activity.getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        imm.showSoftInput(this.editText, InputMethodManager.SHOW_IMPLICIT);
    }
}
