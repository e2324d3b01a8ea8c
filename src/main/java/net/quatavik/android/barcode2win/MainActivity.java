/*
 * Turns camera barcode detections into scan records, then either appends them to a local file or
 * posts them as JSON to a configured HTTP server, and shows a rolling HTML log of the results. The
 * scan callback queues detections in pendingScans, merging quick repeats of one value, then drains
 * the queue on the UI thread, may ask for a quantity, and passes each record to handleScan.
 * handleScan either saves locally or starts a ScanTask thread, and server replies come back
 * through postMessage onto the UI thread. Connection settings, feedback flags, the counter and the
 * log live in static fields, so they outlive a recreated activity. onCreate must run before any
 * listener fires, because it sets prefs, the media players, cameraPreview and graphicOverlay.
 */
package net.quatavik.android.barcode2win;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Html;
import android.text.Layout;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.mlkit.vision.barcode.Barcode;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;

import app.listeners.AdsInitializationListener;
import app.listeners.ColorEffectListener;
import app.listeners.DeleteFileDialogListener;
import app.listeners.HelpClickListener;
import app.listeners.LinkResultRunnable;
import app.listeners.LinkToggleListener;
import app.listeners.ScanRecord;
import app.listeners.ShareClickListener;
import app.listeners.TorchToggleListener;
import app.listeners.TouchScanListener;
import app.scan.detect.BarcodeProcessor;
import app.barcode.scan.listeners.detect.camera.CameraHolder;
import app.scan.detect.frame.FrameProcessor;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.quatavik.android.barcode2win.BarCodeScannerUtil.common.CameraSourcePreview;
import net.quatavik.android.barcode2win.BarCodeScannerUtil.common.GraphicOverlay;

import org.json.JSONObject;

/**
 * Main screen; the static fields below are shared by every instance and by the worker threads
 * started from it.
 */
public class MainActivity extends AppCompatActivity {

    /* REGION : Variables globales */
    public static String host;
    /**
     * When non-null, openConnection sends it as the FIP header and no longer binds the connection
     * to the Wi-Fi network.
     */
    public static String fipAddress;
    /**
     * Zero means no server is set: handleScan then saves locally, and onCreate offers the
     * saved-barcodes dialog.
     */
    public static int port;
    public static String username;
    /**
     * The Basic Authorization header is added only when both username and password are non-null.
     */
    public static String password;
    /**
     * Chooses the https or http scheme in openConnection; the host, port and page parts of the URL
     * are the same either way.
     */
    public static boolean useHttps;
    /**
     * While false, postText drops every detection, so there is no beep, no queueing and no counter
     * change.
     */
    public static boolean enabled;
    /**
     * HTML fragments joined in order to fill the log view; appendMessage caps it, and because it
     * is static the log survives recreation.
     */
    public static final List<String> messages = new ArrayList<String>();
    /**
     * Written by the Wi-Fi request callback on its own thread and read by openConnection on worker
     * threads; it stays null until a Wi-Fi network becomes available.
     */
    public static Network network = null;
    /**
     * Kept so that onDestroy can unregister the same callback object that onCreate registered.
     */
    private ConnectivityManager.NetworkCallback networkCallback;
    public static int scanCount = 0;
    public static boolean scanPressed = false;
    /**
     * Number of records drained from the queue since the last reset; a merged repeat adds one, not
     * the repeat count.
     */
    public static int counter = 0;
    /**
     * Written on the detection thread and drained on the UI thread; every access synchronizes on
     * the list itself.
     */
    public static final List<ScanRecord> pendingScans = new ArrayList<ScanRecord>();
    /**
     * Restored from the "Beep" preference in onCreate and rewritten by the beep toggle.
     */
    public static boolean beepEnabled = true;
    public static boolean vibrateEnabled = false;
    /**
     * Sent unchanged in the body of every Scan and Batch request.
     */
    public static String token;
    /**
     * First line of CHARSET.txt; it stays null when the file is missing or empty.
     */
    public static String charset = null;
    /**
     * Created once per process and shared by all instances; feedback and the beep toggle replay
     * it.
     */
    public static MediaPlayer beepPlayer;
    public static MediaPlayer errorPlayer;
    /**
     * Opened once in onCreate; the static toggle handlers use it, so they must not fire before
     * onCreate.
     */
    public static SharedPreferences prefs;
    /**
     * Null until startScanner builds it; startPreview does nothing while it is null, and a failed
     * preview start sets it back to null.
     */
    public CameraHolder scanner = null;
    public CameraSourcePreview cameraPreview;
    public GraphicOverlay graphicOverlay;

    /**
     * A shared listener instance, so every activity instance registers the same object on the
     * overlay.
     */
    public final View.OnTouchListener touchListener = TouchScanListener.INSTANCE;
    public final View.OnClickListener helpClickListener = new HelpClickListener(this);
    public final View.OnClickListener shareClickListener = new ShareClickListener(this);
    public final CompoundButton.OnCheckedChangeListener flashListener = new TorchToggleListener(this);
    /**
     * Method references to static handlers, since those handlers touch only static state and the
     * button's context.
     */
    public final CompoundButton.OnCheckedChangeListener beepToggleListener = MainActivity::onBeepToggleListener;
    public final CompoundButton.OnCheckedChangeListener vibrateToggleListener = MainActivity::onVibrateToggleListener;
    public final CompoundButton.OnCheckedChangeListener colorEffectListener = new ColorEffectListener(this);
    public final CompoundButton.OnCheckedChangeListener flipListener = this::onFlipListener;
    public final CompoundButton.OnCheckedChangeListener onOffListener = this::onOnOffListener;
    public final CompoundButton.OnCheckedChangeListener barcodeToggleListener = this::onBarcodeToggleListener;
    public final CompoundButton.OnCheckedChangeListener linkToggleListener = this::onLinkToggleListener;

    /**
     * Receives decoded text from the detector; postText runs off the UI thread, which is why UI
     * work is moved into runOnUiThread.
     */
    public final MainActivityScanCallback scanCallback = new MainActivityScanCallback(this) {

        // An empty string is ignored before any feedback or queueing.
        public void postText(String message) {
            if (message.isEmpty())
                return;

            // Feedback fires for every accepted detection, including ones that get merged into the
            // previous record below.
            if (enabled) {
                feedback(MainActivity.this);
                synchronized (pendingScans) {
                    Calendar now = Calendar.getInstance();
                    // Merges a detection into the last queued record when the text is equal and
                    // that record's time is under 3000 ms old. Example: "ABC" at 0 s and again at
                    // 2.5 s raises the first record's repeat, while "ABC" at 3.1 s queues a new
                    // record. The merge only works while that record is still in the queue.
                    if (!pendingScans.isEmpty() && now.getTimeInMillis() - pendingScans.get(pendingScans.size() - 1).time.getTimeInMillis() < 3000 && message.equals(pendingScans.get(pendingScans.size() - 1).data)) {
                        pendingScans.get(pendingScans.size() - 1).incRepeat();
                    } else {
                        ScanRecord scn = new ScanRecord();
                        scn.data = message;
                        pendingScans.add(scn);
                    }
                }
                // Drains everything queued so far; one UI task can send several records, and a
                // later task may find the list already empty.
                runOnUiThread(() ->
                {
                    // Copying under the lock and working on the copy keeps dialogs and network
                    // starts outside the synchronized block.
                    List<ScanRecord> recordsToSend = new ArrayList<>();

                    synchronized (pendingScans) {
                        recordsToSend.addAll(pendingScans);
                        pendingScans.clear();
                    }

                    // Each record bumps the on-screen counter before any quantity dialog is shown.
                    for (ScanRecord scn : recordsToSend) {
                        counter++;
                        ((TextView) findViewById(R.id.lbl_counter)).setText(String.valueOf(counter));
                        ScanRecord scan = scn;

                        // With the quantity toggle on, the record is sent only after the user
                        // confirms a number; btn_push chooses which of the two dialog styles is
                        // used.
                        if (((ToggleButton) findViewById(R.id.btn_numbers123)).isChecked()) {
                            if (((ToggleButton) findViewById(R.id.btn_push)).isChecked()) {

                                // This style prefills the field with the scanned text, so the
                                // digits of the barcode itself can be kept as the quantity.
                                AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
                                EditText edittext = new EditText(getApplicationContext());
                                edittext.setKeyListener(DigitsKeyListener.getInstance());
                                edittext.setTextSize(TypedValue.COMPLEX_UNIT_SP, 42);

                                alert.setTitle(R.string.textDialog);
                                alert.setView(edittext);

                                // The empty handler only makes the neutral button exist; its real
                                // listener is attached after show, which replaces the default
                                // auto-dismiss.
                                alert.setNeutralButton("OK", (dialog, whichButton) -> {

                                });


                                final AlertDialog dialog = alert.create();
                                String text = scan.data;
                                // The prefill is cut to 12 characters; for example "1234567890123"
                                // becomes "123456789012".
                                if (text.length() > 12) {
                                    text = text.substring(0, 12);
                                }
                                edittext.setText(text);
                                edittext.selectAll();
                                // getButton returns the button only after show, so the listener
                                // below must be attached after this call.
                                dialog.show();
                                edittext.selectAll();
                                // The window width is forced to full width after show, because
                                // setting it before show has no effect on the created window.
                                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                edittext.selectAll();

                                // This click handler dismisses the dialog itself and then parses
                                // the field.
                                Button b = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                                b.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialog.dismiss();

                                        try {
                                            // Empty, non-numeric or out-of-int-range text throws
                                            // NumberFormatException and falls back to a quantity
                                            // of 1; finally sends the record in both cases, so a
                                            // confirmed scan is never dropped.
                                            scan.repeat = Integer.parseInt(edittext.getText().toString());
                                        } catch (NumberFormatException nfe) {
                                            scan.repeat = 1;
                                            edittext.selectAll();
                                            nfe.printStackTrace();
                                        } finally {
                                            handleScan(scan);
                                        }
                                    }
                                });
                            } else {
                                // The second style asks for a plain quantity, prefilled with "1"
                                // and centred.
                                AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
                                EditText edittext = new EditText(getApplicationContext());
                                edittext.setKeyListener(DigitsKeyListener.getInstance());
                                edittext.setTextSize(TypedValue.COMPLEX_UNIT_SP, 42);
                                edittext.setGravity(Gravity.CENTER_HORIZONTAL);

                                alert.setTitle(R.string.qty);
                                alert.setView(edittext);

                                final AlertDialog dialog = alert.create();
                                // The default of "1" means that a bare OK sends the scan with a
                                // quantity of one.
                                edittext.setText("1");
                                edittext.requestFocus();
                                // Keeps the soft keyboard open as soon as the dialog appears, so
                                // digits can be typed at once.
                                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

                                // A button set before show keeps the default dismissal; the
                                // explicit dismiss then repeats it harmlessly.
                                dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                        try {
                                            scan.repeat = Integer.parseInt(edittext.getText().toString());
                                        } catch (NumberFormatException nfe) {
                                            scan.repeat = 1;
                                            edittext.selectAll();
                                            nfe.printStackTrace();
                                        } finally {
                                            handleScan(scan);
                                        }
                                    }
                                });

                                dialog.show();
                                edittext.selectAll();
                                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                edittext.selectAll();
                            }
                        } else {
                            handleScan(scan);
                        }
                    }
                });
            }
        }
    };


    /**
     * Posts the whole content of a saved file as one "batch" string to the Batch page, then
     * renames the file so that it is not sent again.
     */
    public class ReSendTask implements Runnable {
        public File file;
        public String message;

        public ReSendTask(File source, String initialMessage) {
            file = source;
            message = initialMessage;
        }

        @Override
        public void run() {
            try {
                // openConnection returns an unconnected POST with timeouts and headers set; the
                // first stream access below opens the connection.
                HttpURLConnection urlConnection = MainActivity.openConnection(MainActivity.this, "Batch");

                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);

                int length = (int) file.length();
                byte[] bytes = new byte[length];
                BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
                in.read(bytes, 0, length);
                in.close();

                JSONObject jsonObj = new JSONObject();
                jsonObj.put("app", "B2WS");
                // Fixed app and versionCode values travel with the token in every request body.
                jsonObj.put("versionCode", 35);
                jsonObj.put("token", token);
                jsonObj.put("batch", new String(bytes, StandardCharsets.UTF_8));

                DataOutputStream s = new DataOutputStream(urlConnection.getOutputStream());
                s.write(jsonObj.toString().getBytes(StandardCharsets.UTF_8));
                s.flush();
                s.close();

                // read response
                InputStream in2;
                // Any status other than 200 is read from the error stream, so the server's reply
                // text is shown either way.
                if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    in2 = urlConnection.getErrorStream();
                } else {
                    in2 = urlConnection.getInputStream();
                }
                InputStreamReader isw = new InputStreamReader(in2);
                BufferedReader rd = new BufferedReader(isw);
                StringBuilder stb = new StringBuilder();
                String line;
                while ((line = rd.readLine()) != null) {
                    stb.append(line).append("\n");
                }
                // The reply lines, each ending in a newline, are appended to the HTML message that
                // is finally posted.
                message += stb.toString();

                isw.close();
                in2.close();

                urlConnection.disconnect();

                // Traite la réponse du serveur
                int code = urlConnection.getResponseCode();
                // The status was already read above, so reading it again after disconnect does not
                // contact the server. A 400 or 403 jumps to the catch block, which leaves the file
                // in place for a later retry.
                if (code == HttpURLConnection.HTTP_BAD_REQUEST || code == HttpURLConnection.HTTP_FORBIDDEN) {
                    throw new Exception();
                } else {
                    // A 409 is shown as an error without dropping the link, and like any other
                    // status it still leads to the file being renamed.
                    postMessage(message, urlConnection.getResponseCode() == 409, false);
                    // C'est fait : on change le nom du fichier, comme ça il ne sera plus réémis.
                    Date date = Calendar.getInstance().getTime();
                    // The backup name carries the UTC time of the rename, so each resend keeps its
                    // own backup file.
                    File backupFile = new File(getApplicationContext().getExternalFilesDir(null).getAbsolutePath() + "/" + String.format("RESEND_%s.bck", ScanRecord.formatUtc(date)));
                    file.renameTo(backupFile);
                }
            } catch (Exception e) {
                e.printStackTrace();

                message += "<p><font color=\"red\">" + getString(R.string.errorResending) + "</font></p>";
                postMessage(message, true, true);
            }
        }
    }

    /**
     * Sends one record to the Scan page as JSON and falls back to local files, depending on the
     * reply or on a failure.
     */
    public class ScanTask implements Runnable {
        public ScanRecord scan;
        public String message;

        public ScanTask(ScanRecord newScan, String initialMessage) {
            scan = newScan;
            message = initialMessage;
        }

        @Override
        public void run() {
            try {
                HttpURLConnection urlConnection = MainActivity.openConnection(MainActivity.this, "Scan");

                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);

                JSONObject jsonObj = new JSONObject();
                jsonObj.put("app", "B2WS");
                jsonObj.put("versionCode", 35);
                jsonObj.put("token", token);
                jsonObj.put("barcode", scan.data);
                // The scan time is sent in UTC through ScanRecord.formatUtc, while the log line
                // shows local time.
                jsonObj.put("time", ScanRecord.formatUtc(scan.time.getTime()));
                jsonObj.put("type", scan.format);
                // The repeat count, from merging or from the quantity dialog, is sent as qty.
                jsonObj.put("qty", scan.repeat);

                DataOutputStream s = new DataOutputStream(urlConnection.getOutputStream());
                s.write(jsonObj.toString().getBytes(StandardCharsets.UTF_8));
                s.flush();
                s.close();

                // read response
                InputStream in;
                // The error stream is used for non-200 statuses so that the server's text is still
                // shown in the log.
                if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    in = urlConnection.getErrorStream();
                } else {
                    in = urlConnection.getInputStream();
                }
                InputStreamReader isw = new InputStreamReader(in);
                BufferedReader rd = new BufferedReader(isw);
                StringBuilder stb = new StringBuilder();
                String line;

                while ((line = rd.readLine()) != null) {
                    stb.append(line).append("\n");
                }
                // The reply body is appended to the message that handleScan built, so one log
                // entry holds both the request and the reply.
                message += stb.toString();
                isw.close();
                in.close();
                urlConnection.disconnect();

                // Status decides where the record ends up: 400 goes to a daily reject file, 403
                // goes to BARCODES.txt and drops the link, 409 is only logged as an error, and
                // anything else is logged as a success.
                switch (urlConnection.getResponseCode()) {
                    case HttpURLConnection.HTTP_BAD_REQUEST:
                        // Ça n'a pas fonctionné. On enregistre quand-même dans un autre fichier,
                        // quitte à reprendre la construction à la main du fichier
                        // envoyé depuis l'application si c'est nécessaire
                        message += "<p><font color=\"red\">" + getString(R.string.BCDiscarded) + "</font></p>";
                        postMessage(message, true, false);
                        // Locale.US keeps the date digits in ASCII, so every rejected scan of one
                        // calendar day is appended to the same BADSYNTAX file.
                        scan.appendRecord(getApplicationContext(), String.format("BADSYNTAX_%s.bck", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().getTime())));
                        break;
                    // The disconnect flag in postMessage is set only for 403 and for failures, so
                    // later scans in those cases are stored locally through LinkResultRunnable.
                    case HttpURLConnection.HTTP_FORBIDDEN:
                        // Ça n'a pas fonctionné. On enregistre dans le fichier par défaut
                        message += "<p><font color=\"red\">" + getString(R.string.savingBC) + "</font></p>";
                        postMessage(message, true, true);
                        scan.appendRecord(getApplicationContext(), "BARCODES.txt");
                        break;
                    // A conflict is shown in red but nothing is saved locally, and the link is
                    // kept.
                    case HttpURLConnection.HTTP_CONFLICT:
                        postMessage(message, true, false);
                        break;
                    // This branch covers 200 and any status not named above, for example 500, and
                    // logs them without error.
                    default:
                        postMessage(message, false, false);
                        break;
                }
            } catch (Exception e) {
                // Connection failures and the 3-second timeouts set in openConnection end here;
                // the record goes to BARCODES.txt so that it is not lost.
                e.printStackTrace();
                // Ça n'a pas fonctionné. On enregistre dans le fichier par défaut
                message += "<p><font color=\"red\">" + getString(R.string.errorSending) + "</font></p>";
                postMessage(message, true, true);

                // appendRecord throws IOException, so a failed save is only printed here and
                // nothing is shown to the user.
                try {
                    scan.appendRecord(getApplicationContext(), "BARCODES.txt");
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }
            }
        }
    }

    /**
     * Attaches the camera holder and overlay to the preview and starts it once the surface is
     * ready, then enables the camera-only buttons.
     */
    public final void startPreview() {
        CameraHolder holder = scanner;
        // Does nothing until startScanner has created the holder, so onResume before permissions
        // are granted is harmless.
        if (holder != null) {
            try {
                cameraPreview.overlay = graphicOverlay;
                cameraPreview.cameraSource = holder;
                cameraPreview.startRequested = true;
                cameraPreview.startIfReady();
                ((ToggleButton) findViewById(R.id.btn_onoff)).setChecked(true);
                findViewById(R.id.btn_flash).setEnabled(true);
                findViewById(R.id.btn_blackwhite).setEnabled(true);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            } catch (IOException e) {
                // On a failed start the holder is released and cleared, so startScanner must run
                // again before the next preview start.
                scanner.release();
                scanner = null;
            }
        }
    }

    /**
     * Builds an ML Kit detector for the selected formats and swaps it into the camera holder,
     * creating the holder on first use.
     */
    public final void startScanner() {
        if (scanner == null) {
            scanner = new CameraHolder(this, graphicOverlay);
        }

        // With no format toggle on, every format is detected.
        int codeFormat = Barcode.FORMAT_ALL_FORMATS;

        // Once any format toggle is on, data matrix is always kept in the mask. Example: QR and
        // Code 128 on, DM off gives DATA_MATRIX | QR_CODE | CODE_128.
        if (((ToggleButton) findViewById(R.id.btn_dm)).isChecked() || ((ToggleButton) findViewById(R.id.btn_qr)).isChecked() || ((ToggleButton) findViewById(R.id.btn_ean13)).isChecked() || ((ToggleButton) findViewById(R.id.btn_128)).isChecked() || ((ToggleButton) findViewById(R.id.btn_3of9)).isChecked()) {
            codeFormat = Barcode.FORMAT_DATA_MATRIX;
            if (((ToggleButton) findViewById(R.id.btn_qr)).isChecked())
                codeFormat |= Barcode.FORMAT_QR_CODE;
            if (((ToggleButton) findViewById(R.id.btn_ean13)).isChecked())
                codeFormat |= Barcode.FORMAT_EAN_13;
            if (((ToggleButton) findViewById(R.id.btn_128)).isChecked())
                codeFormat |= Barcode.FORMAT_CODE_128;
            if (((ToggleButton) findViewById(R.id.btn_3of9)).isChecked())
                codeFormat |= Barcode.FORMAT_CODE_39;
        }

        BarcodeScannerOptions options = new BarcodeScannerOptions.Builder()
                .setBarcodeFormats(codeFormat)
                .build();
        BarcodeScanner barcodeScanner = BarcodeScanning.getClient(options);

        // The flip toggle state is fixed into the processor at build time, which is why the flip
        // listener rebuilds the scanner.
        BarcodeProcessor processor = new BarcodeProcessor(barcodeScanner, ((ToggleButton) findViewById(R.id.btn_flip)).isChecked());
        processor.callback = scanCallback;

        // Under the holder's lock the overlay is cleared, the old detector is closed and the new
        // processor is installed in one step.
        synchronized (scanner.lock) {
            scanner.overlay.clear();
            FrameProcessor oldProcessor = scanner.frameProcessor;
            if (oldProcessor != null) {
                ((BarcodeProcessor) oldProcessor).detector.close();  // On stoppe l'ancien lecteur
            }
            scanner.frameProcessor = processor; // Et on démarre l'autre
        }
    }

    /**
     * Returns the permissions declared by the app package; a null list or a failed lookup gives an
     * empty array, so callers can always iterate.
     */
    public final String[] getRequestedPermissions() {
        String[] permissions = new String[0];
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
            permissions = packageInfo.requestedPermissions;
            if (permissions == null) {
                return new String[0];
            }
        } catch (Exception ignored) {
        }
        return permissions;
    }

    /**
     * True when every declared permission is granted, apart from the install-referrer one, which
     * this check skips.
     */
    public final boolean hasPermissions() {
        for (String p : getRequestedPermissions()) {
            // Matching on the suffix skips that one permission whatever its package prefix is.
            if (!p.endsWith("BIND_GET_INSTALL_REFERRER_SERVICE") && ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks only for the permissions not yet granted, using request code 1;
     * onRequestPermissionsResult starts the scanner once all are granted.
     */
    public final void requestMissingPermissions() {
        List<String> permissions = new ArrayList<String>();
        for (String p : getRequestedPermissions()) {
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(p);
            }
        }
        // When nothing is missing, no dialog is shown.
        if (!permissions.isEmpty()) {
            String[] params = permissions.toArray(new String[0]);
            ActivityCompat.requestPermissions(this, params, 1);
        }
    }

    /**
     * The order matters here: prefs and the players first, then restored toggles while no
     * listeners are attached, then the camera, then the listeners, so restoring state fires no
     * handlers.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Le message d'accueil ne s'affiche qu'une fois lors du premier lancement.
        if (messages.size() == 0)
            messages.add(getResources().getString(R.string.welcome));

        // Every findViewById below depends on this layout being set first.
        setContentView(R.layout.activity_main);

        // The static guards keep one preferences handle and one pair of players across recreated
        // activities.
        if (prefs == null) {
            prefs = getSharedPreferences("net.quatavik.android.barcode2win.prefs", MODE_PRIVATE);
        }

        if (beepPlayer == null) {
            beepPlayer = MediaPlayer.create(this, R.raw.beepcaisse);
        }

        if (errorPlayer == null) {
            errorPlayer = MediaPlayer.create(this, R.raw.error);
        }

        AdView mAdView = findViewById(R.id.adView);
        // Registered users get no ad, the share button stays visible, and the log is enlarged to
        // 150 dp.
        if (prefs.getBoolean("Registered", false)) {
            mAdView.setVisibility(View.GONE);
            // Sans publicité, on augmente la hauteur de la fenêtre des codes-barres
            final float scale = getResources().getDisplayMetrics().density;
            ViewGroup.LayoutParams params = findViewById(R.id.textViewRes).getLayoutParams();
            // dp is turned into pixels with rounding: at density 2.0, 2.0*150+0.5 = 300.5, which
            // truncates to 300 px.
            params.height = (int) (scale * 150.0f + 0.5f);
            findViewById(R.id.textViewRes).setLayoutParams(params);

        } else {
            // Unregistered users get the ad loaded and the share button hidden.
            MobileAds.initialize(this, AdsInitializationListener.INSTANCE);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            findViewById(R.id.btn_share).setVisibility(View.GONE);
        }

        // On lit les préférences d'utilisation
        beepEnabled = prefs.getBoolean("Beep", true);
        vibrateEnabled = prefs.getBoolean("Vibrate", false);

        // With no server set and the preview toggle off, the user is offered the choice to keep or
        // discard earlier local scans.
        if ((port == 0 || host == null) && !((ToggleButton) findViewById(R.id.btn_onoff)).isChecked()) {
            showSavedBarcodesDialog();
        }

        // On recharge la position des commutateurs enregistrée
        boolean initial;

        // Saved toggle states are applied only for registered users, and only where the stored
        // value differs from the layout default.
        if (prefs.getBoolean("Registered", false)) {
            if (prefs.contains("Flip")) {
                initial = prefs.getBoolean("Flip", false);
                if (initial != ((ToggleButton) findViewById(R.id.btn_flip)).isChecked())
                    ((ToggleButton) findViewById(R.id.btn_flip)).setChecked(initial);
            }

            // BC holds tokens such as ";DM;QR;128" and each format is found by substring test;
            // here DM, QR and 128 are switched on, 13 and 39 off.
            if (prefs.contains("BC")) {
                String bc;
                bc = prefs.getString("BC", "");
                if (bc.contains("DM") != ((ToggleButton) findViewById(R.id.btn_dm)).isChecked())
                    ((ToggleButton) findViewById(R.id.btn_dm)).setChecked(bc.contains("DM"));

                if (bc.contains("QR") != ((ToggleButton) findViewById(R.id.btn_qr)).isChecked())
                    ((ToggleButton) findViewById(R.id.btn_qr)).setChecked(bc.contains("QR"));

                if (bc.contains("13") != ((ToggleButton) findViewById(R.id.btn_ean13)).isChecked())
                    ((ToggleButton) findViewById(R.id.btn_ean13)).setChecked(bc.contains("13"));

                if (bc.contains("39") != ((ToggleButton) findViewById(R.id.btn_3of9)).isChecked())
                    ((ToggleButton) findViewById(R.id.btn_3of9)).setChecked(bc.contains("39"));

                if (bc.contains("128") != ((ToggleButton) findViewById(R.id.btn_128)).isChecked())
                    ((ToggleButton) findViewById(R.id.btn_128)).setChecked(bc.contains("128"));
            }

            if (prefs.contains("Skip")) {
                initial = prefs.getBoolean("Skip", false);
                if (initial != ((ToggleButton) findViewById(R.id.btn_skip)).isChecked())
                    ((ToggleButton) findViewById(R.id.btn_skip)).setChecked(initial);
            }

            if (prefs.contains("AskQty")) {
                initial = prefs.getBoolean("AskQty", false);
                if (initial != ((ToggleButton) findViewById(R.id.btn_numbers123)).isChecked())
                    ((ToggleButton) findViewById(R.id.btn_numbers123)).setChecked(initial);
            }

            if (prefs.contains("Touch")) {
                initial = prefs.getBoolean("Touch", false);
                if (initial != ((ToggleButton) findViewById(R.id.btn_push)).isChecked())
                    ((ToggleButton) findViewById(R.id.btn_push)).setChecked(initial);
            }

            if (prefs.contains("Verify")) {
                initial = prefs.getBoolean("Verify", false);
                if (initial != ((ToggleButton) findViewById(R.id.btn_check)).isChecked())
                    ((ToggleButton) findViewById(R.id.btn_check)).setChecked(initial);
            }
        }

        // cameraPreview must be set before startPreview below, which writes its fields.
        cameraPreview = (CameraSourcePreview) findViewById(R.id.firePreview);

        // MARGINS.txt may give one integer in pixels for all four preview margins; a missing file,
        // an empty file or text that is not a number leaves the layout as it is.
        try {
            // On regarde si une définition différente des marges existe dans le fichier...
            File file = new File(getApplicationContext().getExternalFilesDir(null).getAbsolutePath() + "/MARGINS.txt");
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF8"));
            String strLine = br.readLine();
            br.close();
            int i = Integer.parseInt(strLine);
            ((ViewGroup.MarginLayoutParams) cameraPreview.getLayoutParams()).setMargins(i, i, i, i);
        } catch (NumberFormatException | IOException ignored) {
        }

        // graphicOverlay must be set before startScanner, which passes it to the new holder.
        graphicOverlay = (GraphicOverlay) findViewById(R.id.fireFaceOverlay);

        // Without permissions the camera is not started; the permission result callback starts the
        // scanner later, and onResume starts the preview.
        if (hasPermissions()) {
            startScanner();
            startPreview();
        } else {
            requestMissingPermissions();
        }

        if (hasPermissions()) {
            startScanner();
        } else {
            requestMissingPermissions();
        }

        // On demande le réseau WIFI, utilisé pour les connexions au serveur
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Requests a Wi-Fi network so openConnection can bind to it even when mobile data is the
        // default route.
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        NetworkRequest request = builder.build();
        // The callback is saved in the field in the same expression, so onDestroy can unregister
        // it.
        connectivityManager.requestNetwork(request, networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network net) {
                // Runs on a system callback thread; the value is only read later by worker threads
                // that open connections.
                network = net;

            }
        });

        ((TextView) (findViewById(R.id.textViewRes))).setMovementMethod(new ScrollingMovementMethod());

        // The log is rebuilt from the static messages, so a recreated activity shows the earlier
        // entries again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            ((TextView) findViewById(R.id.textViewRes)).setText(Html.fromHtml(TextUtils.join("", messages), Html.FROM_HTML_MODE_COMPACT));
        else
            ((TextView) findViewById(R.id.textViewRes)).setText(Html.fromHtml(TextUtils.join("", messages)));

        // Listeners are attached only after the restored states above, so restoring state fires no
        // handlers.
        findViewById(R.id.btn_help).setOnClickListener(helpClickListener);

        findViewById(R.id.btn_share).setOnClickListener(shareClickListener);

        ((ToggleButton) findViewById(R.id.btn_flash)).setOnCheckedChangeListener(flashListener);

        ((ToggleButton) findViewById(R.id.btn_beep)).setOnCheckedChangeListener(beepToggleListener);

        ((ToggleButton) findViewById(R.id.btn_vibrate)).setOnCheckedChangeListener(vibrateToggleListener);

        ((ToggleButton) findViewById(R.id.btn_onoff)).setOnCheckedChangeListener(onOffListener);

        ((ToggleButton) findViewById(R.id.btn_dm)).setOnCheckedChangeListener(barcodeToggleListener);

        ((ToggleButton) findViewById(R.id.btn_qr)).setOnCheckedChangeListener(barcodeToggleListener);

        ((ToggleButton) findViewById(R.id.btn_3of9)).setOnCheckedChangeListener(barcodeToggleListener);

        ((ToggleButton) findViewById(R.id.btn_ean13)).setOnCheckedChangeListener(barcodeToggleListener);

        ((ToggleButton) findViewById(R.id.btn_128)).setOnCheckedChangeListener(barcodeToggleListener);

        ((ToggleButton) findViewById(R.id.btn_link)).setOnCheckedChangeListener(linkToggleListener);

        ((ToggleButton) findViewById(R.id.btn_blackwhite)).setOnCheckedChangeListener(colorEffectListener);

        ((ToggleButton) findViewById(R.id.btn_flip)).setOnCheckedChangeListener(flipListener);

        // Touches on the overlay go to the shared touch listener.
        findViewById(R.id.fireFaceOverlay).setOnTouchListener(touchListener);

        ((ToggleButton) findViewById(R.id.btn_beep)).setChecked(beepEnabled);
        ((ToggleButton) findViewById(R.id.btn_vibrate)).setChecked(vibrateEnabled);

        // On lit le charset depuis le fichier de configuration
        try {
            // The charset name comes from the first line of CHARSET.txt; a missing file leaves the
            // previous value in place.
            File file = new File(getApplicationContext().getExternalFilesDir(null).getAbsolutePath() + "/CHARSET.txt");
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF8"));
            charset = br.readLine();
            br.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Checked restarts the preview; unchecked stops the camera, turns the colour effect off and
     * lets the screen sleep again.
     */
    private void onOnOffListener(CompoundButton button, boolean isChecked) {
        if (isChecked) {
            startPreview();
        } else {
            // The colour toggle is cleared before it is disabled, so its listener can undo the
            // effect while the camera is stopped.
            cameraPreview.stop();
            findViewById(R.id.btn_flash).setEnabled(false);
            ((ToggleButton) findViewById(R.id.btn_blackwhite)).setChecked(false);
            findViewById(R.id.btn_blackwhite).setEnabled(false);

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Stores the choice and plays the beep once as a preview of the sound.
     */
    private static void onBeepToggleListener(CompoundButton button, boolean isChecked) {
        beepEnabled = isChecked;
        prefs.edit().putBoolean("Beep", beepEnabled).apply();

        if (beepEnabled) {
            // Rewinding first makes the sample play from its start even if it was already played
            // or is still playing.
            beepPlayer.seekTo(0);
            beepPlayer.start();
        }
    }

    /**
     * Stores the choice and gives one 100 ms vibration as a preview when it is turned on.
     */
    private static void onVibrateToggleListener(CompoundButton button, boolean isChecked) {
        vibrateEnabled = isChecked;
        prefs.edit().putBoolean("Vibrate", vibrateEnabled).apply();

        if (vibrateEnabled) {
            Vibrator vib = (Vibrator) button.getContext().getSystemService(Context.VIBRATOR_SERVICE);

            // API 26 and later take a VibrationEffect; older versions use the duration overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vib.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                //deprecated in API 26
                vib.vibrate(100);
            }
        }

    }

    /**
     * Any format change stops the preview, rebuilds the detector with the new mask and, for
     * registered users, saves the selection.
     */
    private void onBarcodeToggleListener(CompoundButton compoundButton, boolean isChecked) {
        ((ToggleButton) findViewById(R.id.btn_onoff)).setChecked(false);

        // The detector is replaced even though the preview is off, so the next start uses the new
        // formats.
        startScanner();

        // Only registered users get the format selection persisted.
        if (prefs.getBoolean("Registered", false)) {

            // Builds the BC string: DM and QR on gives ";DM;" then "QR;" = ";DM;QR;", stored as
            // ";DM;QR"; with nothing on, ";" is stored as an empty string.
            String bc = "";
            if (((ToggleButton) findViewById(R.id.btn_dm)).isChecked()) {
                bc += ";DM;";
            } else {
                bc += ";";
            }

            if (((ToggleButton) findViewById(R.id.btn_qr)).isChecked()) {
                bc += "QR;";
            }

            if (((ToggleButton) findViewById(R.id.btn_ean13)).isChecked()) {
                bc += "13;";
            }

            if (((ToggleButton) findViewById(R.id.btn_3of9)).isChecked()) {
                bc += "39;";
            }

            if (((ToggleButton) findViewById(R.id.btn_128)).isChecked()) {
                bc += "128;";
            }

            // Dropping the last character removes the trailing separator, and the string is never
            // empty at this point.
            prefs.edit().putString("BC", bc.substring(0, bc.length() - 1)).apply();
        }
    }

    private void onLinkToggleListener(CompoundButton compoundButton, boolean isChecked) {

        // Turning the link on without permissions stops the preview and asks for them before the
        // link handler runs.
        if(isChecked && !hasPermissions()) {
            ((ToggleButton) findViewById(R.id.btn_onoff)).setChecked(false);
            requestMissingPermissions();
        }
        // A new LinkToggleListener is made on every change and receives the same arguments.
        new LinkToggleListener(this).onCheckedChanged(compoundButton, isChecked);
    }

    /**
     * Rebuilds the detector so the new flip setting takes effect, and saves it for registered
     * users.
     */
    private void onFlipListener(CompoundButton button, boolean isChecked) {

        startScanner();
        if (prefs.getBoolean("Registered", false)) {

            prefs.edit().putBoolean("Flip", isChecked).apply();
        }
    }

    /**
     * Shows the dialog only when BARCODES.txt exists; Keep just closes it, and Discard passes the
     * file to DeleteFileDialogListener.
     */
    public final void showSavedBarcodesDialog() {
        File file = new File(getApplicationContext().getExternalFilesDir(null).getAbsolutePath() + "/BARCODES.txt");
        if (file.exists()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.savedBC));
            builder.setPositiveButton(getString(R.string.keep), null);
            builder.setNegativeButton(getString(R.string.discard), new DeleteFileDialogListener(this, file));
            builder.show();
        }
    }

    /**
     * Safe to call from worker threads: the log update and link handling are posted to the UI
     * thread through LinkResultRunnable.
     */
    public void postMessage(String lbl, boolean error, boolean disconnect) {
        // Le serveur n'a pas pris le code : on repasse en enregistrement local
        runOnUiThread(new LinkResultRunnable(this, disconnect, lbl, error));
    }

    /**
     * Tapping the counter resets it and clears the label instead of showing 0.
     */
    public void onlbl_counter_ClickListener(View view) {
        counter = 0;
        ((TextView) findViewById(R.id.lbl_counter)).setText(null);
    }

    /**
     * Must run on the UI thread because it updates the log view directly.
     */
    public final void appendMessage(String lbl, boolean playSound) {
        // Drops the oldest entry before adding once there are more than 30, so the list stays at
        // no more than 31 entries.
        if (messages.size() > 30) {
            messages.remove(0);
        }
        messages.add(lbl);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            ((TextView) findViewById(R.id.textViewRes)).setText(Html.fromHtml(TextUtils.join("", messages), Html.FROM_HTML_MODE_COMPACT));
        else
            ((TextView) findViewById(R.id.textViewRes)).setText(Html.fromHtml(TextUtils.join("", messages)));

        // The layout is null before the first layout pass, and then the scroll step is skipped.
        Layout layout = ((TextView) findViewById(R.id.textViewRes)).getLayout();
        if (layout != null) {
            // Scrolls just enough to show the last line: with a last line bottom of 900, scrollY
            // of 200 and a height of 500, the difference of 200 scrolls down 200 px.
            int scrollDiff = (layout.getLineBottom(((TextView) findViewById(R.id.textViewRes)).getLineCount() - 1) - findViewById(R.id.textViewRes).getScrollY()) - findViewById(R.id.textViewRes).getHeight();
            if (scrollDiff > 0)
                findViewById(R.id.textViewRes).scrollBy(0, scrollDiff);
        }
        // The error sound plays only for callers that flag the entry as an error.
        if (playSound) {
            errorPlayer.start();
        }
    }

    /**
     * Called on the detection thread for each accepted scan; it vibrates for 100 ms and beeps
     * depending on the two static flags.
     */
    public static void feedback(MainActivity mainActivity) {
        Vibrator vib;
        if (vibrateEnabled) {
            vib = (Vibrator) mainActivity.getSystemService(Context.VIBRATOR_SERVICE);
            // API 26 and later take a VibrationEffect; older versions use the duration overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vib.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                //deprecated in API 26
                vib.vibrate(100);
            }
        }
        if (beepEnabled)
            beepPlayer.start();
    }

    public static HttpURLConnection openConnection(MainActivity mainActivity, String page) throws IOException {
        final URL url;

        if (useHttps) {
            url = new URL("https://" + host + ":" + port + "/" + page);
        } else {
            url = new URL("http://" + host + ":" + port + "/" + page);
        }

        // We have to force the use of WIFI network despite services in use (3G, 4G)
        HttpURLConnection urlConnection;
        // The connection is bound to the requested Wi-Fi network only when one is known and no FIP
        // is set; otherwise the default route is used.
        if (network != null && fipAddress == null)
            urlConnection = (HttpURLConnection) network.openConnection(url);
        else
            urlConnection = (HttpURLConnection) url.openConnection();

        // Timeouts of 3000 ms make a dead server fail fast into the callers' catch blocks, which
        // save the record locally.
        urlConnection.setConnectTimeout(3000);
        urlConnection.setReadTimeout(3000);

        urlConnection.setRequestMethod("POST");
        urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        urlConnection.setRequestProperty("Accept", "application/json");

        // When set, the FIP value is sent on every request as a header of its own.
        if (fipAddress != null) {
            urlConnection.setRequestProperty("FIP", fipAddress);
        }

        if (username != null && password != null) {
            // NO_WRAP keeps the encoded credentials on one line, as a header value requires.
            String base64 = Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP);
            urlConnection.setRequestProperty("Authorization", "Basic " + base64);
        }
        return urlConnection;
    }

    /**
     * Runs on the UI thread; builds the log entry, then either saves the record to BARCODES.txt or
     * starts a new ScanTask thread, with no ordering between those threads.
     */
    public final void handleScan(ScanRecord scan) {
        // The scanned text is HTML-escaped because the log is rendered with Html.fromHtml.
        String message = "<p>&nbsp;</p><p><font color=\"blue\">&gt;&gt;&gt; " + new SimpleDateFormat("HH:mm:ss", Locale.US).format(scan.time.getTime()) + "<br>" + TextUtils.htmlEncode(scan.data) + "</font></p>";

        // A quantity line is added only when the repeat count is not 1.
        if (scan.repeat != 1)
            message += "<p><font color=\"blue\">" + getString(R.string.quantity) + scan.repeat + "</font></p>";

        // Local saving applies when no server is set or the link toggle is off; a failed save is
        // logged in red with the error sound.
        if ((host == null || port == 0) || !((ToggleButton) findViewById(R.id.btn_link)).isChecked()) {
            // On utilise le fichier local
            message += "<p>" + getString(R.string.saving) + "</p>";

            appendMessage(message, false);

            try {
                scan.appendRecord(getApplicationContext(), "BARCODES.txt");
            } catch (IOException ioException) {
                appendMessage("<p><font color=\"red\">" + getString(R.string.errorsaving) + "</font></p>", true);
            }
        } else {
            // Lancement de la connexion

            new Thread(this.new ScanTask(scan, message)).start();
        }
    }

    /**
     * The scanner is created only if every permission is now granted; the preview itself starts in
     * onResume.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (hasPermissions()) {
            startScanner();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Restarts the preview each time the activity returns; nothing happens while the scanner does
     * not exist yet.
     */
    @Override
    public void onResume() {
        super.onResume();
        startPreview();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Lets the screen sleep, resets the preview, flash and colour toggles, and stops the
        // camera so it is freed while paused.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ((ToggleButton) findViewById(R.id.btn_onoff)).setChecked(false);
        ((ToggleButton) findViewById(R.id.btn_flash)).setChecked(false);
        findViewById(R.id.btn_flash).setEnabled(false);
        ((ToggleButton) findViewById(R.id.btn_blackwhite)).setChecked(false);
        findViewById(R.id.btn_blackwhite).setEnabled(false);

        cameraPreview.stop();

    }

    /**
     * Releases the camera holder and unregisters the Wi-Fi callback that onCreate registered.
     */
    @Override
    public void onDestroy() {
        if (scanner != null) {
            scanner.release();
        }
        ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
        super.onDestroy();
    }

    /* Préserve les options entre les utilisations */
    @Override
    public void onStop() {
        super.onStop();

        // Registered users get every toggle saved here, with BC in the same format as
        // onBarcodeToggleListener, so onCreate can restore it.
        if (prefs.getBoolean("Registered", false)) {
            String bc;

            SharedPreferences.Editor editor = prefs.edit();

            editor.putBoolean("Flip", ((ToggleButton) findViewById(R.id.btn_flip)).isChecked());

            bc = "";
            if (((ToggleButton) findViewById(R.id.btn_dm)).isChecked())
                bc += ";DM;";
            else
                bc += ";";

            if (((ToggleButton) findViewById(R.id.btn_qr)).isChecked())
                bc += "QR;";

            if (((ToggleButton) findViewById(R.id.btn_ean13)).isChecked())
                bc += "13;";

            if (((ToggleButton) findViewById(R.id.btn_3of9)).isChecked())
                bc += "39;";

            if (((ToggleButton) findViewById(R.id.btn_128)).isChecked())
                bc += "128;";

            // The trailing separator is removed as in onBarcodeToggleListener; with no format on,
            // an empty string is stored.
            editor.putString("BC", bc.substring(0, bc.length() - 1));

            editor.putBoolean("Skip", ((ToggleButton) findViewById(R.id.btn_skip)).isChecked());

            editor.putBoolean("AskQty", ((ToggleButton) findViewById(R.id.btn_numbers123)).isChecked());

            editor.putBoolean("Touch", ((ToggleButton) findViewById(R.id.btn_push)).isChecked());

            editor.putBoolean("Verify", ((ToggleButton) findViewById(R.id.btn_check)).isChecked());

            editor.apply();
        }
    }

    /**
     * Request code 1 re-shows the saved-barcodes dialog if BARCODES.txt still exists; other codes
     * go to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            File file = new File(getApplicationContext().getExternalFilesDir(null).getAbsolutePath() + "/BARCODES.txt");
            if (file.exists()) {
                this.showSavedBarcodesDialog();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }
}
