/*
 * Shares the saved scans file BARCODES.txt through the system chooser, or shows a toast when the
 * file does not exist. The send intent is built by hand. It carries calling-package and
 * calling-activity extras under both the androidx keys and the older support keys, takes its
 * subject from the app name and gets a content URI from FileProvider. A read grant travels in the
 * clip data, so the receiving app may open the file.
 */
package app.listeners;

import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;

import net.quatavik.android.barcode2win.MainActivity;
import net.quatavik.android.barcode2win.R;

public final class ShareClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public ShareClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        File resendFile = new File(this.activity.getApplicationContext().getExternalFilesDir(null).getAbsolutePath()
                + "/BARCODES.txt");
        if (!resendFile.exists()) {
            Toast.makeText(this.activity.getApplicationContext(), this.activity.getString(R.string.noSaved), Toast.LENGTH_LONG).show();
        } else {
            Intent shareIntent = (new Intent()).setAction(Intent.ACTION_SEND);
            shareIntent.putExtra("androidx.core.app.EXTRA_CALLING_PACKAGE", this.activity.getPackageName());
            shareIntent.putExtra("android.support.v4.app.EXTRA_CALLING_PACKAGE", this.activity.getPackageName());
            // FLAG_ACTIVITY_NEW_DOCUMENT lets the receiving activity open as its own document task
            // instead of inside this app's task.
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            Activity callingActivity = null;
            // Walks down the ContextWrapper chain to the first Activity. Since the activity field
            // is itself an Activity, the first step already stops the walk.
            for(Context context = this.activity; context instanceof ContextWrapper; context = ((ContextWrapper)context).getBaseContext()) {
                if (context instanceof Activity) {
                    callingActivity = (Activity)context;
                    break;
                }
            }

            if (callingActivity != null) {
                ComponentName componentName = callingActivity.getComponentName();
                shareIntent.putExtra("androidx.core.app.EXTRA_CALLING_ACTIVITY", componentName);
                shareIntent.putExtra("android.support.v4.app.EXTRA_CALLING_ACTIVITY", componentName);
            }

            shareIntent.putExtra(Intent.EXTRA_SUBJECT, this.activity.getString(R.string.app_name));
            // The authority must match a FileProvider declared in the manifest, and the file must
            // lie in a path that provider exposes; otherwise getUriForFile throws
            // IllegalArgumentException.
            Uri fileUri = FileProvider.getUriForFile(
                    this.activity,
                    "net.quatavik.android.barcode2win.provider", resendFile);
            ArrayList<Uri> uris = null;
            if (fileUri != null) {
                uris = new ArrayList<>();
                uris.add(fileUri);
            }

            shareIntent.setType("text/plain");
            // The list never holds more than one URI, so multiple is always false and the
            // single-item ACTION_SEND path runs.
            boolean multiple = uris != null && uris.size() > 1;
            if (!multiple) {
                shareIntent.setAction(Intent.ACTION_SEND);
                if (uris != null && !uris.isEmpty()) {
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                    grantRead(shareIntent, uris);
                } else {
                    // Without a URI, any stream, clip data and read grant are cleared, so no file
                    // is offered to the receiver.
                    shareIntent.removeExtra(Intent.EXTRA_STREAM);
                    shareIntent.setClipData(null);
                    shareIntent.setFlags(shareIntent.getFlags() & ~Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            } else {
                shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                grantRead(shareIntent, uris);
            }

            // A null title lets the system use its default chooser title, and results come back
            // under request code 1.
            this.activity.startActivityForResult(Intent.createChooser(shareIntent, null), 1);
        }
    }

    /* Puts the URIs in the intent's clip data, so that the read permission reaches the receiver. */
    private static void grantRead(Intent intent, ArrayList<Uri> uris) {
        // The first URI starts the clip and the loop adds the rest, so uris must hold at least one
        // element.
        ClipData clip = ClipData.newRawUri(null, uris.get(0));
        for (int i = 1; i < uris.size(); i++) {
            clip.addItem(new ClipData.Item(uris.get(i)));
        }
        intent.setClipData(clip);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
}
