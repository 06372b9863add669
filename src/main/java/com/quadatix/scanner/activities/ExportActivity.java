/*
 * Lets the user pick how many recent scans to export, in which order and in which format
 * (plain-text table, CSV, HTML or PDF), then shares the result or saves it to Downloads. A button
 * click reads the options, loads rows from DatabaseHelper and hands them to performShare or
 * performSave. Both run generateFile on a single background executor while a progress dialog is
 * driven through mainHandler posts. generateFile writes into the cache "exports" folder. Saving
 * then copies that file through MediaStore on Android 10 and up, or into the public Downloads
 * folder after a storage permission check on older versions.
 */
package com.quadatix.scanner.activities;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Html;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.quadatix.scanner.R;
import com.quadatix.scanner.db.DatabaseHelper;
import com.quadatix.scanner.db.ScannedBarcode;
import com.quadatix.scanner.utils.EdgeToEdgeHelper;
import com.quadatix.scanner.utils.IntentUtils;
import com.google.android.material.slider.Slider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Worker lambdas reach the UI fields through mainHandler posts; the options they need are read on
 * the main thread before the work is queued.
 */
public class ExportActivity extends AppCompatActivity {

    private DatabaseHelper databaseHelper;
    /**
     * Replaced on every Share or Save click with a freshly loaded list, which is then passed on to
     * the export methods.
     */
    private ArrayList<ScannedBarcode> barcodes;

    // UI Elements
    private Slider countSlider;
    private TextView itemCountText;
    private RadioGroup formatGroup;
    private CheckBox includeImagesCheck;
    private CheckBox includeStatsCheck;
    /**
     * The dialog and its two child views are rebuilt by showProgressDialog for each export and
     * stay null until the first one.
     */
    private AlertDialog progressDialog;
    private ProgressBar progressBar;
    private TextView progressMessage;

    // Handling
    private ExecutorService exportExecutor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper, so runnables posted from the export thread run in the order they
     * were posted, on the UI thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdgeHelper.enable(this, true, true);
        setContentView(R.layout.activity_export);

        databaseHelper = DatabaseHelper.getInstance(this);
        // The stored count decides whether the screen opens at all and sets the slider's upper
        // bound.
        int totalItems = (int) databaseHelper.getScannedBarcodeCount();

        // With no history the activity closes before any view is looked up; the return is needed
        // because finish() does not stop the rest of onCreate.
        if (totalItems == 0) {
            Toast.makeText(this, getString(R.string.export_history_empty), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Init UI
        itemCountText = findViewById(R.id.text_item_count);
        countSlider = findViewById(R.id.export_count_slider);

        // Handle Slider Min/Max (min must be >= 1)
        if (totalItems > 1) {
            // The upper bound becomes the number of stored scans, so with 37 scans the slider can
            // reach 37.
            countSlider.setValueTo(totalItems);
            countSlider.setEnabled(true);
        } else {
            countSlider.setValueTo(2); // Arbitrary safe value > 1
            // With exactly one scan the slider is disabled and pinned at 1, and the export always
            // takes that single item.
            countSlider.setEnabled(false);
            countSlider.setValue(1);
        }

        // Get default export count from settings, capped at total items
        SharedPreferences prefs = getSharedPreferences("ScannerPrefs", MODE_PRIVATE);
        // Falls back to 10 when the setting was never stored.
        int defaultCount = prefs.getInt("default_export_count", 10);
        // Clamps to what exists: a default of 10 with 4 scans gives 4, and with 50 scans it gives
        // 10.
        int initialValue = Math.min(defaultCount, totalItems);
        // Guards against a stored default of zero or a negative number, which the slider could not
        // show.
        if (initialValue < 1) {
            initialValue = 1;
        }

        countSlider.setValue(initialValue);
        updateItemCountText(initialValue);

        // Keeps the label in step with the slider; the cast drops any fraction of the float value.
        countSlider.addOnChangeListener((slider, value, fromUser) -> {
            updateItemCountText((int) value);
        });

        formatGroup = findViewById(R.id.radioGroup_format);
        includeImagesCheck = findViewById(R.id.checkbox_include_images);
        includeStatsCheck = findViewById(R.id.checkbox_include_stats);
        CheckBox sortNewestCheck = findViewById(R.id.checkbox_sort_newest);
        Button shareButton = findViewById(R.id.button_share);
        Button saveButton = findViewById(R.id.button_save);

        // One listener serves both buttons and reads every option at click time, so changes made
        // after opening the screen take effect.
        View.OnClickListener actionListener = v -> {
            int formatId = formatGroup.getCheckedRadioButtonId();
            boolean includeImages = includeImagesCheck.isChecked();
            boolean includeStats = includeStatsCheck.isChecked();
            boolean sortNewest = sortNewestCheck.isChecked();
            int count = (int) countSlider.getValue();

            // Fetch items based on slider count
            barcodes = databaseHelper.getRecentScannedBarcodes(count);

            // Reversal happens in place on the fetched list, so the same rows are exported, only
            // in the opposite order.
            if (!sortNewest) {
                // If user wants oldest first, reverse it.
                Collections.reverse(barcodes);
            }

            // The two calls pass the image and stats flags in different positions, matching each
            // target method's parameter order.
            if (v.getId() == R.id.button_share) {
                performShare(barcodes, formatId, includeImages, includeStats);
            } else if (v.getId() == R.id.button_save) {
                performSave(barcodes, formatId, includeStats, includeImages);
            }
        };

        shareButton.setOnClickListener(actionListener);
        saveButton.setOnClickListener(actionListener);
    }

    /**
     * Fills the count into the export_item_count string resource.
     */
    private void updateItemCountText(int count) {
        itemCountText.setText(getString(R.string.export_item_count, count));
    }

    /**
     * Each generator calls this once per row with a 1-based index and the row total; exports pass
     * updateProgress, while the extra HTML body built for sharing passes null to skip reporting.
     */
    private interface ProgressCallback {
        void onProgress(int current, int total);
    }

    /**
     * Helper to generate the export file based on selected format.
     */
    private File generateFile(ArrayList<ScannedBarcode> items, int formatId, boolean includeStats,
            boolean includeImages, ProgressCallback callback) {
        // Maps the checked radio id to a generator; the three text formats are built in memory and
        // written by saveToFile, while PDF writes its own file. Returns null when no known id
        // matches, for example when no button is checked and the id is -1, or when writing fails.
        if (formatId == R.id.radio_text) {
            return saveToFile(generateTextExport(items, includeStats, callback), "scanner_export.txt");
        } else if (formatId == R.id.radio_csv) {
            return saveToFile(generateCsvExport(items, includeStats, callback), "scanner_export.csv");
        } else if (formatId == R.id.radio_html) {
            return saveToFile(generateHtmlExport(items, includeStats, callback), "scanner_export.html");
        } else if (formatId == R.id.radio_pdf) {
            // The image flag reaches only the PDF generator; the text formats ignore it.
            return generatePdfExport(items, "scanner_export.pdf", includeStats, includeImages, callback);
        }
        return null;
    }

    /**
     * Helper to generate files and share them via FileProvider.
     */
    private void performShare(ArrayList<ScannedBarcode> items, int formatId, boolean shareImages,
            boolean includeStats) {
        // An empty list returns before any dialog is shown, so nothing is left to dismiss.
        if (items.isEmpty())
            return;

        // The dialog is created by a post queued before the worker starts, so it exists on the
        // main thread before any progress update posted from the worker runs.
        showProgressDialog(items.size());

        exportExecutor.execute(() -> {
            try {
                // 1. Generate main export file (CSV/PDF/etc)
                File exportFile = generateFile(items, formatId, includeStats, shareImages, this::updateProgress);

                // Collects the export file first and then any attached images, in list order.
                ArrayList<Uri> uris = new ArrayList<>();

                if (exportFile != null) {
                    // Turns the private cache file into a content URI under the package's
                    // ".fileprovider" authority; receiving apps read it through the read grant
                    // added to the intent.
                    Uri exportUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", exportFile);
                    uris.add(exportUri);
                }

                // 2. If including images, attach image files within the size limit (not for PDF)
                if (shareImages && formatId != R.id.radio_pdf) {

                    // The image size budget comes from settings, with SettingsActivity's default
                    // as fallback.
                    SharedPreferences prefs = getSharedPreferences("ScannerPrefs", MODE_PRIVATE);
                    int maxMb = prefs.getInt("max_export_images_mb", SettingsActivity.DEFAULT_MAX_EXPORT_IMAGES_MB);
                    // The long literals keep the multiplication in long arithmetic: 5 MB gives 5 ×
                    // 1024 × 1024 = 5,242,880 bytes, and large settings cannot wrap around as int
                    // would.
                    long maxBytes = maxMb * 1024L * 1024L;
                    long currentSize = 0;
                    int skippedCount = 0;

                    int totalItems = items.size();
                    int itemIndex = 0;
                    for (ScannedBarcode item : items) {
                        itemIndex++;
                        final int p = itemIndex;
                        // Only the message text changes in this phase; the bar keeps the value it
                        // reached while the file was generated.
                        mainHandler.post(() -> {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressMessage.setText("Preparing attachment " + p + "/" + totalItems + "...");
                            }
                        });

                        // Items with no path, an empty path or a missing file are neither attached
                        // nor counted as skipped.
                        if (item.getImagePath() != null && !item.getImagePath().isEmpty()) {
                            File imgFile = new File(item.getImagePath());
                            if (imgFile.exists()) {
                                long fileLength = imgFile.length();
                                // First fit in list order: with a 5 MB limit and images of 3, 3
                                // and 1 MB, the first is attached (3), the second would reach 6
                                // and is skipped, and the third brings the total to 4 and is
                                // attached, so one image is skipped.
                                if (currentSize + fileLength <= maxBytes) {
                                    Uri imgUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider",
                                            imgFile);
                                    uris.add(imgUri);
                                    currentSize += fileLength;
                                } else {
                                    skippedCount++;
                                }
                            }
                        }
                    }

                    // A single toast reports the skipped total after the loop instead of one per
                    // image.
                    if (skippedCount > 0) {
                        final int finalSkipped = skippedCount;
                        mainHandler.post(() -> {
                            Toast.makeText(this,
                                    getString(R.string.export_images_skipped, finalSkipped),
                                    Toast.LENGTH_LONG).show();
                        });
                    }
                }

                // 3. Create Intent
                Intent shareIntent;
                // Several URIs go out as a list extra with a wildcard type, because the export
                // file and the images differ in MIME type.
                if (uris.size() > 1) {
                    shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                    shareIntent.setType("*/*"); // Mixed types
                } else if (uris.size() == 1) {
                    shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                    // The final image fallback is reached only when generateFile returned null for
                    // an unknown format id and exactly one image was attached.
                    if (formatId == R.id.radio_text)
                        shareIntent.setType("text/plain");
                    else if (formatId == R.id.radio_csv)
                        shareIntent.setType("text/csv");
                    else if (formatId == R.id.radio_html)
                        shareIntent.setType("text/html");
                    else if (formatId == R.id.radio_pdf)
                        shareIntent.setType("application/pdf");
                    else
                        shareIntent.setType("image/*");
                } else {
                    // No file generated, share as text
                    shareIntent = new Intent(Intent.ACTION_SEND);
                    // Sends no stream at all; for HTML the step below can still add the report as
                    // body text.
                    shareIntent.setType("text/plain");
                }

                // 4. Add HTML content if selected
                if (formatId == R.id.radio_html) {
                    // The HTML is built a second time in memory for the intent body, without a
                    // progress callback, so the dialog is not reset.
                    String html = generateHtmlExport(items, includeStats, null);
                    if (html != null && !html.isEmpty()) {
                        // Apps that accept rich text get the markup, and the spanned text from
                        // Html.fromHtml with flags 0 goes into the plain-text extra.
                        shareIntent.putExtra(Intent.EXTRA_HTML_TEXT, html);
                        // Fallback for simple text apps
                        shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(html, 0));
                    }
                }

                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.export_subject));
                // Without this grant the receiving app could not open the content URIs collected
                // above.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                final Intent finalShareIntent = shareIntent;
                // hideProgressDialog posts again, so the dismissal runs just after this runnable,
                // once the chooser has been started.
                mainHandler.post(() -> {
                    hideProgressDialog();
                    startActivity(Intent.createChooser(finalShareIntent, getString(R.string.export_share_chooser_title)));
                });

            } catch (Exception e) {
                // Any failure in the worker, including FileProvider errors, ends as a toast with
                // the exception message and a dismissed dialog.
                e.printStackTrace();
                mainHandler.post(() -> {
                    hideProgressDialog();
                    Toast.makeText(this, "Export failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }); // Can't show toast from thread directly
            }
        });
    }

    /**
     * Helper to save generated file to Downloads.
     */
    private void performSave(ArrayList<ScannedBarcode> items, int formatId, boolean includeStats,
            boolean exportImages) {
        if (items.isEmpty())
            return;

        showProgressDialog(items.size());

        exportExecutor.execute(() -> {
            try {
                // The stats and image flags are in generateFile's own order here, matching this
                // method's parameters.
                File exportFile = generateFile(items, formatId, includeStats, exportImages, this::updateProgress);

                // A null result or a file that was not written produces the save error toast in
                // the else branch.
                if (exportFile != null && exportFile.exists()) {
                    // Android 10 and above copy through MediaStore and need no storage permission
                    // check.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // Android 10+
                        saveToDownloadsApi29(exportFile, formatId);
                    } else {
                        // Android 9 and below
                        if (ContextCompat.checkSelfPermission(this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            // The file and format are kept in fields so onRequestPermissionsResult
                            // can finish the save once the user answers the prompt.
                            pendingExportFile = exportFile;
                            pendingFormatId = formatId;
                            mainHandler.post(() -> {
                                hideProgressDialog();
                                ActivityCompat.requestPermissions(this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        STORAGE_PERMISSION_CODE);
                            });
                            // Returning here skips the hide call below; the dialog was already
                            // hidden in the post that shows the prompt.
                            return;
                        }
                        // With permission already granted, the copy runs right away on the export
                        // thread.
                        saveToDownloadsLegacy(exportFile, formatId);
                    }
                    // Reached after either copy method, each of which posts its own success or
                    // error toast.
                    mainHandler.post(this::hideProgressDialog);
                } else {
                    mainHandler.post(() -> {
                        hideProgressDialog();
                        Toast.makeText(this, getString(R.string.export_save_error), Toast.LENGTH_SHORT).show();
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
                mainHandler.post(() -> {
                    hideProgressDialog();
                    Toast.makeText(this, "Save failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    /**
     * Holds the generated cache file between the permission request and its result.
     */
    private File pendingExportFile;
    private int pendingFormatId;
    /**
     * Identifies the storage request when the result arrives.
     */
    private static final int STORAGE_PERMISSION_CODE = 101;

    /**
     * Resumes a save that was waiting on storage permission, using the file and format stored
     * before the request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == STORAGE_PERMISSION_CODE) {
            // An empty result array, as when the request is interrupted, counts as a refusal.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (pendingExportFile != null) {
                    saveToDownloadsLegacy(pendingExportFile, pendingFormatId);
                }
            } else {
                Toast.makeText(this, "Permission required to save file", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // An export still running finishes; the thread then ends with the screen.
        exportExecutor.shutdown();
    }

    /**
     * Creates a Downloads entry named like the cache file, copies the bytes into it, then toasts
     * and opens the saved entry. Any exception along the way ends as the save error toast.
     */
    private void saveToDownloadsApi29(File sourceFile, int formatId) {
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, sourceFile.getName());

            // text/plain covers the text format and any id that matches none of the other three.
            String mimeType = "text/plain";
            if (formatId == R.id.radio_csv)
                mimeType = "text/csv";
            else if (formatId == R.id.radio_html)
                mimeType = "text/html";
            else if (formatId == R.id.radio_pdf)
                mimeType = "application/pdf";

            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);

            // Repeats the caller's version check; the else branch only shows a message that the
            // feature needs SDK 29 or above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // insert returns null when the entry cannot be created, which leads to the error
                // toast below.
                Uri uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    try (OutputStream out = getContentResolver().openOutputStream(uri);
                            FileInputStream in = new FileInputStream(sourceFile)) {
                        // Copies in 1 KB chunks until read reports end of stream with -1.
                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = in.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
                    }
                    // A final copy of the MIME type that the posted lambda can capture.
                    final String m = mimeType; // Effectively final for lambda
                    mainHandler.post(() -> {
                        Toast.makeText(this, getString(R.string.export_saved_toast), Toast.LENGTH_SHORT).show();
                        // The new MediaStore entry is opened directly by its content URI.
                        openFile(uri, m);
                    });
                } else {
                    mainHandler.post(
                            () -> Toast.makeText(this, getString(R.string.export_save_error), Toast.LENGTH_SHORT)
                                    .show());
                }
            } else {
                mainHandler.post(() -> Toast.makeText(this, getString(R.string.only_available_for_sdk_29_and_up),
                        Toast.LENGTH_SHORT).show());
            }
        } catch (Exception e) {
            e.printStackTrace();
            mainHandler.post(() -> Toast.makeText(this, getString(R.string.export_save_error), Toast.LENGTH_SHORT)
                    .show());
        }
    }

    /**
     * Copies the cache file into the public Downloads folder, overwriting any file of the same
     * name, then has the media scanner index it and opens the copy through FileProvider.
     */
    private void saveToDownloadsLegacy(File sourceFile, int formatId) {
        try {
            File downloadsDir = Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // The result of mkdirs is not checked; if the folder still does not exist, the copy
            // throws and the catch shows the save error toast.
            if (!downloadsDir.exists()) {
                downloadsDir.mkdirs();
            }

            File destFile = new File(downloadsDir, sourceFile.getName());

            // Copy file
            try (FileInputStream in = new FileInputStream(sourceFile);
                    FileOutputStream out = new FileOutputStream(destFile)) {
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }

            // The success toast is posted before scanning, so it appears even if the scan callback
            // never comes.
            if (destFile.exists()) {
                mainHandler
                        .post(() -> Toast.makeText(this, getString(R.string.export_saved_toast), Toast.LENGTH_SHORT)
                                .show());

                String mimeType = "text/plain";
                if (formatId == R.id.radio_csv)
                    mimeType = "text/csv";
                else if (formatId == R.id.radio_html)
                    mimeType = "text/html";
                else if (formatId == R.id.radio_pdf)
                    mimeType = "application/pdf";

                final String m = mimeType;
                // The URI the scanner reports is not used; the viewer gets a FileProvider URI for
                // the Downloads copy instead.
                MediaScannerConnection.scanFile(this, new String[] { destFile.getAbsolutePath() }, null,
                        (path, uri) -> {
                            // Open the saved copy through FileProvider
                            Uri providerUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider",
                                    destFile);
                            // Post back to main thread to launch intent
                            mainHandler.post(() -> openFile(providerUri, m));
                        });
            } else {
                mainHandler
                        .post(() -> Toast.makeText(this, getString(R.string.export_save_error), Toast.LENGTH_SHORT)
                                .show());
            }
        } catch (Exception e) {
            e.printStackTrace();
            mainHandler.post(
                    () -> Toast.makeText(this, getString(R.string.export_save_error), Toast.LENGTH_SHORT).show());
        }
    }

    /**
     * Asks another app to display the saved file, granting it read access to the URI.
     */
    private void openFile(Uri uri, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        IntentUtils.startExternal(this, intent);
    }

    /**
     * Generates export content in plain text format with a table.
     */
    private String generateTextExport(ArrayList<ScannedBarcode> items, boolean includeStats,
            ProgressCallback callback) {
        // Builds a title, a rule, a padded header row and one fixed-width row per item, then the
        // optional statistics block.
        StringBuilder sb = new StringBuilder();
        sb.append(getString(R.string.export_report_title)).append("\n");
        sb.append("==============================\n\n");

        // Table Header
        String h1 = getString(R.string.export_col_timestamp);
        String h2 = getString(R.string.export_col_value);
        String h3 = getString(R.string.export_col_format);
        String h4 = getString(R.string.export_col_location);

        // Widths: Time(20), Value(20), Format(12), Location(20)
        int w1 = 20, w2 = 20, w3 = 12, w4 = 20;

        // The pattern expands to "| %-20s | %-20s | %-12s | %-20s |", which left-aligns and pads
        // each cell; header labels are not truncated, so a longer label widens its cell.
        sb.append(String.format("| %-" + w1 + "s | %-" + w2 + "s | %-" + w3 + "s | %-" + w4 + "s |\n", h1, h2, h3,
                h4));
        // A fixed string; if a width changes, this separator has to be edited to match.
        sb.append("|----------------------|----------------------|--------------|----------------------|\n");

        int total = items.size();
        int i = 0;
        for (ScannedBarcode item : items) {
            i++;
            if (callback != null)
                callback.onProgress(i, total);

            // truncate maps null to "N/A" and cuts long values: a 25-character value in the
            // 20-wide column becomes its first 17 characters plus "...".
            String ts = truncate(item.getTimestamp(), w1);
            String val = truncate(item.getValue(), w2);
            String fmt = truncate(item.getBarcodeFormat(), w3);
            String loc = truncate(item.getPlainLocation(), w4);

            sb.append(String.format("| %-" + w1 + "s | %-" + w2 + "s | %-" + w3 + "s | %-" + w4 + "s |\n",
                    ts, val, fmt, loc));
        }

        // Statistics go after the table, separated by two blank lines and a heading.
        if (includeStats) {
            sb.append("\n\n").append(getString(R.string.export_section_stats)).append("\n");
            sb.append("----------\n");
            sb.append(getStatsText());
        }
        return sb.toString();
    }

    /**
     * Generates export content in CSV format using RFC 4180 rules.
     */
    private String generateCsvExport(ArrayList<ScannedBarcode> items, boolean includeStats, ProgressCallback callback) {
        // The header row is not quoted, but every data field is wrapped in double quotes.
        StringBuilder sb = new StringBuilder();
        // Use standard headers in CSV
        sb.append(getString(R.string.export_col_timestamp)).append(",")
                .append(getString(R.string.export_col_value)).append(",")
                .append(getString(R.string.export_col_format)).append(",")
                .append(getString(R.string.export_col_location)).append("\n");

        int total = items.size();
        int i = 0;
        // Quoting every field keeps commas and line breaks inside values within one cell;
        // csvEscape doubles embedded quotes, so ab"c is written as "ab""c".
        for (ScannedBarcode item : items) {
            i++;
            if (callback != null)
                callback.onProgress(i, total);

            // Escape double quotes by doubling them, as per RFC 4180
            sb.append(String.format("\"%s\",\"%s\",\"%s\",\"%s\"\n",
                    csvEscape(item.getTimestamp()),
                    csvEscape(item.getValue()),
                    csvEscape(item.getBarcodeFormat()),
                    csvEscape(item.getPlainLocation())));
        }

        // The statistics follow as a second comma-separated block with its own header, after a
        // blank line and the section title.
        if (includeStats) {
            sb.append("\n").append(getString(R.string.export_section_stats)).append("\n");
            sb.append(getString(R.string.export_stats_col_format)).append(",")
                    .append(getString(R.string.export_stats_col_scans)).append(",")
                    .append(getString(R.string.export_stats_col_unique)).append("\n");
            sb.append(getStatsCsv());
        }
        return sb.toString();
    }

    /**
     * Generates export content in HTML format.
     */
    private String generateHtmlExport(ArrayList<ScannedBarcode> items, boolean includeStats, ProgressCallback callback) {
        // Builds one HTML page with a bordered table of the items and an optional second table of
        // statistics.
        StringBuilder sb = new StringBuilder();
        sb.append("<html><head><meta charset=\"utf-8\"></head><body>");
        sb.append("<h1>").append(getString(R.string.export_report_html_title)).append("</h1>");
        sb.append("<table border='1' cellspacing='0' cellpadding='5'>");
        sb.append("<tr><th>").append(getString(R.string.export_col_timestamp)).append("</th>")
                .append("<th>").append(getString(R.string.export_col_value)).append("</th>")
                .append("<th>").append(getString(R.string.export_col_format)).append("</th>")
                .append("<th>").append(getString(R.string.export_col_location)).append("</th></tr>");

        int total = items.size();
        int i = 0;
        for (ScannedBarcode item : items) {
            i++;
            if (callback != null)
                callback.onProgress(i, total);

            // Each cell is HTML-encoded, so a value of <a&b> appears as &lt;a&amp;b&gt; and cannot
            // break the markup.
            sb.append(String.format("<tr>"
                    + "<td>%s</td>"
                    + "<td>%s</td>"
                    + "<td>%s</td>"
                    + "<td>%s</td>"
                    + "</tr>",
                    TextUtils.htmlEncode(item.getTimestamp()),
                    TextUtils.htmlEncode(item.getValue()),
                    TextUtils.htmlEncode(item.getBarcodeFormat()),
                    TextUtils.htmlEncode(item.getPlainLocation())));
        }
        sb.append("</table>");

        // The statistics table is added only when requested, before the closing body tag.
        if (includeStats) {
            sb.append("<h2>").append(getString(R.string.export_section_stats)).append("</h2>");
            sb.append("<table border='1' cellspacing='0' cellpadding='5'>");
            sb.append("<tr><th>").append(getString(R.string.export_stats_col_format)).append("</th>")
                    .append("<th>").append(getString(R.string.export_stats_col_scans)).append("</th>")
                    .append("<th>").append(getString(R.string.export_stats_col_unique)).append("</th></tr>");
            sb.append(getStatsHtml());
            sb.append("</table>");
        }

        sb.append("</body></html>");
        return sb.toString();
    }

    /**
     * Statistics come from getBarcodeStatistics, which takes no arguments, so they are not limited
     * to the exported rows. Each line pads the format name to 15 characters, so "ABC" with 12
     * scans and 7 unique values gives "ABC" plus 12 spaces, then " : 12 scans (7 unique)".
     */
    private String getStatsText() {
        StringBuilder stats = new StringBuilder();
        for (DatabaseHelper.FormatStats s : databaseHelper.getBarcodeStatistics()) {
            stats.append(String.format("%-15s : %d scans (%d unique)\n", s.format, s.scanCount, s.uniqueValues));
        }
        return stats.toString();
    }

    /**
     * One CSV line per format: quoted name, scan count, unique count.
     */
    private String getStatsCsv() {
        StringBuilder stats = new StringBuilder();
        for (DatabaseHelper.FormatStats s : databaseHelper.getBarcodeStatistics()) {
            stats.append(String.format("\"%s\",%d,%d\n", s.format, s.scanCount, s.uniqueValues));
        }
        return stats.toString();
    }

    /**
     * One table row per format, with the name HTML-encoded and the counts written as plain
     * numbers.
     */
    private String getStatsHtml() {
        StringBuilder stats = new StringBuilder();
        for (DatabaseHelper.FormatStats s : databaseHelper.getBarcodeStatistics()) {
            stats.append(String.format("<tr><td>%s</td><td>%d</td><td>%d</td></tr>",
                    TextUtils.htmlEncode(s.format), s.scanCount, s.uniqueValues));
        }
        return stats.toString();
    }

    /**
     * Draws the table on 595 × 842 point pages, measuring each row before drawing it and starting
     * a new page with a fresh header when a row would cross the bottom margin. Column widths are 0
     * or 80 for the image, then 90, 150, 80 and 135; with images the table spans x 30 to 565.
     * Returns the file in cache/exports, or null if writing fails.
     */
    private File generatePdfExport(ArrayList<ScannedBarcode> items, String filename, boolean includeStats,
            boolean includeImages, ProgressCallback callback) {
        PdfDocument pdfDocument = new PdfDocument();
        TextPaint paint = new TextPaint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(10f);

        Paint titlePaint = new Paint();
        titlePaint.setTextSize(18f);
        titlePaint.setFakeBoldText(true);

        Paint headerPaint = new Paint();
        headerPaint.setTextSize(12f);
        headerPaint.setFakeBoldText(true);

        // Image column only takes space when images are included
        int imageColWidth = includeImages ? 80 : 0;

        // Page Setup (595 x 842, margin 30)
        int pageNum = 1;
        // Pages are started, filled and finished one at a time; the last page is finished after
        // the loop.
        PdfDocument.Page page = pdfDocument.startPage(new PdfDocument.PageInfo.Builder(595, 842, pageNum).create());
        Canvas canvas = page.getCanvas();

        // Title
        canvas.drawText(getString(R.string.export_report_title), 30f, 30f, titlePaint);

        // Initial Header; columns: Image, Date, Value, Format, Location
        drawTableHeader(canvas, 30, 70, headerPaint, imageColWidth, 90, 150, 80, 135);
        drawTableGrid(canvas, 30, 70, 20, imageColWidth, 90, 150, 80, 135);
        int y = 90;

        int total = items.size();
        int index = 0;
        for (ScannedBarcode item : items) {
            index++;
            if (callback != null)
                callback.onProgress(index, total);

            // Measure Content first to determine row height
            int imageH = 0;
            Bitmap bitmap = null;
            // Each image is decoded at full size and then scaled to the image column width minus 4
            // points.
            if (includeImages && item.getImagePath() != null) {
                try {
                    bitmap = BitmapFactory.decodeFile(item.getImagePath());
                    if (bitmap != null) {
                        // A 1000 × 500 image gives a scale of 76 / 1000 = 0.076, a drawn height of
                        // 38 and a row need of 42 with padding.
                        float scale = (float) (imageColWidth - 4) / bitmap.getWidth();
                        imageH = (int) (bitmap.getHeight() * scale) + 4; // 2px padding top and bottom
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    imageH = 0;
                }
            }

            String timestamp = item.getTimestamp();
            // The timestamp is split on spaces into a date line and a time line; with no space the
            // second line is empty, and with more than two parts only the first two are drawn.
            String[] dateParts = timestamp.split(" ");
            if (dateParts.length < 2) {
                dateParts = new String[] { timestamp, "" };
            }
            // Space for two text lines plus 10 points of padding.
            int dateH = (int) (paint.descent() - paint.ascent()) * 2 + 10;

            // Wrap widths are the column widths minus 4: 146 for the 150-point value column and
            // 131 for the 135-point location column.
            StaticLayout valLayout = wrapText(item.getValue(), paint, 146);
            int valH = valLayout.getHeight() + 10;

            StaticLayout locLayout = wrapText(item.getPlainLocation(), paint, 131);
            int locH = locLayout.getHeight() + 10;

            // Determine actual dynamic row height
            int dynamicRowHeight = Math.max(40, Math.max(imageH, Math.max(dateH, Math.max(valH, locH))));

            // Check if dynamic row fits
            if (y + dynamicRowHeight > 812) {
                pdfDocument.finishPage(page);
                pageNum++;
                page = pdfDocument.startPage(new PdfDocument.PageInfo.Builder(595, 842, pageNum).create());
                canvas = page.getCanvas();
                drawTableHeader(canvas, 30, 30, headerPaint, imageColWidth, 90, 150, 80, 135);
                drawTableGrid(canvas, 30, 30, 20, imageColWidth, 90, 150, 80, 135);
                y = 50;
            }

            // Image
            if (bitmap != null) {
                float scale = (float) (imageColWidth - 4) / bitmap.getWidth();
                int scaledW = (int) (bitmap.getWidth() * scale);
                int scaledH = (int) (bitmap.getHeight() * scale);
                int top = y + 2;
                // Drawn 2 points inside the left border at x 30, into a rectangle of the scaled
                // size.
                canvas.drawBitmap(bitmap, null, new Rect(32, top, scaledW + 32, scaledH + top), null);
            }

            // Date (Split)
            float lineH = paint.descent() - paint.ascent();
            // The date column starts at 30 plus the image width, so the text sits 5 points inside
            // it.
            float dateX = imageColWidth + 35;
            float firstLineY = y + lineH + 2f;
            canvas.drawText(dateParts[0], dateX, firstLineY, paint);
            if (dateParts.length > 1) {
                canvas.drawText(dateParts[1], dateX, y + lineH * 2f + 4f, paint);
            }

            float textTop = y + 5;
            canvas.save();
            // The value column starts at x 120 plus the image width; 122 leaves a 2-point inset.
            // The format text at 275 and the location at 352 follow the same sums of the preceding
            // widths.
            canvas.translate(imageColWidth + 122, textTop);
            valLayout.draw(canvas);
            canvas.restore();

            canvas.drawText(item.getBarcodeFormat(), imageColWidth + 275, firstLineY, paint);

            canvas.save();
            canvas.translate(imageColWidth + 352, textTop);
            locLayout.draw(canvas);
            canvas.restore();

            // Draw full grid for the row
            drawTableGrid(canvas, 30, y, dynamicRowHeight, imageColWidth, 90, 150, 80, 135);

            // The next row starts directly below this one, whose height was measured above.
            y += dynamicRowHeight;
        }

        // Stats (new page if needed, or just append)
        int statsY = 30;
        if (includeStats) {
            // If y has passed 692, less than 150 points remain on the page, so the statistics
            // start on a new page at 30; otherwise they continue below the table.
            if (y > 692) {
                pdfDocument.finishPage(page);
                pageNum++;
                page = pdfDocument.startPage(new PdfDocument.PageInfo.Builder(595, 842, pageNum).create());
                canvas = page.getCanvas();
            } else {
                statsY = y;
            }

            // The title is drawn 30 points below statsY, and the lines start 55 points below and
            // then step 15 points each, with no page break inside the list.
            canvas.drawText(getString(R.string.export_section_stats), 30f, statsY + 30, titlePaint);
            statsY += 55;
            Paint statsPaint = new Paint();
            statsPaint.setTextSize(12f);

            // Draw simple stats list
            String[] lines = getStatsText().split("\n");
            for (String line : lines) {
                canvas.drawText(line, 30f, statsY, statsPaint);
                statsY += 15;
            }
        }

        // Finishes the last page, whether it holds table rows or only statistics.
        pdfDocument.finishPage(page);

        // Save to cache/exports
        File exportDir = new File(getCacheDir(), "exports");
        if (!exportDir.exists()) {
            exportDir.mkdirs();
        }
        File file = new File(exportDir, filename);

        // The document is closed in finally whether or not the write succeeds.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            pdfDocument.writeTo(fos);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            pdfDocument.close();
        }

        return file;
    }

    /**
     * Builds a wrapping layout without extra font padding; its height is the line count times the
     * line height, which sets the row height for wrapped cells.
     */
    private static StaticLayout wrapText(String text, TextPaint paint, int width) {
        return StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
                .setIncludePad(false)
                .build();
    }

    /**
     * Labels are drawn 5 points in and with a baseline 15 points down. A zero-width column neither
     * draws a label nor advances x, so with images off the date label starts at startX.
     */
    private void drawTableHeader(Canvas canvas, int startX, int startY, Paint paint, int... colWidths) {
        String[] headers = new String[] {
                getString(R.string.export_col_image),
                getString(R.string.export_col_timestamp),
                getString(R.string.export_col_value),
                getString(R.string.export_col_format),
                getString(R.string.export_col_location)
        };
        int currentX = startX;
        for (int i = 0; i < 5; i++) {
            // Columns with zero width are skipped
            if (colWidths[i] > 0) {
                canvas.drawText(headers[i], currentX + 5, startY + 15, paint);
                currentX += colWidths[i];
            }
        }
    }

    /**
     * Draws the outer box of a row or header, then a divider at the left edge of each non-zero
     * column and a closing line at the right. Skipping zero-width columns avoids a doubled line
     * where the image column would be.
     */
    private void drawTableGrid(Canvas canvas, int startX, int startY, int height, int... colWidths) {
        Paint gridPaint = new Paint();
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(1f);

        int totalWidth = 0;
        for (int width : colWidths) {
            totalWidth += width;
        }
        float top = startY;
        float bottom = startY + height;

        // Draw Cell Border
        canvas.drawRect(startX, top, totalWidth + startX, bottom, gridPaint);

        // Draw Dividers
        int currentX = startX;
        for (int width : colWidths) {
            if (width > 0) {
                canvas.drawLine(currentX, top, currentX, bottom, gridPaint);
                currentX += width;
            }
        }
        canvas.drawLine(currentX, top, currentX, bottom, gridPaint);
    }

    /**
     * Writes the text with FileWriter into cache/exports, replacing the previous export of the
     * same name; it returns null if writing throws.
     */
    private File saveToFile(String content, String filename) {
        try {
            // Use cache directory for sharing
            File exportDir = new File(getCacheDir(), "exports");
            if (!exportDir.exists()) {
                exportDir.mkdirs();
            }
            File file = new File(exportDir, filename);
            try (FileWriter writer = new FileWriter(file)) {
                writer.write(content);
            }
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Only doubles quote characters; the caller adds the surrounding quotes.
     */
    private static String csvEscape(String value) {
        return value.replace("\"", "\"\"");
    }

    /**
     * Values that fit are returned unchanged; longer ones keep length - 3 characters plus "...",
     * so the result is exactly length characters long.
     */
    private String truncate(String value, int length) {
        if (value == null)
            return "N/A";
        if (value.length() <= length)
            return value;
        return value.substring(0, length - 3) + "...";
    }

    /**
     * Builds the dialog in code on the main thread, skipping it if the activity is finishing. The
     * first message replaces the "Items to export:" phrase of the count string with "Processing
     * item 0/total". The dialog cannot be cancelled, so it stays up until hideProgressDialog runs.
     */
    private void showProgressDialog(int total) {
        mainHandler.post(() -> {
            if (isFinishing()) {
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(50, 40, 50, 10);

            progressMessage = new TextView(this);
            progressMessage.setTextSize(16f);
            progressMessage.setText(getString(R.string.export_item_count, 0)
                    .replace("Items to export:", "Processing item 0/" + total));

            progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
            progressBar.setMax(total);
            progressBar.setIndeterminate(false);

            layout.addView(progressMessage);
            layout.addView(progressBar);
            builder.setView(layout);
            builder.setTitle("Exporting...");
            builder.setCancelable(false);
            progressDialog = builder.create();
            progressDialog.show();
        });
    }

    /**
     * Called from the export thread once per row; the post is dropped when no dialog is showing,
     * for example after the activity has gone.
     */
    private void updateProgress(int current, int total) {
        mainHandler.post(() -> {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressBar.setMax(total);
                progressBar.setProgress(current);
                progressMessage.setText("Processing item " + current + "/" + total + "...");
            }
        });
    }

    /**
     * Because it posts, the dismissal runs after any progress updates already queued on the main
     * looper.
     */
    private void hideProgressDialog() {
        mainHandler.post(() -> {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        });
    }
}
