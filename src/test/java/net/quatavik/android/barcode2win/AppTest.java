/*
 * Base for the app's tests: each test resets MainActivity's static state, starts the activity as
 * Launcher does, and shows it codes drawn with ZXing as preview frames. The helpers read back what
 * the app produced (the log view, the saved-codes file, the latest dialog) and drive it through
 * toggles, waits and a local server whose configuration can be scanned. Tests call start, and
 * startServer when they need one, themselves; stopServer runs after each test.
 */
package net.quatavik.android.barcode2win;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import server.DesktopServer;

import static com.google.zxing.BarcodeFormat.DATA_MATRIX;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity started as Launcher starts it, and codes shown to its camera. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected DesktopServer server;

    /** Each test is a new process: MainActivity keeps its state in static fields. */
    @Before
    public void newProcess() {
        MainActivity.messages.clear();
        MainActivity.pendingScans.clear();
        MainActivity.prefs = null;
        MainActivity.beepPlayer = null;
        MainActivity.errorPlayer = null;
        MainActivity.host = null;
        MainActivity.port = 0;
        MainActivity.token = null;
        MainActivity.counter = 0;
        MainActivity.scanCount = 0;
        MainActivity.scanPressed = false;
        MainActivity.charset = null;
        // A fixed default zone, so anything the app formats in local time is the same on every
        // machine.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
    }

    protected void startServer() throws Exception {
        // A fresh server for each test that asks for one; stopServer stops it after the test.
        server = new DesktopServer(0, "s3cret", File.createTempFile("received", ".txt"));
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    protected JSONObject serverConfig() throws Exception {
        // configuration() is Base64 of UTF-8 JSON; decoded, it can be changed and shown again with
        // scanConfig.
        return new JSONObject(new String(Base64.getDecoder().decode(server.configuration()), StandardCharsets.UTF_8));
    }

    protected void scanConfig(JSONObject config) throws Exception {
        // Encodes the JSON the same way configuration() does and shows it as a Data Matrix, the
        // form in which the tests scan a server's configuration.
        scan(DATA_MATRIX, Base64.getEncoder().encodeToString(config.toString().getBytes(StandardCharsets.UTF_8)));
    }

    protected void start() throws Exception {
        controller = Launcher.launch();
        activity = controller.get();
    }

    protected static File file(String name) {
        // The app's external files directory, where BARCODES.txt and CHARSET.txt are kept.
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
    }

    protected static void write(String name, String text) throws Exception {
        Files.write(file(name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    protected static List<String> saved() throws Exception {
        // No file means nothing saved yet, so the list is empty.
        return file("BARCODES.txt").exists() ? Files.readAllLines(file("BARCODES.txt").toPath()) : Collections.emptyList();
    }

    protected static void registered() {
        // Written before start so the activity finds Registered when it reads its preferences;
        // mode 0 is private, and commit writes at once.
        RuntimeEnvironment.getApplication().getSharedPreferences("net.quatavik.android.barcode2win.prefs", 0)
                .edit().putBoolean("Registered", true).commit();
    }

    protected String log() {
        return ((TextView) activity.findViewById(R.id.textViewRes)).getText().toString();
    }

    protected ToggleButton button(int id) {
        return activity.findViewById(id);
    }

    protected void toggle(int id, boolean on) {
        button(id).setChecked(on);
        // Runs the work the toggle's listeners posted before the test checks anything.
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 250 times with 20 ms sleeps, about five seconds, idling the main looper each
        // time so that work handed back from server threads runs; the test fails if done never
        // holds.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Codes read within seven seconds are ignored: the earlier reads are made older. */
    protected static void later() {
        for (app.listeners.ScanRecord scan : MainActivity.pendingScans) {
            // Eight seconds back moves each earlier read past the seven-second window, so the same
            // code counts again.
            scan.time.add(Calendar.SECOND, -8);
        }
    }

    protected void scan(BarcodeFormat format, String text) throws Exception {
        Launcher.show(activity, image(format, text, Collections.emptyMap(), false));
    }

    /** The code as black modules on white, 4 pixels a module; 1D codes 60 pixels high. */
    protected static BufferedImage image(BarcodeFormat format, String text, Map<EncodeHintType, ?> hints, boolean mirrored) throws Exception {
        // The 1x1 size asked for is smaller than any code, so the matrix comes back at its own
        // size of one cell per module, and a 1D code has a single row.
        BitMatrix matrix = new MultiFormatWriter().encode(text, format, 1, 1, hints);
        int s = 4;
        int height = matrix.getHeight() == 1 ? 60 : matrix.getHeight() * s;
        BufferedImage image = new BufferedImage(matrix.getWidth() * s, height, BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // A 1D code repeats its one row down the image: for y = 59, y / s = 14 is clamped
                // to row 0.
                int row = Math.min(y / s, matrix.getHeight() - 1);
                // mirrored reads the rows bottom-up, which flips the code top to bottom.
                boolean black = matrix.get(x / s, mirrored ? matrix.getHeight() - 1 - row : row);
                image.setRGB(x, y, black ? 0xff000000 : 0xffffffff);
            }
        }
        return image;
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            // Depth-first: the first EditText found in child order is returned, or null if there
            // is none.
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
