/*
 * Keeps the shared scanPressed flag true while a finger is down or moving on the view, and false
 * once it lifts or the gesture is cancelled. Every event is consumed, so the view's own click
 * handling never runs.
 */
package app.listeners;

import android.view.MotionEvent;
import android.view.View;

import net.quatavik.android.barcode2win.MainActivity;

public final class TouchScanListener implements View.OnTouchListener {
    public static final TouchScanListener INSTANCE = new TouchScanListener();

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_CANCEL:
                MainActivity.scanPressed = false;
                return true;
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE :
                MainActivity.scanPressed = true;
                return true;
            case MotionEvent.ACTION_UP:
                MainActivity.scanPressed = false;
                return true;
        }
        return true;
    }
}
