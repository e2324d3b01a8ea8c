/*
 * Handles one successful ML Kit result on the main thread: it redraws the overlay with the frame
 * bitmap and a box per barcode, then, if a callback is set, turns each barcode into a scan for the
 * activity. Each barcode's text is normalised (PDF417 charset, optional Code 39 check character,
 * Code 128 "]C1" prefix) and dropped if the same text was recorded in the last seven seconds. A
 * DataMatrix holding Base64 JSON tagged "B2WS" is applied as connection and toggle settings
 * instead of a scan. Accepted scans are added to MainActivity.pendingScans, counted, and either
 * passed to handleScan or held behind a quantity dialog. It always ends by asking the processor
 * for the next frame.
 */
package app.scan.detect;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.barcode.Barcode;

import app.listeners.CountInputDialogListener;
import app.listeners.CounterDialogListener;
import app.listeners.FocusKeyboardListener;
import app.listeners.ScanRecord;

import app.scan.detect.frame.BitmapGraphic;
import app.scan.detect.frame.FrameMetadata;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.quatavik.android.barcode2win.BarCodeScannerUtil.common.GraphicOverlay;
import net.quatavik.android.barcode2win.MainActivity;
import net.quatavik.android.barcode2win.MainActivityScanCallback;
import net.quatavik.android.barcode2win.R;

import org.json.JSONObject;

/**
 * The fields capture the frame this result belongs to, since the processor's own fields may
 * already describe a newer pending frame.
 */
public final class ScanResultListener implements OnSuccessListener<List<Barcode>> {
    public final FramePprocessor processor;
    public final Bitmap bitmap;
    public final FrameMetadata metadata;
    public final GraphicOverlay overlay;

    public ScanResultListener(FramePprocessor processor, Bitmap bitmap, FrameMetadata metadata, GraphicOverlay overlay) {
        this.processor = processor;
        this.bitmap = bitmap;
        this.metadata = metadata;
        this.overlay = overlay;
    }

    @Override
    public final void onSuccess(List<Barcode> list) {
        FramePprocessor framePprocessor = this.processor;
        Bitmap bitmap = this.bitmap;
        GraphicOverlay graphicOverlay = this.overlay;
        BarcodeProcessor barcodeProcessor = (BarcodeProcessor) framePprocessor;
        // The overlay is cleared first so boxes from the previous frame are not left on screen.
        graphicOverlay.clear();
        if (bitmap != null) {
            BitmapGraphic bitmapGraphic = new BitmapGraphic(graphicOverlay, bitmap);
            // The graphics list is changed only while holding graphicOverlay.lock, so each add is
            // serialised with any other code that holds the same lock.
            synchronized (graphicOverlay.lock) {
                graphicOverlay.graphics.add(bitmapGraphic);
            }
        }
        for (int i = 0; i < list.size(); i++) {
            Barcode barcode = list.get(i);
            BarcodeGraphic barcodeGraphic = new BarcodeGraphic(
                    graphicOverlay, barcode);
            synchronized (graphicOverlay.lock) {
                graphicOverlay.graphics.add(barcodeGraphic);
            }
        }
        // postInvalidate only schedules a redraw, so the overlay is repainted after all graphics
        // for this frame are in place.
        graphicOverlay.postInvalidate();
        
        // Without a callback, only the overlay is updated and no scan is recorded.
        BarcodeProcessor.ScanCallback callback = barcodeProcessor.callback;
        if (callback != null) {
            MainActivityScanCallback scanCallback = (MainActivityScanCallback) callback;
            Boolean isCodeValid;

            /* Clear old pending scans */
            Calendar nowTime7Seconds = Calendar.getInstance();
            // The seven-second cutoff is used below to ignore repeated reads of the same code. The
            // ten-minute cutoff bounds how long records stay in pendingScans.
            nowTime7Seconds.add(Calendar.SECOND, -7);
            Calendar nowTime10Minutes = Calendar.getInstance();
            nowTime10Minutes.add(Calendar.MINUTE, -10);
            // Records are appended in time order, so expired ones are all at the front. For
            // example, with records at 12, 8 and 2 minutes ago, the first two are removed and the
            // loop stops at the third.
            while (!MainActivity.pendingScans.isEmpty() && MainActivity.pendingScans.get(0).time.before(nowTime10Minutes))
                MainActivity.pendingScans.remove(0);

            for (Barcode barcode : list) {
                String data = barcode.getRawValue();
                try {
                    // For PDF417 the raw bytes are decoded again with MainActivity.charset. If
                    // that charset name is not supported, the exception is swallowed and the
                    // detector's raw value is kept.
                    if (barcode.getFormat() == Barcode.FORMAT_PDF417 && MainActivity.charset != null) {
                        byte[] rawBytes = barcode.getRawBytes();
                        if (rawBytes != null) {
                            data = new String(rawBytes, MainActivity.charset);
                        }
                    }
                } catch (UnsupportedEncodingException ignored) {
                }

                // The check runs only for Code 39 while the btn_check toggle is on. A code that
                // fails is skipped entirely: it is not recorded, counted or reported.
                if (barcode.getFormat() == Barcode.FORMAT_CODE_39
                        && ((ToggleButton) scanCallback.activity.findViewById(R.id.btn_check)).isChecked() && data != null) {
                    /* Code 39 mod 43 check character */
                    if (data.length() >= 2) {
                        int sum = 0;
                        // The last character is taken as the check character and the rest as the
                        // payload. The payload is upper-cased before lookup, but the check
                        // character is compared as read.
                        char checkDigit = data.charAt(data.length() - 1);
                        String payload = data.substring(0, data.length() - 1);

                        // This maps the 43 Code 39 characters to their values 0 to 42 for the mod
                        // 43 sum.
                        Map<Character, Integer> values = new HashMap<>();
                        values.put('0', 0);
                        values.put('1', 1);
                        values.put('2', 2);
                        values.put('3', 3);
                        values.put('4', 4);
                        values.put('5', 5);
                        values.put('6', 6);
                        values.put('7', 7);
                        values.put('8', 8);
                        values.put('9', 9);
                        values.put('A', 10);
                        values.put('B', 11);
                        values.put('C', 12);
                        values.put('D', 13);
                        values.put('E', 14);
                        values.put('F', 15);
                        values.put('G', 16);
                        values.put('H', 17);
                        values.put('I', 18);
                        values.put('J', 19);
                        values.put('K', 20);
                        values.put('L', 21);
                        values.put('M', 22);
                        values.put('N', 23);
                        values.put('O', 24);
                        values.put('P', 25);
                        values.put('Q', 26);
                        values.put('R', 27);
                        values.put('S', 28);
                        values.put('T', 29);
                        values.put('U', 30);
                        values.put('V', 31);
                        values.put('W', 32);
                        values.put('X', 33);
                        values.put('Y', 34);
                        values.put('Z', 35);
                        values.put('-', 36);
                        values.put('.', 37);
                        values.put(' ', 38);
                        values.put('$', 39);
                        values.put('/', 40);
                        values.put('+', 41);
                        values.put('%', 42);

                        // Any payload character outside the table marks the code invalid, even if
                        // the sum happens to match.
                        boolean inTable = true;
                        for (char c : payload.toUpperCase().toCharArray())
                            if (values.containsKey(c))
                                sum += values.get(c);
                            else
                                inTable = false;

                        // For example, payload "ABC" sums to 10 + 11 + 12 = 33, and 33 % 43 = 33,
                        // which maps to 'X', so "ABCX" is accepted and "ABCY" is not.
                        int checkDigitVal = sum % 43;
                        // sum % 43 is always between 0 and 42 and every such value is in the map,
                        // so this initial character is always replaced by the lookup.
                        char calculatedChar = '£';
                        // This is a reverse lookup by linear scan. Values in the map are unique,
                        // so the first match is the only one.
                        for (Map.Entry<Character, Integer> entry : values.entrySet())
                            if (checkDigitVal == entry.getValue()) {
                                calculatedChar = entry.getKey();
                                break;
                            }
                        isCodeValid = inTable && checkDigit == calculatedChar;
                    }else
                        isCodeValid = false;
                    if (!isCodeValid) continue;
                }
                // This drops the three-character "]C1" prefix, so "]C10123" becomes "0123" before
                // de-duplication and reporting.
                if (barcode.getFormat() == Barcode.FORMAT_CODE_128 && data != null && data.startsWith("]C1"))
                    data = data.substring(3);
                if (data == null)
                    continue;

                /* Skip a code already read within the last seven seconds */
                boolean found = false;
                // The loop walks from the newest record backwards and stops at the first one older
                // than seven seconds. The same text read on consecutive frames is therefore
                // reported once, and again only after seven seconds without it.
                for (int i = MainActivity.pendingScans.size(); i > 0; i--) {
                    if (MainActivity.pendingScans.get(i - 1).time.before(nowTime7Seconds))
                        break;
                    if (data.equals(MainActivity.pendingScans.get(i - 1).data)) {
                        found = true;
                        break;
                    }
                }
                if (found)
                    continue;

                ScanRecord scanRecord = new ScanRecord();
                scanRecord.data = data;
                scanRecord.time = Calendar.getInstance();
                scanRecord.format = barcode.getFormat();
                // Each record starts with a repeat of 1 and the current time. That time is what
                // the seven-second and ten-minute checks compare against.
                scanRecord.repeat = 1;
                if (scanRecord.format == Barcode.FORMAT_DATA_MATRIX) {
                    try {
                        // Any DataMatrix is tried as Base64-encoded UTF-8 JSON. Non-Base64 text,
                        // invalid JSON or a missing required key throws, is ignored, and the code
                        // then continues as an ordinary scan.
                        JSONObject scanConfig = new JSONObject(new String(Base64.decode(scanRecord.data, Base64.DEFAULT), StandardCharsets.UTF_8));
                        // Keys U, T, P, S, Q and B are required, and getString or getInt throws if
                        // one is missing. Settings assigned before the failing key keep their new
                        // values.
                        if ("B2WS".equals(scanConfig.getString("C"))) {
                            MainActivity.host = scanConfig.getString("U");
                            MainActivity.token = scanConfig.getString("T");
                            MainActivity.port = scanConfig.getInt("P");
                            // Optional keys fall back here: CS defaults to false, and CF, CU and
                            // CP default to null.
                            MainActivity.useHttps = scanConfig.has("CS") && scanConfig.getBoolean("CS");
                            MainActivity.fipAddress = scanConfig.has("CF") ? scanConfig.getString("CF") : null;
                            MainActivity.username = scanConfig.has("CU") ? scanConfig.getString("CU") : null;
                            MainActivity.password = scanConfig.has("CP") ? scanConfig.getString("CP") : null;
                            // R can only set the Registered preference to true; a false or missing
                            // R leaves it unchanged.
                            if (scanConfig.has("R")) {
                                if (scanConfig.getBoolean("R")) {
                                    SharedPreferences.Editor editor = MainActivity.prefs.edit();
                                    editor.putBoolean("Registered", true);
                                    editor.apply();
                                }
                            }
                            ((ToggleButton) scanCallback.activity.findViewById(R.id.btn_skip)).setChecked(scanConfig.getBoolean("S"));
                            ((ToggleButton) scanCallback.activity.findViewById(R.id.btn_numbers123)).setChecked(scanConfig.getBoolean("Q"));
                            if (scanConfig.has("F"))
                                ((ToggleButton) scanCallback.activity.findViewById(R.id.btn_push)).setChecked(scanConfig.getBoolean("F"));
                            if (scanConfig.has("V"))
                                ((ToggleButton) scanCallback.activity.findViewById(R.id.btn_check)).setChecked(scanConfig.getBoolean("V"));

                            // B is matched by substring: "DM", "QR", "13", "39" and "128" each
                            // enable one format toggle. For example, "QR,128" turns on QR and Code
                            // 128 and turns off the rest.
                            String requestedBarcodes = scanConfig.getString("B");
                            ToggleButton buttonDataMatrix = (ToggleButton) scanCallback.activity.findViewById(R.id.btn_dm);
                            ToggleButton buttonQRCode = (ToggleButton) scanCallback.activity.findViewById(R.id.btn_qr);
                            ToggleButton buttonEAN13 = (ToggleButton) scanCallback.activity.findViewById(R.id.btn_ean13);
                            ToggleButton button3of9 = (ToggleButton) scanCallback.activity.findViewById(R.id.btn_3of9);
                            ToggleButton button128 = (ToggleButton) scanCallback.activity.findViewById(R.id.btn_128);
                            // different is worked out before the toggles are changed, because it
                            // compares the current state with the requested one. It decides
                            // whether the scanner must be restarted.
                            boolean different = buttonDataMatrix.isChecked() != requestedBarcodes.contains("DM") || buttonQRCode.isChecked() != requestedBarcodes.contains("QR");
                            different = different || buttonEAN13.isChecked() != requestedBarcodes.contains("13") || button3of9.isChecked() != requestedBarcodes.contains("39");
                            different = different || button128.isChecked() != requestedBarcodes.contains("128");

                            // The shared listener is removed while the toggles are set from code,
                            // so it does not react to these programmatic changes. It is then
                            // attached again.
                            buttonDataMatrix.setOnCheckedChangeListener(null);
                            buttonQRCode.setOnCheckedChangeListener(null);
                            buttonEAN13.setOnCheckedChangeListener(null);
                            button3of9.setOnCheckedChangeListener(null);
                            button128.setOnCheckedChangeListener(null);
                            buttonDataMatrix.setChecked(requestedBarcodes.contains("DM"));
                            buttonQRCode.setChecked(requestedBarcodes.contains("QR"));
                            buttonEAN13.setChecked(requestedBarcodes.contains("13"));
                            button3of9.setChecked(requestedBarcodes.contains("39"));
                            button128.setChecked(requestedBarcodes.contains("128"));
                            buttonDataMatrix.setOnCheckedChangeListener(scanCallback.activity.barcodeToggleListener);
                            buttonQRCode.setOnCheckedChangeListener(scanCallback.activity.barcodeToggleListener);
                            buttonEAN13.setOnCheckedChangeListener(scanCallback.activity.barcodeToggleListener);
                            button3of9.setOnCheckedChangeListener(scanCallback.activity.barcodeToggleListener);
                            button128.setOnCheckedChangeListener(scanCallback.activity.barcodeToggleListener);

                            // The configuration code is recorded, so reading it again within seven
                            // seconds is ignored like any duplicate.
                            MainActivity.pendingScans.add(scanRecord);
                            if (different) {
                                scanCallback.activity.startScanner();
                            }

                            MainActivity.feedback(scanCallback.activity);

                            scanCallback.activity.appendMessage("<p>&nbsp;</p><p>" +
                                    "<font color=\"blue\">&gt;&gt;&gt; " +
                                    (new SimpleDateFormat(
                                                   "HH:mm:ss", Locale.US)).format(Calendar.getInstance().getTime()) +
                                    "<br>" +
                                    scanCallback.activity.getString(R.string.configReceived) +
                                    "</p>", false);
                            ((ToggleButton) scanCallback.activity.findViewById(R.id.btn_link)).setChecked(true);
                            // After a configuration code is applied, the remaining barcodes of
                            // this frame are not processed.
                            break;
                        }
                    } catch (Exception ignored) {
                    }
                }

                // A scan is dropped without being recorded in two cases: push mode is on and the
                // scan button is not pressed, or it is a DataMatrix while DataMatrix is off but
                // some other format is on.
                if ((((ToggleButton) scanCallback.activity.findViewById(R.id.btn_push))
                        .isChecked() &&
                        !MainActivity.scanPressed)
                        || (scanRecord.format == Barcode.FORMAT_DATA_MATRIX &&
                        !((ToggleButton) scanCallback.activity.findViewById(R.id.btn_dm)).isChecked() &&
                        (((ToggleButton) scanCallback.activity.findViewById(R.id.btn_qr)).isChecked() ||
                        ((ToggleButton) scanCallback.activity.findViewById(R.id.btn_ean13)).isChecked() ||
                        ((ToggleButton) scanCallback.activity.findViewById(R.id.btn_128)).isChecked() ||
                        ((ToggleButton) scanCallback.activity.findViewById(R.id.btn_3of9)).isChecked()))
                        )
                    continue;

                // previousScan looks at every record kept from the last ten minutes. It is checked
                // before this record is added, so the record never matches itself.
                boolean previousScan = false;
                for (ScanRecord pendingScan : MainActivity.pendingScans)
                    if (scanRecord.data.equals(pendingScan.data)) {
                        previousScan = true;
                        break;
                    }

                // The record is stored and feedback given even when it is then reported as already
                // scanned, so the seven-second suppression still applies to it.
                MainActivity.pendingScans.add(scanRecord);
                MainActivity.feedback(scanCallback.activity);

                // In skip mode a repeated code only gets a message. The data is HTML-encoded
                // because appendMessage receives markup, and the counter is not changed.
                if (((ToggleButton) scanCallback.activity.findViewById(R.id.btn_skip))
                        .isChecked() &&
                        previousScan) {
                    scanCallback.activity.appendMessage("<p>&nbsp;</p><p>" +
                            "<font color=\"blue\">" +
                            "&gt;&gt;&gt; " +
                            (new SimpleDateFormat("HH:mm:ss", Locale.US)).format(scanRecord.time.getTime()) +
                            "<br>" +
                            TextUtils.htmlEncode(scanRecord.data) +
                            "</font></p><p>" +
                            scanCallback.activity.getString(R.string.alreadyScanned) +
                            "</p>", false);
                    continue;
                }
                // The counter goes up for every accepted scan, including ones that then wait for a
                // quantity.
                MainActivity.counter++;
                ((TextView) scanCallback.activity.findViewById(R.id.lbl_counter)).setText(Integer.toString(MainActivity.counter));
                /* ask for a quantity before the scan is handled */
                if (((ToggleButton) scanCallback.activity.findViewById(R.id.btn_numbers123))
                        .isChecked()) {
                    MainActivity activity = scanCallback.activity;
                    ScanRecord multiScan = new ScanRecord(scanRecord);
                    // scanCount goes up once per open quantity dialog. The camera preview is
                    // stopped only when the first one opens.
                    if (MainActivity.scanCount == 0) {
                        activity.cameraPreview.stop();
                    }
                    MainActivity.scanCount++;
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(multiScan.data);
                    builder.setMessage(activity.getString(R.string.enterQty));
                    EditText quantityText = new EditText(activity);
                    // The input type asks for signed numbers, the raw input type selects the phone
                    // keypad, and the length filter limits input to five characters.
                    quantityText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                    quantityText.setRawInputType(InputType.TYPE_CLASS_PHONE);
                    builder.setView(quantityText);
                    quantityText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
                    // The dialog listeners get a copy of the record, so each dialog works with its
                    // own record and not the one stored in pendingScans.
                    CountInputDialogListener okListener = new CountInputDialogListener(activity, multiScan, quantityText);
                    builder.setPositiveButton(activity.getText(R.string.txt_OK), okListener);
                    CounterDialogListener cancelListener = new CounterDialogListener(activity, multiScan);
                    builder.setNegativeButton(activity.getText(R.string.txt_Cancel), cancelListener);
                    // The dialog cannot be dismissed with Back or by tapping outside, so one of
                    // the two button listeners always runs.
                    builder.setCancelable(false);
                    builder.show();
                    // Focus is requested after show so the soft keyboard can be opened for the
                    // quantity field right away.
                    quantityText.setOnFocusChangeListener(new FocusKeyboardListener(activity, quantityText));
                    quantityText.requestFocus();
                    ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(quantityText, InputMethodManager.SHOW_IMPLICIT);
                    // With quantity mode on, handleScan is not called here; the scan waits in the
                    // dialog.
                    continue;
                } else
                    scanCallback.activity.handleScan(new ScanRecord(scanRecord));
            }
        }
        // This runs after every success, with or without barcodes or a callback. It starts the
        // newest waiting frame or marks the processor idle.
        framePprocessor.processPending(graphicOverlay);
    }
}
