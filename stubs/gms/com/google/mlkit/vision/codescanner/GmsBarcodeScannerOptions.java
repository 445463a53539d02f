// Stand-in for the code scanner's options. The stand-in scanner reads no formats: a code put
// before a scan is taken as it is.
package com.google.mlkit.vision.codescanner;

public final class GmsBarcodeScannerOptions {
    private GmsBarcodeScannerOptions() {}

    public static final class Builder {
        public Builder setBarcodeFormats(int format, int... more) { return this; }

        public GmsBarcodeScannerOptions build() { return new GmsBarcodeScannerOptions(); }
    }
}
