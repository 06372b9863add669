/*
 * Renders a value as a barcode bitmap with ZXing and can write a bitmap as a PNG file in the app
 * cache. toZxingFormat turns a stored format name, as produced by
 * BarcodeUtils.getBarcodeFormatString, into the ZXing enum that generateBarcode expects.
 */
package com.quadatix.scanner.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BarcodeGenerator {

    private static final String TAG = "BarcodeGenerator";

    public static Bitmap generateBarcode(String rawValue, BarcodeFormat format, int width, int height) throws Exception {
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        // Encoding throws when the value does not fit the format, for example letters for EAN_13,
        // so callers must catch the exception.
        BitMatrix bitMatrix = multiFormatWriter.encode(rawValue, format, width, height);
        BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
        return barcodeEncoder.createBitmap(bitMatrix);
    }

    public static BarcodeFormat toZxingFormat(String name) {
        // ZXing calls it PDF_417, MLKit calls it PDF417 so we ensure we are talking about the same thing
        if ("PDF417".equals(name))
            return BarcodeFormat.PDF_417;
        // Any other name must equal an enum constant exactly; UNKNOWN_FORMAT, for instance, makes
        // valueOf throw IllegalArgumentException.
        return BarcodeFormat.valueOf(name);
    }

    public static String saveToCache(Context context, Bitmap bitmap) {
        File cachePath = new File(context.getCacheDir(), "barcodes");
        if (!cachePath.isDirectory() && !cachePath.mkdirs()) {
            Log.e(TAG, "Cannot create " + cachePath);
            return null;
        }

        // The file name is fixed, so each call overwrites the previous image; the method returns
        // its absolute path, or null if the folder or the file could not be written.
        File imageFile = new File(cachePath, "generated_barcode.png");

        try (FileOutputStream fos = new FileOutputStream(imageFile)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (IOException e) {
            Log.e(TAG, "Error saving barcode image", e);
            return null;
        }

        return imageFile.getAbsolutePath();
    }
}
