/*
 * Exercises SettingsActivity. It checks that the spinner, check boxes and radio buttons write the
 * preferences the scan and details screens read, and that a new instance shows them again. It also
 * checks that the format boxes feed the mask BarcodeUtils builds, that the statistics table counts
 * scans per format, and that deleting all history asks first and then removes rows and picture
 * files. screen() builds a fresh, fully set-up activity each time, so state carries over only
 * through preferences and the database.
 */
package com.quadatix.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.mlkit.vision.barcode.common.Barcode;
import com.quadatix.scanner.activities.MenuActivity;
import com.quadatix.scanner.activities.SettingsActivity;
import com.quadatix.scanner.db.DatabaseHelper;
import com.quadatix.scanner.utils.BarcodeUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

public class SettingsTest extends AppTest {

    private SettingsActivity screen() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @Test
    public void startScreenChosenFromTheScanScreensOptionsOpensNextLaunch() {
        Activity scan = launch();
        scan.findViewById(R.id.options_button).performClick();
        SettingsActivity settings = follow(scan);

        ((Spinner) settings.findViewById(R.id.start_screen_spinner)).setSelection(1);
        // Idling the main looper lets the spinner's posted selection callback run; without it the
        // choice would not yet be stored when the next launch reads it.
        shadowOf(Looper.getMainLooper()).idle();

        // Spinner index 1 is the menu screen, so the next launch must open MenuActivity instead of
        // the scan screen.
        assertTrue(launch() instanceof MenuActivity);
    }

    @Test
    public void selectAllTogglesEveryFormatTheScannerAsksFor() {
        SettingsActivity settings = screen();
        // With no saved choices, the mask has four bits set: QR code, EAN-13, EAN-8 and Code 128.
        int defaults = Barcode.FORMAT_QR_CODE | Barcode.FORMAT_EAN_13 | Barcode.FORMAT_EAN_8 | Barcode.FORMAT_CODE_128;
        assertEquals(defaults, BarcodeUtils.getIntCheckedBarCodeFormat(context));

        ((CheckBox) settings.findViewById(R.id.checkbox_ean_13)).setChecked(false);
        // Unchecking a box clears just its bit from the mask at once, with no save step.
        assertEquals(defaults & ~Barcode.FORMAT_EAN_13, BarcodeUtils.getIntCheckedBarCodeFormat(context));
        settings.findViewById(R.id.select_all_format_button).performClick();
        // With three formats still checked, the first press clears every box (mask 0) and relabels
        // the button "Select All".
        assertEquals(0, BarcodeUtils.getIntCheckedBarCodeFormat(context));
        assertEquals("Select All", text(settings, R.id.select_all_format_button));
        settings.findViewById(R.id.select_all_format_button).performClick();
        // 8191 is 2^13 − 1, the OR of ML Kit's thirteen single-format flags from 1 to 4096, so the
        // second press checks every format.
        assertEquals(8191, BarcodeUtils.getIntCheckedBarCodeFormat(context));
    }

    @Test
    public void controlsStoreWhatTheScanAndItsDetailsRead() {
        SettingsActivity settings = screen();
        View websiteOptions = settings.findViewById(R.id.linearLayout_open_website_options);
        // The website options stay hidden until "open website" is chosen as the action after a
        // scan.
        assertEquals(View.GONE, websiteOptions.getVisibility());

        ((RadioGroup) settings.findViewById(R.id.radioGroup_options_after_item_scanned)).check(R.id.radio_open_website);
        ((RadioGroup) settings.findViewById(R.id.radioGroup_open_website_options)).check(R.id.radio_only_product);
        ((CheckBox) settings.findViewById(R.id.checkbox_save_picture)).setChecked(false);
        ((CheckBox) settings.findViewById(R.id.checkbox_save_time)).setChecked(false);

        assertEquals(View.VISIBLE, websiteOptions.getVisibility());
        // Each change is stored right away under these keys and values, with no save button
        // involved.
        assertEquals("webSearch", prefs().getString("action_after_scan", null));
        assertEquals("products", prefs().getString("action_after_scan_open_web_for", null));
        assertFalse(prefs().getBoolean("save_picture", true));
        assertFalse(prefs().getBoolean("save_time", true));
        // Turning off picture saving also hides the JPEG quality slider.
        assertEquals(View.GONE, settings.findViewById(R.id.jpeg_quality_seekbar).getVisibility());

        SettingsActivity again = screen();
        // The second instance reloads from preferences: location, never touched, is checked by
        // default, while the time box and website options come back as they were left.
        assertTrue(((CheckBox) again.findViewById(R.id.checkbox_save_location)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.checkbox_save_time)).isChecked());
        assertEquals(View.VISIBLE, again.findViewById(R.id.linearLayout_open_website_options).getVisibility());
    }

    @Test
    public void statisticsCountScansAndUniqueValuesPerFormat() {
        // store takes a value, a format and an image path; the rows a, a and b under QR_CODE give
        // 3 shots and 2 unique values.
        store("a", "QR_CODE", "");
        store("a", "QR_CODE", "");
        store("b", "QR_CODE", "");
        // An empty format and UNKNOWN_FORMAT end up in one UNKNOWN_FORMAT row: 2 shots and 2
        // unique values (c and d).
        store("c", "", "");
        store("d", "UNKNOWN_FORMAT", "");
        TableLayout table = screen().findViewById(R.id.stats_table);

        // One header row plus one row per format gives 3 rows in all.
        assertEquals(3, table.getChildCount());
        String[][] expected = {{"Bar Code Format", "Shots", "Unique"}, {"QR_CODE", "3", "2"}, {"UNKNOWN_FORMAT", "2", "2"}};
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                TextView cell = (TextView) ((TableRow) table.getChildAt(row)).getChildAt(column);
                assertEquals(expected[row][column], cell.getText().toString());
            }
        }
    }

    @Test
    public void deleteAllHistoryAsksThenClearsRowsAndFiles() throws Exception {
        File picture = new File(context.getExternalFilesDir(null), "barcode_1.jpg");
        // A subfolder in the same directory must survive the delete.
        File folder = new File(context.getExternalFilesDir(null), "kept");
        assertTrue(picture.createNewFile() && folder.mkdir());
        store("a", "QR_CODE", picture.getPath());
        SettingsActivity settings = screen();

        settings.findViewById(R.id.button_delete_all_history).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The delete runs from the dialog's positive button; idling then lets any work it posts
        // finish before the checks.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, DatabaseHelper.getInstance(context).getScannedBarcodeCount());
        // The row's picture file is gone along with the row.
        assertFalse(picture.exists());
        assertTrue(folder.exists());
    }
}
