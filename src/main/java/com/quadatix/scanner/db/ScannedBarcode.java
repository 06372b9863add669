/*
 * Holds one scanned_barcodes row, built by DatabaseHelper from a cursor or by callers before an
 * insert, and exposes it through getters only. Every text field passes through orEmpty, so no
 * getter returns null even when the column was NULL. Implementing Serializable lets instances be
 * written with Java serialization.
 */
package com.quadatix.scanner.db;

import java.io.Serializable;

public class ScannedBarcode implements Serializable {
    private int id;
    private String value, timestamp, location;
    private String imagePath;
    private String plainLocation, barcodeFormat;

    public ScannedBarcode(int id,
                          String value,
                          String timestamp,
                          String location,
                          String imagePath,
                          String plainLocation,
                          String barcodeFormat) {
        this.id = id;
        // Nulls become empty strings, so a version 1 row with a NULL barcode_format reads back as
        // an empty format.
        this.value = orEmpty(value);
        this.timestamp = orEmpty(timestamp);
        this.location = orEmpty(location);
        this.imagePath = orEmpty(imagePath);
        this.plainLocation = orEmpty(plainLocation);
        this.barcodeFormat = orEmpty(barcodeFormat);
    }

    private static String orEmpty(String value) {
        return value != null ? value : "";
    }

    public String getValue() {
        return value;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getLocation() {
        return location;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getPlainLocation() { return plainLocation; }
    public String getBarcodeFormat() { return barcodeFormat; }

    public int getId() {
        return id;
    }
}
