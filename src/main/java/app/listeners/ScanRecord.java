/*
 * Holds one scan, with its time, data text, numeric format and repeat count, and appends it as a
 * CSV line to a named file in the app's external files directory. Times are written in UTC
 * whatever the device's time zone.
 */
package app.listeners;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ScanRecord {
    public Calendar time;
    public String data;
    public int format;
    public int repeat;

    public ScanRecord() {
    }

    /**
     * Copies field by field. The copy refers to the same Calendar object, so a change to one
     * record's time shows in the other.
     */
    public ScanRecord(ScanRecord scanRecord) {
        this.time = scanRecord.time;
        this.data = scanRecord.data;
        this.format = scanRecord.format;
        this.repeat = scanRecord.repeat;
    }

    public void incRepeat() {
        repeat++;
    }

    /** The time in UTC, as its 'Z' says, e.g. 2026-12-15T16:43:28Z. */
    public static String formatUtc(Date date) {
        // A new formatter is made on each call, so no SimpleDateFormat, which is not thread-safe,
        // is shared between threads.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        return utc.format(date);
    }

    public void appendRecord(Context context, String fileName) throws IOException {
        String fileDirectory = context.getExternalFilesDir(null).getAbsolutePath();
        File dir = new File(fileDirectory);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The file is opened in append mode, so each call adds one line after the existing ones.
        // time and data must be non-null, or the calls below throw NullPointerException.
        FileOutputStream fos = new FileOutputStream((fileDirectory + "/" + fileName), true);
        OutputStreamWriter writer = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
        String timestamp = formatUtc(time.getTime());
        // CSV field: quote it and double inner quotes when needed
        String field = data;
        // Plain data such as 4006381333931 is written as is, while x"y becomes "x""y".
        boolean requiresQuotation = field.contains(",") || field.contains("\"") || field.contains("\r") || field.contains("\n");
        if (requiresQuotation) {
            StringBuilder sb = new StringBuilder("\"");
            for (char c : field.toCharArray()) {
                sb.append(c);
                if (c == '"') {
                    sb.append("\"");
                }
            }
            sb.append("\"");
            field = sb.toString();
        }
        // Line shape is timestamp,SCAN,format,field,repeat, e.g. <timestamp>,SCAN,256,"a,""b""",1.
        try {
            // Locale.US keeps the numbers in ASCII digits, and each line ends in CRLF.
            writer.write(String.format(Locale.US, "%s,SCAN,%d,%s,%d\r\n", timestamp, format, field, repeat));
            writer.flush();
        } finally {
            writer.close();
            fos.close();
        }
    }
}
