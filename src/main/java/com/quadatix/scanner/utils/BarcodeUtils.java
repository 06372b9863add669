/*
 * Keeps the list of barcode formats the scanner can be set to read and turns the user's saved
 * toggles into an ML Kit format bitmask. Each FormatOption pairs a key in the BarCodeFormat
 * preferences file with an ML Kit format constant. getIntCheckedBarCodeFormat ORs together the
 * options that are switched on. getBarcodeFormatString maps one detected format back to the name
 * stored in the database, the name that BarcodeGenerator.toZxingFormat reads.
 */
package com.quadatix.scanner.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.mlkit.vision.barcode.common.Barcode;

import java.util.Arrays;
import java.util.List;

public class BarcodeUtils {

    /**
     * Reads and writes of the toggles must use this same preferences file name.
     */
    public static final String FORMAT_PREFS_NAME = "BarCodeFormat";

    // Describes one supported barcode type:
    //  - prefKey       SharedPreferences key holding the boolean toggle
    //  - mlkitFormat   bitmask understood by ML Kit's BarcodeScannerOptions
    //  - enabledByDefault how the toggle behaves on a fresh install
    public static class FormatOption {
        public final String prefKey;
        public final int mlkitFormat;
        public final boolean enabledByDefault;

        FormatOption(String prefKey, int mlkitFormat, boolean enabledByDefault) {
            this.prefKey = prefKey;
            this.mlkitFormat = mlkitFormat;
            this.enabledByDefault = enabledByDefault;
        }

        public boolean isEnabled(SharedPreferences prefs) {
            // A key that was never saved falls back to enabledByDefault, so the table's defaults
            // apply until the user changes a toggle.
            return prefs.getBoolean(prefKey, enabledByDefault);
        }
    }

    // Single source of truth for the supported formats. To add a new one, add a row here.
    public static final List<FormatOption> FORMAT_OPTIONS = Arrays.asList(
            new FormatOption("checkbox_qr_code",     Barcode.FORMAT_QR_CODE,             true),
            new FormatOption("checkbox_ean_13",      Barcode.FORMAT_EAN_13,              true),
            new FormatOption("checkbox_ean_8",       Barcode.FORMAT_EAN_8,               true),
            new FormatOption("checkbox_code_128",    Barcode.FORMAT_CODE_128,            true),
            new FormatOption("checkbox_code_39",     Barcode.FORMAT_CODE_39,             false),
            new FormatOption("checkbox_code_93",     Barcode.FORMAT_CODE_93,             false),
            new FormatOption("checkbox_codabar",     Barcode.FORMAT_CODABAR,             false),
            new FormatOption("checkbox_data_matrix", Barcode.FORMAT_DATA_MATRIX,         false),
            new FormatOption("checkbox_itf",         Barcode.FORMAT_ITF,                 false),
            new FormatOption("checkbox_pdf417",      Barcode.FORMAT_PDF417,              false),
            new FormatOption("checkbox_upc_a",       Barcode.FORMAT_UPC_A,               false),
            new FormatOption("checkbox_upc_e",       Barcode.FORMAT_UPC_E,               false),
            new FormatOption("checkbox_aztec",       Barcode.FORMAT_AZTEC,               false)
    );

    /** Returns the bitmask to feed into ML Kit based on which toggles are ON. */
    public static int getIntCheckedBarCodeFormat(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(FORMAT_PREFS_NAME, Context.MODE_PRIVATE);
        // Starts with no formats and stays 0 if every toggle is off.
        int mask = 0;
        for (FormatOption opt : FORMAT_OPTIONS) {
            if (opt.isEnabled(prefs)) {
                // OR merges the flags; on a fresh install the result is QR_CODE | EAN_13 | EAN_8 |
                // CODE_128, the four rows of the thirteen whose default is true.
                mask |= opt.mlkitFormat;
            }
        }
        return mask;
    }

    /** Maps the bitmask value back to the format name shown in the UI/database. */
    public static String getBarcodeFormatString(int barcodeFormat) {
        // Matches a single format value only, so a mask that combines several formats falls to the
        // default. The names equal ZXing's enum constants except PDF417, which toZxingFormat
        // translates.
        switch(barcodeFormat) {
            case Barcode.FORMAT_EAN_13      : return "EAN_13";
            case Barcode.FORMAT_AZTEC       : return "AZTEC";
            case Barcode.FORMAT_CODE_128    : return "CODE_128";
            case Barcode.FORMAT_CODE_39     : return "CODE_39";
            case Barcode.FORMAT_CODE_93     : return "CODE_93";
            case Barcode.FORMAT_CODABAR     : return "CODABAR";
            case Barcode.FORMAT_DATA_MATRIX : return "DATA_MATRIX";
            case Barcode.FORMAT_EAN_8       : return "EAN_8";
            case Barcode.FORMAT_ITF         : return "ITF";
            case Barcode.FORMAT_QR_CODE     : return "QR_CODE";
            case Barcode.FORMAT_UPC_A       : return "UPC_A";
            case Barcode.FORMAT_UPC_E       : return "UPC_E";
            case Barcode.FORMAT_PDF417      : return "PDF417";
            // Same label that DatabaseHelper.getBarcodeStatistics gives blank formats, so both
            // land in one group.
            default                         : return "UNKNOWN_FORMAT";
        }
    }
}
