/*
 * Tests the history list, HistoryActivity, reached from the menu or opened directly. The row
 * helper forces a measure and layout pass so that the RecyclerView creates and binds its item
 * views, then returns one by child index. The tests check the newest-first order, the title count
 * and the shown format. They also check what clicks on a row, its value and its place do: open the
 * details screen, copy the value, open a link or open a map.
 */
package com.quadatix.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.quadatix.scanner.activities.BarcodeActivity;
import com.quadatix.scanner.activities.HistoryActivity;
import com.quadatix.scanner.db.ScannedBarcode;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;

public class HistoryTest extends AppTest {

    /**
     * Robolectric does not lay out views by itself, so nothing is bound until the list is
     * measured. The 5000-pixel height leaves room for every row. getChildAt counts attached views,
     * which match list positions only while the list is unscrolled.
     */
    private static View row(Activity history, int position) {
        RecyclerView list = history.findViewById(R.id.recyclerView_history);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        return list.getChildAt(position);
    }

    @Test
    public void historyFromTheMenuListsScansNewestFirstAndOpensOne() {
        prefs().edit().putString("start_screen", "Menu").commit();
        store("older", "CODE_128", "");
        ScannedBarcode newest = store("newest", "QR_CODE", "");
        Activity menu = launch();
        menu.findViewById(R.id.history_button).performClick();
        HistoryActivity history = follow(menu);

        // The title shows the number of stored rows in brackets.
        assertEquals("History (2)", text(history, R.id.history_title));
        View first = row(history, 0);
        assertEquals("newest", text(first, R.id.barcode_value));
        // The format name is shown with its underscore replaced by a space.
        assertEquals("QR CODE", text(first, R.id.barcode_format));
        assertEquals("older", text(row(history, 1), R.id.barcode_value));
        first.performClick();
        Intent details = shadowOf(history).getNextStartedActivity();
        assertEquals(BarcodeActivity.class.getName(), details.getComponent().getClassName());
        // The click passes the row's database id under "id", the extra the details screen reads.
        assertEquals(newest.getId(), details.getIntExtra("id", -1));
    }

    @Test
    public void rowValueCopiesAndOpensLinksPlaceOpensMapAndPictureShows() throws Exception {
        File picture = new File(context.getExternalFilesDir(null), "barcode_1.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A real JPEG is written so the row can decode the picture and show it.
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        store("plain text", "CODE_128", "");
        // Stored last, so it is the newest row and sits at position 0.
        store("https://example.com/x", "QR_CODE", picture.getPath());
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

        View link = row(history, 0);
        // Only a row with a picture path is expected to show its image view.
        assertEquals(View.VISIBLE, link.findViewById(R.id.barcode_image).getVisibility());
        // A click on the value copies it. Because this value is a URL, the click also opens it
        // with ACTION_VIEW.
        link.findViewById(R.id.barcode_value).performClick();
        assertEquals("https://example.com/x", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        Intent opened = shadowOf(history).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/x", opened.getDataString());

        View text = row(history, 1);
        text.findViewById(R.id.barcode_value).performClick();
        assertEquals("plain text", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Plain text is only copied, and no activity is started.
        assertNull(shadowOf(history).getNextStartedActivity());

        text.findViewById(R.id.plain_location).performClick();
        Intent map = shadowOf(history).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // A click on the place opens a geo URI that searches for the stored coordinates "52.5,
        // 13.25", with the comma encoded as %2C and the space as %20.
        assertEquals("geo:0,0?q=52.5%2C%2013.25", map.getDataString());
    }
}
