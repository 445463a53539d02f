// Stand-in for Google Play services' code scanner. It has no camera: a scan ends with what a caller
// put before it through GmsBarcodeScanning (a code, or a cancel), and fails when nothing was put.
package com.google.mlkit.vision.codescanner;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.common.Barcode;

public final class GmsBarcodeScanner {
    GmsBarcodeScanner() {}

    public Task<Barcode> startScan() {
        Object next = GmsBarcodeScanning.next;
        GmsBarcodeScanning.next = null;
        if (next instanceof Barcode) return Task.succeeded((Barcode) next);
        if (next == GmsBarcodeScanning.CANCEL) return Task.canceled();
        return Task.failed(new Exception("No camera in this stand-in."));
    }
}
