/*
 * Builds the scanner's settings screen: it reads stored options into the controls and writes each
 * change straight back. General options live in the "ScannerPrefs" preferences and per-format
 * enable flags live in "BarCodeFormat". For almost every control, onCreate first sets the saved
 * value and only then attaches the listener, so loading does not trigger writes, and each listener
 * commits with apply(). The screen also lists per-format scan statistics from DatabaseHelper, and
 * it offers a confirmed wipe of all scanned barcodes plus the files in the app's external files
 * directory.
 */
package com.quadatix.scanner.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.quadatix.scanner.R;
import com.quadatix.scanner.db.DatabaseHelper;
import com.quadatix.scanner.utils.BarcodeUtils;
import com.quadatix.scanner.utils.EdgeToEdgeHelper;
import com.google.android.material.slider.Slider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends AppCompatActivity {

    /**
     * The DEFAULT_ constants are the fallbacks passed to the SharedPreferences getters here when a
     * key has never been written. The string defaults must equal a value the matching radio
     * listener stores, or no radio button is checked on load.
     */
    public static final String DEFAULT_ACTION_AFTER_SCAN = "showBarcode";
    public static final String DEFAULT_ACTION_AFTER_SCAN_OPEN_WEB_FOR = "websites";
    public static final String DEFAULT_START_SCREEN = "Scan";
    public static final boolean DEFAULT_SAVE_PICTURE = true;
    public static final boolean DEFAULT_SAVE_LOCATION = true;
    public static final boolean DEFAULT_SAVE_TIME = true;
    public static final int DEFAULT_JPEG_SAVE_QUALITY = 80;
    /**
     * An index into resolutionKeys, not a pixel count, so 0 selects "480x270"; DEFAULT_TIME_BUFFER
     * below is in milliseconds, as the " ms" label shows.
     */
    public static final int DEFAULT_SCREEN_RESOLUTION = 0;
    public static final int DEFAULT_TIME_BUFFER = 0;
    public static final int DEFAULT_MAX_EXPORT_IMAGES_MB = 10;

    /**
     * Holds the general options ("start_screen", "save_picture", "jpeg_quality",
     * "resolution_index" and the rest). The other handle holds only one boolean per barcode
     * format.
     */
    private SharedPreferences sharedPreferencesOptions;
    private SharedPreferences sharedPreferencesBarCodeFormat;
    private CheckBox savePictureCheckbox, saveLocationCheckbox, saveTimeCheckbox;
    private RadioGroup radioGroupOptionsAfterItemScanned, radioGroupOpenWebsiteOptions;
    private LinearLayout linearLayoutOpenWebsiteOptions;
    private TableLayout statsTable;
    private DatabaseHelper databaseHelper;
    private Spinner startScreenSpinner;
    private SeekBar jpegQualitySeekbar;
    private TextView jpegQualityText, jpegQualityValue;

    private Button selectAllButton;
    private List<CheckBox> formatCheckboxes;
    /**
     * Starts true whatever the loaded checkbox states are, so the first press of the select-all
     * button always clears every format box.
     */
    private boolean allSelected = true;

    private RadioButton radioOpenWebsite;

    /**
     * Must line up index for index with BarcodeUtils.FORMAT_OPTIONS, because loadCheckboxStates
     * and saveCheckboxStates pair checkbox i with option i. Swapping two ids here would store one
     * format's flag under the other's key.
     */
    private static final int[] FORMAT_CHECKBOX_IDS = {
            R.id.checkbox_qr_code, R.id.checkbox_ean_13, R.id.checkbox_ean_8, R.id.checkbox_code_128,
            R.id.checkbox_code_39, R.id.checkbox_code_93, R.id.checkbox_codabar, R.id.checkbox_data_matrix,
            R.id.checkbox_itf, R.id.checkbox_pdf417, R.id.checkbox_upc_a, R.id.checkbox_upc_e, R.id.checkbox_aztec
    };

    private Slider resolutionSlider;
    private TextView resolutionValueText;
    /**
     * Display labels only; the stored preference is the position in this array (0 to 5), so index
     * 3 is shown as "1280x720".
     */
    private final String[] resolutionKeys = {"480x270", "640x360", "960x540", "1280x720", "1920x1080", "2560x1440"};
    private int selectedResolutionIndex = DEFAULT_SCREEN_RESOLUTION;

    private Slider exportSizeSlider;
    private TextView exportSizeValueText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EdgeToEdgeHelper.enable(this, true, true);
        setContentView(R.layout.activity_settings);

        // Both preference handles and the database helper are set before any view is filled, since
        // loadStatistics, loadPreferences and loadCheckboxStates read them.
        sharedPreferencesOptions = getSharedPreferences("ScannerPrefs", MODE_PRIVATE);
        sharedPreferencesBarCodeFormat = getSharedPreferences("BarCodeFormat", MODE_PRIVATE);
        databaseHelper = DatabaseHelper.getInstance(this);

        statsTable = findViewById(R.id.stats_table);
        loadStatistics();

        startScreenSpinner = findViewById(R.id.start_screen_spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.start_screen_options, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        startScreenSpinner.setAdapter(adapter);

        String savedSelection = sharedPreferencesOptions.getString("start_screen", DEFAULT_START_SCREEN);
        // getPosition compares the stored text with the adapter items, so the saved value must
        // match an entry of start_screen_options exactly; it returns -1 when there is no match.
        int spinnerPosition = adapter.getPosition(savedSelection);
        startScreenSpinner.setSelection(spinnerPosition);

        // Stores the displayed item text itself, not its position, so renaming entries in the
        // string array changes what is saved and what is looked up on the next load.
        startScreenSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selectedOption = parent.getItemAtPosition(position).toString();
                SharedPreferences.Editor editor = sharedPreferencesOptions.edit();
                editor.putString("start_screen", selectedOption);
                editor.apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        savePictureCheckbox = findViewById(R.id.checkbox_save_picture);
        saveLocationCheckbox = findViewById(R.id.checkbox_save_location);
        saveTimeCheckbox = findViewById(R.id.checkbox_save_time);

        jpegQualitySeekbar = findViewById(R.id.jpeg_quality_seekbar);
        jpegQualityText = findViewById(R.id.jpeg_quality_text);
        jpegQualityValue = findViewById(R.id.jpeg_quality_value);

        // Runs before the checkbox and seek bar listeners below are attached, so applying saved
        // values does not echo back as writes. It also shows or hides the quality controls to
        // match save_picture.
        loadPreferences();

        savePictureCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SharedPreferences.Editor editor = sharedPreferencesOptions.edit();
            editor.putBoolean("save_picture", isChecked);
            editor.apply();
            // Unchecking only hides the JPEG quality label, value and seek bar; the stored
            // jpeg_quality stays as it was.
            toggleJpegQualityOptions(isChecked);
        });

        saveLocationCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SharedPreferences.Editor editor = sharedPreferencesOptions.edit();
            editor.putBoolean("save_location", isChecked);
            editor.apply();
        });

        saveTimeCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SharedPreferences.Editor editor = sharedPreferencesOptions.edit();
            editor.putBoolean("save_time", isChecked);
            editor.apply();
        });

        jpegQualitySeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is not checked, so every progress change, including each step of a
                // drag, rewrites jpeg_quality and refreshes the label.
                jpegQualityValue.setText("Quality: " + progress);
                SharedPreferences.Editor editor = sharedPreferencesOptions.edit();
                editor.putInt("jpeg_quality", progress);
                editor.apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        SeekBar seekBarAntiBlurBuffer = findViewById(R.id.seekbar_anti_blur_buffer);
        TextView textViewAntiBlurValue = findViewById(R.id.textview_anti_blur_value);

        // Value is shown and stored in milliseconds, default 0. Progress is set before the
        // listener is attached, so loading causes no write.
        int savedBufferValue = sharedPreferencesOptions.getInt("anti_blur_buffer", DEFAULT_TIME_BUFFER);
        seekBarAntiBlurBuffer.setProgress(savedBufferValue);
        textViewAntiBlurValue.setText(savedBufferValue + " ms");

        seekBarAntiBlurBuffer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                textViewAntiBlurValue.setText(progress + " ms");
                SharedPreferences.Editor editor = sharedPreferencesOptions.edit();
                editor.putInt("anti_blur_buffer", progress);
                editor.apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        resolutionSlider = findViewById(R.id.resolution_slider);
        resolutionValueText = findViewById(R.id.resolution_value);

        // Restores the saved index. updateResolutionText indexes resolutionKeys directly, so a
        // stored value outside 0 to 5 would throw ArrayIndexOutOfBoundsException.
        selectedResolutionIndex = sharedPreferencesOptions.getInt("resolution_index", DEFAULT_SCREEN_RESOLUTION);
        resolutionSlider.setValue(selectedResolutionIndex);
        updateResolutionText();

        resolutionSlider.addOnChangeListener((slider, value, fromUser) -> {
            // The slider delivers a float and the cast truncates, so 2.0f becomes index 2 and is
            // shown as "960x540".
            selectedResolutionIndex = (int) value;
            updateResolutionText();
            SharedPreferences.Editor editor = sharedPreferencesOptions.edit();
            editor.putInt("resolution_index", selectedResolutionIndex);
            editor.apply();
        });

        exportSizeSlider = findViewById(R.id.export_size_slider);
        exportSizeValueText = findViewById(R.id.export_size_value);

        // Maximum export image size in megabytes, default 10. The label comes from the
        // options_export_size_value format string, with the number as its argument.
        int savedExportSize = sharedPreferencesOptions.getInt("max_export_images_mb", DEFAULT_MAX_EXPORT_IMAGES_MB);

        exportSizeSlider.setValue(savedExportSize);
        exportSizeValueText.setText(getString(R.string.options_export_size_value, savedExportSize));

        exportSizeSlider.addOnChangeListener((slider, value, fromUser) -> {
            int mb = (int) value;
            exportSizeValueText.setText(getString(R.string.options_export_size_value, mb));

            SharedPreferences.Editor editor = sharedPreferencesOptions.edit();
            editor.putInt("max_export_images_mb", mb);
            editor.apply();
        });

        Slider exportCountSlider = findViewById(R.id.export_count_slider);
        TextView exportCountValueText = findViewById(R.id.export_count_value);

        // The fallback 10 is a literal here, not one of the public DEFAULT_ constants.
        int savedExportCount = sharedPreferencesOptions.getInt("default_export_count", 10);

        exportCountSlider.setValue(savedExportCount);
        exportCountValueText.setText(getString(R.string.options_export_count_value, savedExportCount));

        exportCountSlider.addOnChangeListener((slider, value, fromUser) -> {
            int count = (int) value;
            exportCountValueText.setText(getString(R.string.options_export_count_value, count));

            SharedPreferences.Editor editor = sharedPreferencesOptions.edit();
            editor.putInt("default_export_count", count);
            editor.apply();
        });

        radioGroupOptionsAfterItemScanned = findViewById(R.id.radioGroup_options_after_item_scanned);
        radioOpenWebsite = findViewById(R.id.radio_open_website);
        linearLayoutOpenWebsiteOptions = findViewById(R.id.linearLayout_open_website_options);
        radioGroupOpenWebsiteOptions = findViewById(R.id.radioGroup_open_website_options);

        // Maps the stored action string to its radio button. An unrecognised stored string leaves
        // the group as the layout defines it.
        String savedAction = sharedPreferencesOptions.getString("action_after_scan", DEFAULT_ACTION_AFTER_SCAN);
        if (savedAction.equals("webSearch")) {
            radioGroupOptionsAfterItemScanned.check(R.id.radio_open_website);
        } else if (savedAction.equals("showBarcode")) {
            radioGroupOptionsAfterItemScanned.check(R.id.radio_show_barcode);
        } else if (savedAction.equals("copyToClipboard")) {
            radioGroupOptionsAfterItemScanned.check(R.id.radio_show_barcode_and_copy);
        } else if (savedAction.equals("openHistory")) {
            radioGroupOptionsAfterItemScanned.check(R.id.radio_go_history);
        } else if (savedAction.equals("recreateBarcode")) {
            radioGroupOptionsAfterItemScanned.check(R.id.radio_recreate_barcode);
        }

        // Only ever shows the website sub-options here; when another action is checked, their
        // visibility is whatever the layout sets.
        if (radioOpenWebsite.isChecked()) {
            linearLayoutOpenWebsiteOptions.setVisibility(View.VISIBLE);
        }

        // Attached after the check() calls above, so loading does not write. Any checkedId not
        // matched, including -1 when the group is cleared, stores "showBarcode" and leaves the
        // sub-options' visibility unchanged.
        radioGroupOptionsAfterItemScanned.setOnCheckedChangeListener((group, checkedId) -> {
            SharedPreferences.Editor editor = sharedPreferencesOptions.edit();
            String selectedAction = "showBarcode";

            if (checkedId == R.id.radio_open_website) {
                linearLayoutOpenWebsiteOptions.setVisibility(View.VISIBLE);
                selectedAction = "webSearch";
            } else if (checkedId == R.id.radio_show_barcode) {
                linearLayoutOpenWebsiteOptions.setVisibility(View.GONE);
                selectedAction = "showBarcode";
            } else if (checkedId == R.id.radio_show_barcode_and_copy) {
                linearLayoutOpenWebsiteOptions.setVisibility(View.GONE);
                selectedAction = "copyToClipboard";
            } else if (checkedId == R.id.radio_go_history) {
                linearLayoutOpenWebsiteOptions.setVisibility(View.GONE);
                selectedAction = "openHistory";
            } else if (checkedId == R.id.radio_recreate_barcode) {
                linearLayoutOpenWebsiteOptions.setVisibility(View.GONE);
                selectedAction = "recreateBarcode";
            }

            editor.putString("action_after_scan", selectedAction);
            editor.apply();
        });

        // Stored values are "websites", "products" or "always". The listener below saves "always"
        // for any id other than the first two radio buttons.
        String openWebsiteOption = sharedPreferencesOptions.getString("action_after_scan_open_web_for", DEFAULT_ACTION_AFTER_SCAN_OPEN_WEB_FOR);
        if (openWebsiteOption.equals("websites")) {
            radioGroupOpenWebsiteOptions.check(R.id.radio_only_website);
        } else if (openWebsiteOption.equals("products")) {
            radioGroupOpenWebsiteOptions.check(R.id.radio_only_product);
        } else if (openWebsiteOption.equals("always")) {
            radioGroupOpenWebsiteOptions.check(R.id.radio_always);
        }

        radioGroupOpenWebsiteOptions.setOnCheckedChangeListener((group, checkedId) -> {
            SharedPreferences.Editor editor = sharedPreferencesOptions.edit();
            String option = "always";

            if (checkedId == R.id.radio_only_website) {
                option = "websites";
            } else if (checkedId == R.id.radio_only_product) {
                option = "products";
            }

            editor.putString("action_after_scan_open_web_for", option);
            editor.apply();
        });

        selectAllButton = findViewById(R.id.select_all_format_button);
        // formatCheckboxes is only filled below, but this handler runs on a later click, by which
        // time the list exists. Each setChecked also fires the per-box listener, which saves all
        // states, and the call after the loop writes them once more.
        selectAllButton.setOnClickListener(view -> {
            allSelected = !allSelected;

            for (CheckBox checkBox : formatCheckboxes) {
                checkBox.setChecked(allSelected);
            }

            selectAllButton.setText(allSelected ? "Unselect All" : "Select All");
            saveCheckboxStates();
        });

        formatCheckboxes = new ArrayList<>();

        for (int id : FORMAT_CHECKBOX_IDS) {
            formatCheckboxes.add(findViewById(id));
        }

        // Must run before the per-box listeners are attached. Otherwise each setChecked would save
        // the full set while later boxes still held layout defaults, overwriting their stored
        // flags.
        loadCheckboxStates();

        for (CheckBox checkBox : formatCheckboxes) {
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> saveCheckboxStates());
        }

        Button buttonOpenSettings = findViewById(R.id.button_open_settings);
        buttonOpenSettings.setOnClickListener(view -> {
            // Opens the system app-details page for this package, addressed by a URI built from
            // the "package" scheme and getPackageName().
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
        });

        Button buttonDeleteAllHistory = findViewById(R.id.button_delete_all_history);
        buttonDeleteAllHistory.setOnClickListener(view -> showDeleteConfirmationDialog());
    }

    /**
     * Reads the four options with their DEFAULT_ fallbacks, so a fresh install shows all three
     * boxes checked and "Quality: 80".
     */
    private void loadPreferences() {
        boolean savePicture = sharedPreferencesOptions.getBoolean("save_picture", DEFAULT_SAVE_PICTURE);
        boolean saveLocation = sharedPreferencesOptions.getBoolean("save_location", DEFAULT_SAVE_LOCATION);
        boolean saveTime = sharedPreferencesOptions.getBoolean("save_time", DEFAULT_SAVE_TIME);
        int jpegQuality = sharedPreferencesOptions.getInt("jpeg_quality", DEFAULT_JPEG_SAVE_QUALITY);

        savePictureCheckbox.setChecked(savePicture);
        saveLocationCheckbox.setChecked(saveLocation);
        saveTimeCheckbox.setChecked(saveTime);

        jpegQualitySeekbar.setProgress(jpegQuality);
        jpegQualityValue.setText("Quality: " + jpegQuality);

        toggleJpegQualityOptions(savePicture);
    }

    /**
     * Uses GONE rather than INVISIBLE, so the hidden controls take no space in the layout.
     */
    private void toggleJpegQualityOptions(boolean enable) {
        int visibility = enable ? View.VISIBLE : View.GONE;
        jpegQualityText.setVisibility(visibility);
        jpegQualityValue.setVisibility(visibility);
        jpegQualitySeekbar.setVisibility(visibility);
    }

    /**
     * Assumes selectedResolutionIndex is a valid position in resolutionKeys; for example, 5 gives
     * "Resolution: 2560x1440".
     */
    private void updateResolutionText() {
        resolutionValueText.setText("Resolution: " + resolutionKeys[selectedResolutionIndex]);
    }

    /**
     * Appends a header row and then one row per FormatStats returned by getBarcodeStatistics. The
     * table is not cleared first, so a second call would add a second header and repeat the rows;
     * with no stats, only the header appears.
     */
    private void loadStatistics() {
        TableRow headerRow = new TableRow(this);
        headerRow.setBackgroundColor(Color.parseColor("#E0E0E0"));
        headerRow.setPadding(8, 8, 8, 8);

        TextView formatHeader = new TextView(this);
        formatHeader.setText("Bar Code Format");
        formatHeader.setPadding(8, 8, 8, 8);
        // A width of 0 with weights 0.6, 0.2 and 0.2 splits the row width 60/20/20 among the three
        // columns, whatever the text length; the data rows below use the same weights so the
        // columns align.
        formatHeader.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 0.6f));

        TextView scansHeader = new TextView(this);
        scansHeader.setText("Shots");
        scansHeader.setPadding(8, 8, 8, 8);
        scansHeader.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 0.2f));

        TextView uniqueHeader = new TextView(this);
        uniqueHeader.setText("Unique");
        uniqueHeader.setPadding(8, 8, 8, 8);
        uniqueHeader.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 0.2f));

        formatHeader.setTextColor(Color.BLACK);
        scansHeader.setTextColor(Color.BLACK);
        uniqueHeader.setTextColor(Color.BLACK);

        headerRow.addView(formatHeader);
        headerRow.addView(scansHeader);
        headerRow.addView(uniqueHeader);

        statsTable.addView(headerRow);

        List<DatabaseHelper.FormatStats> statsList = databaseHelper.getBarcodeStatistics();
        for (DatabaseHelper.FormatStats stats : statsList) {
            TableRow dataRow = new TableRow(this);
            dataRow.setBackgroundColor(Color.parseColor("#F5F5F5"));
            dataRow.setPadding(8, 8, 8, 8);

            TextView formatView = new TextView(this);
            formatView.setText(stats.format);
            formatView.setPadding(8, 8, 8, 8);
            formatView.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 0.6f));

            TextView scansView = new TextView(this);
            scansView.setText(String.valueOf(stats.scanCount));
            scansView.setPadding(8, 8, 8, 8);
            scansView.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 0.2f));

            TextView uniqueView = new TextView(this);
            uniqueView.setText(String.valueOf(stats.uniqueValues));
            uniqueView.setPadding(8, 8, 8, 8);
            uniqueView.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 0.2f));

            formatView.setTextColor(Color.BLACK);
            scansView.setTextColor(Color.BLACK);
            uniqueView.setTextColor(Color.BLACK);

            dataRow.addView(formatView);
            dataRow.addView(scansView);
            dataRow.addView(uniqueView);

            statsTable.addView(dataRow);
        }
    }

    /**
     * Checkbox i takes the enabled state that isEnabled reads for FORMAT_OPTIONS entry i from the
     * BarCodeFormat preferences. FORMAT_OPTIONS needs at least 13 entries, one per checkbox, or
     * get throws IndexOutOfBoundsException.
     */
    private void loadCheckboxStates() {
        for (int i = 0; i < formatCheckboxes.size(); i++) {
            BarcodeUtils.FormatOption option = BarcodeUtils.FORMAT_OPTIONS.get(i);
            formatCheckboxes.get(i).setChecked(option.isEnabled(sharedPreferencesBarCodeFormat));
        }
    }

    /**
     * Writes every format's flag under its option's prefKey through one editor and a single apply,
     * so after each call the stored flags match all checkboxes at once.
     */
    private void saveCheckboxStates() {
        SharedPreferences.Editor editor = sharedPreferencesBarCodeFormat.edit();

        for (int i = 0; i < formatCheckboxes.size(); i++) {
            editor.putBoolean(BarcodeUtils.FORMAT_OPTIONS.get(i).prefKey, formatCheckboxes.get(i).isChecked());
        }

        editor.apply();
    }

    /**
     * Nothing is deleted unless Delete is pressed. Cancel has no listener and only closes the
     * dialog.
     */
    private void showDeleteConfirmationDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Warning")
                .setMessage("Do you really want to delete all saved barcodes and pictures?")
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // delete all history records
                        databaseHelper.deleteAllScannedBarcodes();
                        deleteAllSavedImages();
                        Toast.makeText(SettingsActivity.this, "All history deleted", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Deletes every regular file directly inside the app's external files directory, not only
     * pictures. Subdirectories and their contents are left alone.
     */
    private void deleteAllSavedImages() {
        File directory = getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable. In that case
        // nothing is deleted and no error is shown.
        if (directory == null || !directory.isDirectory()) {
            return;
        }

        File[] files = directory.listFiles();
        // listFiles returns null on an I/O error, which also ends the method silently.
        if (files == null) {
            return;
        }

        for (File file : files) {
            if (file.isFile() && file.exists()) {
                // A failed delete is logged with the file path, and the loop moves on to the next
                // file.
                if (!file.delete()) {
                    Log.w("SettingsActivity", "Could not delete " + file.getPath());
                }
            }
        }
    }

}
