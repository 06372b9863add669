/*
 * Tests the barcode details screen, BarcodeActivity, opened by row id with the "id" extra. The
 * after-scan action stored in the "action_after_scan" pref runs only when the intent also carries
 * "from_scan_activity". The tests change that pref between launches and read the copied clip or
 * the intent that was started. Other tests cover the EAN prefix-to-country lookup, deleting a row
 * after confirming, the navigation buttons, and an id that has no row.
 */
package com.quadatix.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.quadatix.scanner.activities.BarcodeActivity;
import com.quadatix.scanner.activities.FullScreenImageActivity;
import com.quadatix.scanner.activities.HistoryActivity;
import com.quadatix.scanner.activities.MenuActivity;
import com.quadatix.scanner.activities.ScanActivity;
import com.quadatix.scanner.db.DatabaseHelper;
import com.quadatix.scanner.db.ScannedBarcode;
import com.quadatix.scanner.utils.EANCountryLookup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class DetailsTest extends AppTest {

    /**
     * Builds a fresh details screen for a stored row. The scan flag is added only when fromScan is
     * true, so false behaves like an opening from the history list.
     */
    private BarcodeActivity open(ScannedBarcode row, boolean fromScan) {
        Intent intent = new Intent(context, BarcodeActivity.class).putExtra("id", row.getId());
        if (fromScan) intent.putExtra("from_scan_activity", true);
        return Robolectric.buildActivity(BarcodeActivity.class, intent).setup().get();
    }

    @Test
    public void afterScanActionsRunOnlyWhenOpenedFromAScan() {
        ScannedBarcode row = store("4006381333931", "EAN_13", "");

        prefs().edit().putString("action_after_scan", "copyToClipboard").commit();
        // Even with copyToClipboard selected, opening without the scan flag must leave the
        // clipboard untouched.
        open(row, false);
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertFalse(clipboard.hasPrimaryClip());
        open(row, true);
        // The same pref with the scan flag copies the scanned value.
        assertEquals("4006381333931", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        prefs().edit().putString("action_after_scan", "openHistory").commit();
        BarcodeActivity details = open(row, true);
        // openHistory starts the history screen and closes the details screen, so Back does not
        // return to it.
        assertEquals(HistoryActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
        assertTrue(details.isFinishing());

        prefs().edit().putString("action_after_scan", "recreateBarcode").commit();
        details = open(row, true);
        Intent fullScreen = shadowOf(details).getNextStartedActivity();
        assertEquals(FullScreenImageActivity.class.getName(), fullScreen.getComponent().getClassName());
        // recreateBarcode draws the value into a picture file and opens it full screen, passing
        // the path as "image_path". The non-zero length proves the file was actually written.
        assertTrue(new File(fullScreen.getStringExtra("image_path")).length() > 0);
    }

    @Test
    public void webSearchAfterScanFollowsItsSubOption() {
        // The website row is a URL in a QR code. The product row is an EAN-13 number.
        ScannedBarcode website = store("https://example.com/page", "QR_CODE", "");
        ScannedBarcode product = store("4006381333931", "EAN_13", "");
        prefs().edit().putString("action_after_scan", "webSearch").commit();
        // Each index is one case: websites with the URL searches, websites with the EAN does not,
        // products with the EAN searches, products with the URL does not, and always with the EAN
        // searches.
        String[] subOptions = {"websites", "websites", "products", "products", "always"};
        ScannedBarcode[] rows = {website, product, product, website, product};
        boolean[] searched = {true, false, true, false, true};

        for (int i = 0; i < rows.length; i++) {
            prefs().edit().putString("action_after_scan_open_web_for", subOptions[i]).commit();
            Intent started = shadowOf(open(rows[i], true)).getNextStartedActivity();
            // The failure message names the sub-option and the value, so a wrong case can be
            // found.
            assertEquals(subOptions[i] + " " + rows[i].getValue(), searched[i], started != null);
            if (started != null) {
                // The search uses the system web-search action with the scanned value in the
                // "query" extra.
                assertEquals("android.intent.action.WEB_SEARCH", started.getAction());
                assertEquals(rows[i].getValue(), started.getStringExtra("query"));
            }
        }
    }

    @Test
    public void countryComesFromTheEanPrefix() {
        // The country is found from a three-character prefix passed as a string, so a leading zero
        // as in "007" is kept. Any prefix outside the table, including one with letters, gives
        // "Unknown Code".
        EANCountryLookup lookup = EANCountryLookup.getInstance(context);
        assertEquals("Poland", lookup.getCountryByCode("590"));
        assertEquals("Germany", lookup.getCountryByCode("440"));
        assertEquals("United States and Canada", lookup.getCountryByCode("007"));
        assertEquals("Unknown Code", lookup.getCountryByCode("150"));
        assertEquals("Unknown Code", lookup.getCountryByCode("ab1"));
    }

    @Test
    public void deleteAsksThenRemovesTheRowAndItsPicture() throws Exception {
        File picture = new File(context.getExternalFilesDir(null), "barcode_1.jpg");
        // createNewFile returns true only if the file did not exist yet, so the later exists()
        // check really tests this file.
        assertTrue(picture.createNewFile());
        ScannedBarcode row = store("4006381333931", "EAN_13", picture.getPath());
        BarcodeActivity details = open(row, false);

        details.findViewById(R.id.image_view_delete).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Cancelling the dialog must leave the picture in place. The idle call runs any work the
        // click posted before the check.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(picture.exists());
        details.findViewById(R.id.image_view_delete).performClick();
        // Confirming deletes the database row and its picture file, then finishes the screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(DatabaseHelper.getInstance(context).getScannedBarcodeById(row.getId()));
        assertFalse(picture.exists());
        assertTrue(details.isFinishing());
    }

    @Test
    public void scanAnotherAndMenuButtonsLeave() {
        BarcodeActivity details = open(store("x", "CODE_128", ""), false);
        details.findViewById(R.id.button_scan_another).performClick();
        // getNextStartedActivity takes each intent off the queue, so the next read sees only the
        // menu button's intent.
        assertEquals(ScanActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
        details.findViewById(R.id.button_menu).performClick();
        assertEquals(MenuActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void missingRecordSaysSoAndCloses() {
        // Nothing has been stored in this test, so no row has id 999.
        BarcodeActivity details = Robolectric.buildActivity(BarcodeActivity.class,
                new Intent(context, BarcodeActivity.class).putExtra("id", 999)).setup().get();

        // The screen shows the not-found text as a toast and finishes without showing anything.
        assertEquals(context.getString(R.string.barcode_not_found), ShadowToast.getTextOfLatestToast());
        assertTrue(details.isFinishing());
    }
}
