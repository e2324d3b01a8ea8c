/*
 * On any focus change of the watched field, gaining or losing, posts a task to the field's message
 * queue that asks for the soft keyboard, so the request runs after the focus change has been
 * handled.
 */
package app.listeners;

import android.view.View;
import android.widget.EditText;

import net.quatavik.android.barcode2win.MainActivity;

public final class FocusKeyboardListener implements View.OnFocusChangeListener {
    public final EditText editText;
    public final MainActivity activity;

    public FocusKeyboardListener(MainActivity activity, EditText editText) {
        this.activity = activity;
        this.editText = editText;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        this.editText.post(new ShowKeyboardRunnable(this.activity, this.editText));
    }
}
