// Stand-in for Google Play services' code scanner entry point. With no camera, what the next scan
// sees is put here first: scanNext(barcode) or cancelNext(). Each scan takes it once.
package com.google.mlkit.vision.codescanner;

import android.content.Context;

import com.google.mlkit.vision.barcode.common.Barcode;

public final class GmsBarcodeScanning {
    static final Object CANCEL = new Object();
    static Object next;

    private GmsBarcodeScanning() {}

    public static GmsBarcodeScanner getClient(Context context, GmsBarcodeScannerOptions options) {
        return new GmsBarcodeScanner();
    }

    public static void scanNext(Barcode barcode) { next = barcode; }

    public static void cancelNext() { next = CANCEL; }
}
