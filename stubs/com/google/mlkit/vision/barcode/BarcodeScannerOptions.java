/* Stand-in for ML Kit barcode scanning: its decoder is an Android native library that the JVM cannot load. It hands decoding to ZXing core. See README. */
package com.google.mlkit.vision.barcode;

public class BarcodeScannerOptions {
    final int formats;

    private BarcodeScannerOptions(int formats) {
        this.formats = formats;
    }

    public static class Builder {
        private int formats;

        public Builder setBarcodeFormats(int format, int... moreFormats) {
            formats = format;
            for (int more : moreFormats) formats |= more;
            return this;
        }

        public BarcodeScannerOptions build() {
            return new BarcodeScannerOptions(formats);
        }
    }
}
