/*
 * Lets the user type a value, pick one of twelve barcode formats from a grid of buttons, and see
 * the barcode redrawn on every keystroke or format change. The chosen format name is held in
 * selectedFormat, looked up in formatMap to get the ZXing format, and saved to shared preferences
 * so the next launch starts on it. generateBarcode renders through BarcodeGenerator at 600 by 300
 * and keeps the bitmap. Tapping the image writes that bitmap to the cache and opens it full
 * screen. For EAN-13, EAN-8 and UPC-A input that is exactly one digit short, the missing check
 * digit is computed and shown as a hint.
 */
package com.quadatix.scanner.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quadatix.scanner.R;
import com.quadatix.scanner.utils.BarcodeGenerator;
import com.quadatix.scanner.utils.EdgeToEdgeHelper;
import com.google.zxing.BarcodeFormat;

import java.util.HashMap;
import java.util.Map;

public class BarcodeBuilderActivity extends AppCompatActivity {

    private ImageView barcodeImageView;
    private EditText barcodeValueInput;
    private GridLayout barcodeFormatGrid;
    private String selectedFormat;
    /**
     * Keys are the button labels, not the enum names: PDF_417 is stored under PDF417, so lookups
     * must use these strings.
     */
    private Map<String, BarcodeFormat> formatMap;
    /**
     * Currently highlighted button; null until a button whose label equals selectedFormat is
     * built.
     */
    private Button lastSelectedButton;
    /**
     * Bitmap currently on screen, or null when the input is empty or rendering failed;
     * openFullScreenImage reads it.
     */
    private Bitmap generatedBarcodeBitmap;
    private static final String PREFS_NAME = "BarcodeBuilderPrefs";
    private static final String KEY_LAST_SELECTED_FORMAT = "last_selected_format";
    private static final String TAG = "BarcodeBuilder";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdgeHelper.enable(this, true, true);
        setContentView(R.layout.activity_barcode_builder);

        barcodeImageView = findViewById(R.id.barcode_image_view);
        barcodeValueInput = findViewById(R.id.barcode_value_input);
        barcodeFormatGrid = findViewById(R.id.barcode_format_grid);

        barcodeImageView.setOnClickListener(v -> openFullScreenImage());

        formatMap = new HashMap<>();
        formatMap.put("QR_CODE", BarcodeFormat.QR_CODE);
        formatMap.put("CODE_128", BarcodeFormat.CODE_128);
        formatMap.put("CODE_39", BarcodeFormat.CODE_39);
        formatMap.put("EAN_13", BarcodeFormat.EAN_13);
        formatMap.put("EAN_8", BarcodeFormat.EAN_8);
        formatMap.put("PDF417", BarcodeFormat.PDF_417);
        formatMap.put("UPC_A", BarcodeFormat.UPC_A);
        formatMap.put("UPC_E", BarcodeFormat.UPC_E);
        formatMap.put("AZTEC", BarcodeFormat.AZTEC);
        formatMap.put("CODABAR", BarcodeFormat.CODABAR);
        formatMap.put("ITF", BarcodeFormat.ITF);
        formatMap.put("DATA_MATRIX", BarcodeFormat.DATA_MATRIX);

        // Load last selected format
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Must be read before setupFormatButtons, which compares each label with it to decide
        // which button starts highlighted and which input type applies.
        selectedFormat = prefs.getString(KEY_LAST_SELECTED_FORMAT, "QR_CODE");

        setupFormatButtons();

        // Request focus on the input field and show keyboard
        barcodeValueInput.requestFocus();
        // Keeps the keyboard shown as soon as the window gets focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // Each edit triggers a full regeneration, so every keystroke renders a new bitmap and
        // rechecks the checksum hint.
        barcodeValueInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Generate barcode when text changes
                generateBarcode();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Generate initial barcode
        generateBarcode();
    }

    /**
     * Builds one button per entry in formatOrder, so this array, not formatMap, fixes the grid
     * order.
     */
    private void setupFormatButtons() {
        // Define the order of formats
        String[] formatOrder = {
                "EAN_13", "QR_CODE", "CODE_128", "EAN_8", "CODE_39", "PDF417",
                "UPC_A", "CODABAR", "AZTEC", "UPC_E", "ITF", "DATA_MATRIX"
        };

        for (String formatName : formatOrder) {
            Button button = new Button(this);
            button.setText(formatName);
            button.setTextSize(12);
            button.setTextColor(Color.BLACK);

            // The lambda captures this iteration's formatName and button. selectedFormat is set
            // before updateButtonStyles because that method picks the input type from it. apply
            // writes the preference asynchronously.
            button.setOnClickListener(v -> {
                selectedFormat = formatName;
                updateButtonStyles(button);
                generateBarcode();

                // Save the selected format
                SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(KEY_LAST_SELECTED_FORMAT, selectedFormat);
                editor.apply();
            });

            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            // Width 0 with column weight 1 makes the buttons in a row share the grid width
            // equally.
            params.width = 0;
            params.height = dpToPx(40);
            params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
            params.setMargins(8, 8, 8, 8);
            button.setLayoutParams(params);

            barcodeFormatGrid.addView(button);

            // If the stored name matches no entry, no button is highlighted and every button keeps
            // the default background.
            if (selectedFormat.equals(formatName)) {
                lastSelectedButton = button;
                updateButtonStyles(button);
            } else {
                button.setBackgroundResource(R.drawable.btn_default);
            }
        }
    }

    /**
     * Moves the highlight: the previous button gets btn_unselected and the new one gets
     * btn_selected. During setup lastSelectedButton is already the same button, so it still ends
     * highlighted. Buttons that were never highlighted keep btn_default.
     */
    private void updateButtonStyles(Button selectedButton) {
        if (lastSelectedButton != null) {
            lastSelectedButton.setBackgroundResource(R.drawable.btn_unselected);
        }
        selectedButton.setBackgroundResource(R.drawable.btn_selected);
        lastSelectedButton = selectedButton;

        // Update input type based on the selected barcode format
        if (selectedFormat.equals("EAN_13") || selectedFormat.equals("EAN_8") ||
                selectedFormat.equals("UPC_A") || selectedFormat.equals("UPC_E") ||
                selectedFormat.equals("ITF")) {
            // Numeric keyboard for the five formats that encode digits only; every other format,
            // CODABAR included, gets plain text input.
            barcodeValueInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else if (selectedFormat.equals("CODABAR")) {
            // CODABAR supports only 0-9, -, $, :, /, ., +
            barcodeValueInput.setInputType(InputType.TYPE_CLASS_TEXT);
        } else {
            // Default to text input for other formats like CODE_128, QR_CODE, PDF417, AZTEC, etc.
            barcodeValueInput.setInputType(InputType.TYPE_CLASS_TEXT);
        }
    }

    private void generateBarcode() {
        // Trimmed, so input made only of spaces counts as empty.
        String value = barcodeValueInput.getText().toString().trim();

        if (value.isEmpty()) {
            // The last barcode and its checksum hint go too, so a tap opens nothing.
            generatedBarcodeBitmap = null;
            findViewById(R.id.checksum_text_view).setVisibility(View.GONE);
            barcodeImageView.setImageResource(R.drawable.ic_no_image);
            return;
        }

        // Null when selectedFormat is not a key of formatMap.
        BarcodeFormat format = formatMap.get(selectedFormat);
        TextView checksumTextView = findViewById(R.id.checksum_text_view);

        // Display checksum for applicable formats
        try {
            // The hint appears only when exactly the check digit is missing: 12 digits for EAN-13,
            // 7 for EAN-8, 11 for UPC-A. Any other length hides it.
            if (format == BarcodeFormat.EAN_13 && value.length() == 12) {
                String checksum = calculateEAN13Checksum(value);
                checksumTextView.setText("+ Checksum Key " + checksum);
                checksumTextView.setVisibility(View.VISIBLE);
            } else if (format == BarcodeFormat.EAN_8 && value.length() == 7) {
                String checksum = calculateEAN8Checksum(value);
                checksumTextView.setText("+ Checksum Key " + checksum);
                checksumTextView.setVisibility(View.VISIBLE);
            } else if (format == BarcodeFormat.UPC_A && value.length() == 11) {
                String checksum = calculateUPCAChecksum(value);
                checksumTextView.setText("+ Checksum Key " + checksum);
                checksumTextView.setVisibility(View.VISIBLE);
            } else {
                checksumTextView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // A failing checksum only hides the hint; rendering below still runs.
            Log.e(TAG, "Checksum calculation failed", e);
            checksumTextView.setVisibility(View.GONE);
        }

        try {
            // Any exception from rendering, such as a value the format cannot encode, leaves no
            // bitmap and shows the placeholder, so a tap then does nothing.
            generatedBarcodeBitmap = BarcodeGenerator.generateBarcode(value, format, 600, 300);
            barcodeImageView.setImageBitmap(generatedBarcodeBitmap);
        } catch (Exception e) {
            Log.e(TAG, "Cannot generate barcode: " + e);
            generatedBarcodeBitmap = null;
            barcodeImageView.setImageResource(R.drawable.ic_no_image);
        }
    }

    private void openFullScreenImage() {
        if (generatedBarcodeBitmap == null) return;

        // Goes through a cache file because only a path is passed in the intent; a null path means
        // the save failed and nothing opens.
        String tempPath = BarcodeGenerator.saveToCache(this, generatedBarcodeBitmap);
        if (tempPath == null) return;

        Intent intent = new Intent(this, FullScreenImageActivity.class);
        // FullScreenImageActivity reads this same extra key.
        intent.putExtra("image_path", tempPath);
        startActivity(intent);
    }

    /**
     * Weights the 7 data digits 3,1,3,1,... from the left and returns the digit that lifts the sum
     * to a multiple of 10. Example: 7351353 gives 21+3+15+1+9+5+9 = 63, and (10 - 3) % 10 = 7.
     */
    private String calculateEAN8Checksum(String ean8) {
        int sum = 0;
        for (int i = 0; i < ean8.length(); i++) {
            int digit = Character.getNumericValue(ean8.charAt(i));
            if (i % 2 == 0) {
                digit *= 3;
            }
            sum += digit;
        }
        // The outer % 10 turns a sum already divisible by 10 into check digit 0 rather than 10; a
        // sum of 60 gives (10 - 0) % 10 = 0.
        int checksum = (10 - (sum % 10)) % 10;
        return String.valueOf(checksum);
    }

    /**
     * Weights the 12 data digits 1,3,1,3,... from the left, the opposite of EAN-8. Example:
     * 400638133393 gives 20 from the unweighted digits plus 3*23 = 69, sum 89, check digit 1.
     */
    private String calculateEAN13Checksum(String ean13) {
        int sum = 0;
        for (int i = 0; i < ean13.length(); i++) {
            int digit = Character.getNumericValue(ean13.charAt(i));
            if (i % 2 != 0) {
                digit *= 3;
            }
            sum += digit;
        }
        int checksum = (10 - (sum % 10)) % 10;
        return String.valueOf(checksum);
    }

    /**
     * Same weighting as EAN-8, applied to 11 digits. Example: 03600029145 gives 3*14 + 16 = 58,
     * check digit 2.
     */
    private String calculateUPCAChecksum(String upca) {
        int sum = 0;
        for (int i = 0; i < upca.length(); i++) {
            int digit = Character.getNumericValue(upca.charAt(i));
            if (i % 2 == 0) {
                digit *= 3;
            }
            sum += digit;
        }
        int checksum = (10 - (sum % 10)) % 10;
        return String.valueOf(checksum);
    }

    /**
     * Truncates rather than rounds: 40 dp at density 2.625 is exactly 105 px, while 15 dp gives
     * 39.375 and becomes 39.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density);
    }
}
