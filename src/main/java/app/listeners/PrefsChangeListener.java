package app.listeners;

import android.content.SharedPreferences;

import net.quatavik.android.barcode2win.MainActivity;

public final class PrefsChangeListener implements c.b.b.b.a.u.c_2 {
    /**
     * The class holds no state, so a single shared instance serves every registration.
     */
    public static final PrefsChangeListener INSTANCE = new PrefsChangeListener();

    @Override
    public final void a(c.b.b.b.a.u.b_2 initializationStatus) {
        SharedPreferences prefs = MainActivity.prefs;
    }
}
