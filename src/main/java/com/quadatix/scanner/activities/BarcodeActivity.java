/*
 * Shows the stored details of one scanned code and offers actions on it. The code is chosen by the
 * integer extra "id", or is the latest database entry when that extra is absent (-1). onCreate
 * loads the record and renders it through displayScannedBarcode. It runs the post-scan action
 * saved in the "ScannerPrefs" preferences only when launched with "from_scan_activity" set. Every
 * action reads the scannedBarcode field, so a missing record closes the screen before any listener
 * is attached.
 */
package com.quadatix.scanner.activities;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Log;
import android.util.Patterns;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.quadatix.scanner.R;
import com.quadatix.scanner.db.DatabaseHelper;
import com.quadatix.scanner.db.ScannedBarcode;
import com.quadatix.scanner.utils.BarcodeGenerator;
import com.quadatix.scanner.utils.EANCountryLookup;
import com.quadatix.scanner.utils.EdgeToEdgeHelper;
import com.quadatix.scanner.utils.IntentUtils;
import com.google.zxing.BarcodeFormat;

import java.io.File;

/**
 * Displays details for one scanned code (intent extra "id", else the latest).
 */
public class BarcodeActivity extends AppCompatActivity {

    private static final String TAG = "BarcodeActivity";

    /**
     * Loaded once in onCreate; because a null result finishes the activity before listeners are
     * set, every handler below runs with a loaded record.
     */
    private ScannedBarcode scannedBarcode;
    private DatabaseHelper databaseHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EdgeToEdgeHelper.enable(this, true, true);

        setContentView(R.layout.activity_barcode);

        databaseHelper = DatabaseHelper.getInstance(this);

        // -1 means no id was passed, so an explicit id of -1 also falls back to the latest entry.
        int barcodeId = getIntent().getIntExtra("id", -1);
        scannedBarcode = barcodeId != -1
                ? databaseHelper.getScannedBarcodeById(barcodeId)
                : databaseHelper.getLatestScannedBarcode();

        // The early return keeps the view setup from dereferencing the null record while the
        // activity finishes.
        if (scannedBarcode == null) {
            Toast.makeText(this, R.string.barcode_not_found, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        displayScannedBarcode();

        // The saved action fires only for a fresh scan; a row tap in the history list passes just
        // "id", so that entry is shown without side effects.
        boolean fromScanScreen = getIntent().getBooleanExtra("from_scan_activity", false);
        if (fromScanScreen) {
            executeSavedOption();
        }

        findViewById(R.id.image_view_delete).setOnClickListener(v -> deleteEntry());
        findViewById(R.id.button_copy).setOnClickListener(v -> copyToClipboard());
        findViewById(R.id.button_web_search).setOnClickListener(v -> webSearch());
        findViewById(R.id.button_scan_another).setOnClickListener(v -> scanAnother());
        findViewById(R.id.button_menu).setOnClickListener(v -> goToMenu());
        findViewById(R.id.button_recreate_barcode).setOnClickListener(v -> recreateBarcode());
    }

    /**
     * Dispatches on "action_after_scan", whose default "showBarcode" does nothing beyond the
     * display already done. "openHistory" also finishes this screen, so Back from history skips
     * it. An unknown stored value only shows a toast, and the sub-option is used only by
     * "webSearch".
     */
    private void executeSavedOption() {
        SharedPreferences prefs = getSharedPreferences("ScannerPrefs", MODE_PRIVATE);
        String option = prefs.getString("action_after_scan", "showBarcode");
        String subOption = prefs.getString("action_after_scan_open_web_for", "websites");

        switch (option) {
            case "openHistory":
                startActivity(new Intent(this, HistoryActivity.class));
                finish();
                break;
            case "copyToClipboard":
                copyToClipboard();
                break;
            case "recreateBarcode":
                recreateBarcode();
                break;
            case "webSearch":
                handleWebSearchBasedOnSecondLevelOption(subOption);
                break;
            case "showBarcode":
                break;
            default:
                Toast.makeText(this, "No valid option selected", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Decides whether the automatic search fires. "always" searches unconditionally, "websites"
     * (the default) only when the value is a URL, and "products" only for EAN_8 or EAN_13 codes,
     * compared by enum name. Values that don't qualify do nothing, with no message.
     */
    private void handleWebSearchBasedOnSecondLevelOption(String subOption) {
        String format = scannedBarcode.getBarcodeFormat();
        String value = scannedBarcode.getValue();

        switch (subOption) {
            case "always":
                webSearch();
                break;
            case "websites":
                if (isValidUrl(value)) {
                    webSearch();
                }
                break;
            case "products":
                if (format.equals(BarcodeFormat.EAN_8.name())
                        || format.equals(BarcodeFormat.EAN_13.name())) {
                    webSearch();
                }
                break;
            default:
                Toast.makeText(this, "No valid option for web search", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * The null check matters because Pattern.matcher throws on null. matches() requires the whole
     * string to be a URL, so text surrounding a URL fails.
     */
    private boolean isValidUrl(String text) {
        return text != null && Patterns.WEB_URL.matcher(text).matches();
    }

    /**
     * Regenerates a 600×300 image from the stored value and format name, writes it to the cache
     * and opens it full screen via "image_path". A null path opens nothing. Any exception from
     * converting, encoding or saving is logged and shown as a toast.
     */
    private void recreateBarcode() {
        try {
            BarcodeFormat format = BarcodeGenerator.toZxingFormat(scannedBarcode.getBarcodeFormat());
            Bitmap bitmap = BarcodeGenerator.generateBarcode(scannedBarcode.getValue(), format, 600, 300);
            String imagePath = BarcodeGenerator.saveToCache(this, bitmap);
            if (imagePath != null) {
                Intent intent = new Intent(this, FullScreenImageActivity.class);
                intent.putExtra("image_path", imagePath);
                startActivity(intent);
            }
        } catch (Exception e) {
            Log.e(TAG, "Cannot recreate barcode", e);
            Toast.makeText(this, R.string.barcode_recreate_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void displayScannedBarcode() {
        TextView value = findViewById(R.id.text_view_value);
        TextView format = findViewById(R.id.text_view_format);
        TextView timestamp = findViewById(R.id.text_view_timestamp);
        TextView location = findViewById(R.id.text_view_location);
        ImageView imageView = findViewById(R.id.image_view_scanned);

        String valueText = scannedBarcode.getValue();
        value.setText(valueText);

        String formatText = scannedBarcode.getBarcodeFormat();
        // Underscores become spaces for display only, e.g. "EAN_13" shows "EAN 13"; formatText
        // keeps the raw name for the comparison below.
        format.setText(formatText.replace("_", " "));

        // The first three digits are the lookup key, e.g. value "4006381333931" looks up "400".
        // Values of three characters or fewer leave the country view untouched.
        if (formatText.equals(BarcodeFormat.EAN_13.name()) && valueText.length() > 3) {
            String countryOfOrigin = EANCountryLookup.getInstance(getApplicationContext())
                    .getCountryByCode(valueText.substring(0, 3));
            ((TextView) findViewById(R.id.text_view_country)).setText(countryOfOrigin);
        }

        // Runs after setText so URLs already in the text become tappable.
        Linkify.addLinks(value, Linkify.WEB_URLS);
        timestamp.setText(scannedBarcode.getTimestamp());
        location.setText(scannedBarcode.getPlainLocation());

        String imagePath = scannedBarcode.getImagePath();
        // An empty path or a file that no longer exists shows the placeholder and attaches no
        // click handler.
        if (!imagePath.isEmpty() && new File(imagePath).exists()) {
            imageView.setImageURI(Uri.parse(imagePath));
            imageView.setOnClickListener(v -> {
                Intent intent = new Intent(BarcodeActivity.this, FullScreenImageActivity.class);
                intent.putExtra("image_path", scannedBarcode.getImagePath());
                startActivity(intent);
            });
        } else {
            imageView.setImageResource(R.drawable.ic_no_image);
        }
    }

    private void copyToClipboard() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Scanned Value", scannedBarcode.getValue());
        clipboard.setPrimaryClip(clip);
        Toast.makeText(this, "Copied to clipboard", Toast.LENGTH_SHORT).show();
    }

    private void webSearch() {
        String value = scannedBarcode.getValue();
        Intent intent = new Intent("android.intent.action.WEB_SEARCH");
        intent.putExtra("query", value);
        IntentUtils.startExternal(this, intent);
    }

    /**
     * Deletes only after confirmation: the database row first, then the image file, then the
     * screen closes because its record is gone. Cancel does nothing.
     */
    private void deleteEntry() {
        new AlertDialog.Builder(this)
                .setTitle("Delete Confirmation")
                .setMessage("Are you sure you want to delete this item?")
                .setPositiveButton("Delete", (dialog, which) -> {
                    databaseHelper.deleteScannedBarcode(scannedBarcode.getId());
                    deleteImageFile(scannedBarcode.getImagePath());
                    Toast.makeText(this, "Deleted", Toast.LENGTH_SHORT).show();
                    finish();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * An empty path means no image was stored; a failed file delete is only logged and leaves the
     * already deleted row as is.
     */
    private void deleteImageFile(String imagePath) {
        if (!imagePath.isEmpty()) {
            File imageFile = new File(imagePath);
            if (imageFile.exists()) {
                boolean deleted = imageFile.delete();
                if (!deleted) {
                    Log.w(TAG, "Could not delete " + imagePath);
                }
            }
        }
    }

    /**
     * Starts the scanner without finishing this screen, so Back returns here; goToMenu behaves the
     * same way.
     */
    private void scanAnother() {
        startActivity(new Intent(this, ScanActivity.class));
    }

    private void goToMenu() {
        startActivity(new Intent(this, MenuActivity.class));
    }
}
