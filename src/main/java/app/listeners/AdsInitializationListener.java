/*
 * Receives the ads library's end-of-initialization callback and does nothing with the status,
 * whatever it reports.
 */
package app.listeners;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class AdsInitializationListener implements OnInitializationCompleteListener {
    /**
     * The class holds no state, so a single shared instance serves every registration.
     */
    public static final AdsInitializationListener INSTANCE = new AdsInitializationListener();

    /**
     * Empty: neither success nor failure of initialization changes anything here.
     */
    @Override
    public final void onInitializationComplete(InitializationStatus initializationStatus) {
    }
}
