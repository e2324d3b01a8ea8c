/*
 * Opens the help address from the uriHelp string resource in whatever app handles ACTION_VIEW for
 * it; if no such app exists, startActivity throws ActivityNotFoundException.
 */
package app.listeners;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import net.quatavik.android.barcode2win.MainActivity;
import net.quatavik.android.barcode2win.R;

public final class HelpClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public HelpClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(this.activity.getString(R.string.uriHelp)));
        this.activity.startActivity(intent);
    }
}
