/*
 * Gives a BarcodeProcessor's ScanCallback the activity it reports to; it declares no methods of
 * its own.
 */
package net.quatavik.android.barcode2win;

import app.scan.detect.BarcodeProcessor;

/** Hands what a BarcodeProcessor reads to the activity. */
public class MainActivityScanCallback implements BarcodeProcessor.ScanCallback {
    public final MainActivity activity;

    public MainActivityScanCallback(MainActivity activity) {
        this.activity = activity;
    }
}
