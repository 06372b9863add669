/*
 * Tests the export screen, ExportActivity, for every output format and both the share and save
 * buttons. The export helper picks a format radio button and presses a button. It then waits on
 * the main looper until the export has started an activity, and returns that intent. shared
 * unwraps the intent from the chooser, and sharedText reads the shared file through its content
 * URI. Rows stored with AppTest.store get times one minute apart from 10:00 and the place
 * "Berlin", so the expected text can be written out in full.
 */
package com.quadatix.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import com.google.android.material.slider.Slider;
import com.quadatix.scanner.activities.ExportActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class ExportTest extends AppTest {

    /**
     * Rows must be stored before this call, because an empty history makes the screen finish at
     * once.
     */
    private ExportActivity screen() {
        return Robolectric.buildActivity(ExportActivity.class).setup().get();
    }

    /** Picks the format, presses the button and returns the intent the export starts. */
    private static Intent export(ExportActivity export, int format, int button) {
        ((RadioGroup) export.findViewById(R.id.radioGroup_format)).check(format);
        // The export's result reaches the main thread through posted work, so the test waits for
        // it. peekNextStartedActivity leaves the intent in the queue for the
        // getNextStartedActivity call below.
        export.findViewById(button).performClick();
        idleUntil(() -> shadowOf(export).peekNextStartedActivity() != null);
        return shadowOf(export).getNextStartedActivity();
    }

    /** The shared intent inside the chooser. */
    private static Intent shared(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    private String sharedText(ExportActivity export, int format) throws Exception {
        // Share sends the file as an EXTRA_STREAM content URI, and read loads all of it as UTF-8.
        return read(shared(export(export, format, R.id.button_share)).getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
    }

    @Test
    public void csvOfStoredScansIsSharedFromTheMenu() throws Exception {
        store("first", "QR_CODE", "");
        store("second", "EAN_13", "");
        prefs().edit().putString("start_screen", "Menu").commit();
        Activity menu = launch();
        menu.findViewById(R.id.export_button).performClick();
        ExportActivity export = follow(menu);

        Intent send = shared(export(export, R.id.radio_csv, R.id.button_share));
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/csv", send.getType());
        // With the default settings the header comes first, then rows newest first, with every
        // field in double quotes.
        assertEquals("Date,Value,Format,Location\n"
                + "\"2026-12-01 10:01:00\",\"second\",\"EAN_13\",\"Berlin\"\n"
                + "\"2026-12-01 10:00:00\",\"first\",\"QR_CODE\",\"Berlin\"\n",
                read(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)));
    }

    @Test
    public void countAndOrderPickTheNewestScans() throws Exception {
        // Stored at 10:00, 10:01 and 10:02.
        for (String value : new String[] {"a", "b", "c"}) store(value, "QR_CODE", "");
        ExportActivity export = screen();
        assertEquals("Items to export: 3", text(export, R.id.text_item_count));
        ((Slider) export.findViewById(R.id.export_count_slider)).setValue(2);
        ((CheckBox) export.findViewById(R.id.checkbox_sort_newest)).setChecked(false);

        // A count of 2 keeps the two newest rows, b and c. With newest-first unchecked they come
        // out oldest first, so c ends the file. Splitting gives 3 lines: the header and two rows.
        String csv = sharedText(export, R.id.radio_csv);
        assertTrue(csv, csv.endsWith("\"b\",\"QR_CODE\",\"Berlin\"\n\"2026-12-01 10:02:00\",\"c\",\"QR_CODE\",\"Berlin\"\n"));
        assertEquals(3, csv.split("\n").length);
    }

    @Test
    public void textTableCutsLongCellsAndAddsStatistics() throws Exception {
        // The same 25-character value twice, so the statistics count 2 scans but 1 unique value.
        store("1234567890123456789012345", "CODE_128", "");
        store("1234567890123456789012345", "CODE_128", "");
        ExportActivity export = screen();
        ((CheckBox) export.findViewById(R.id.checkbox_include_stats)).setChecked(true);

        String text = sharedText(export, R.id.radio_text);
        // The value cell is cut to 17 characters plus "...", 20 in all, matching the padding of
        // the date and location columns.
        assertTrue(text, text.contains("| 2026-12-01 10:01:00  | 12345678901234567... | CODE_128     | Berlin               |\n"));
        assertTrue(text, text.endsWith("Statistics\n----------\nCODE_128        : 2 scans (1 unique)\n"));
    }

    @Test
    public void csvQuotesAndHtmlEscapesValues() throws Exception {
        // The value holds a double quote, a comma and HTML special characters.
        store("say \"hi\", <b>&", "QR_CODE", "");
        ExportActivity export = screen();

        // CSV doubles the inner quotes and keeps the comma and angle brackets as they are inside
        // the quoted field.
        assertTrue(sharedText(export, R.id.radio_csv).contains(",\"say \"\"hi\"\", <b>&\","));
        Intent html = shared(export(export, R.id.radio_html, R.id.button_share));
        assertEquals("text/html", html.getType());
        // HTML goes in EXTRA_HTML_TEXT with quotes, angle brackets and ampersand turned into
        // entities.
        assertTrue(html.getStringExtra(Intent.EXTRA_HTML_TEXT).contains("<td>say &quot;hi&quot;, &lt;b&gt;&amp;</td>"));
    }

    @Test
    public void picturesBeyondTheSizeLimitAreSkipped() throws Exception {
        // The limit is 1 MB and each picture is 400 KiB. Two pictures make 800 KiB and fit, while
        // a third would make 1200 KiB, so one is skipped.
        prefs().edit().putInt("max_export_images_mb", 1).commit();
        for (int i = 0; i < 3; i++) {
            File picture = new File(context.getExternalFilesDir(null), "barcode_" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(picture)) {
                out.write(new byte[400 * 1024]);
            }
            store("v" + i, "QR_CODE", picture.getPath());
        }
        ExportActivity export = screen();
        ((CheckBox) export.findViewById(R.id.checkbox_include_images)).setChecked(true);

        Intent send = shared(export(export, R.id.radio_text, R.id.button_share));
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
        // Three streams are the exported text file plus the two pictures that fit, sent together
        // as ACTION_SEND_MULTIPLE.
        assertEquals(3, streams.size());
        assertEquals("1 pictures skipped: over the size limit", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pdfBreaksManyRowsOverPages() throws Exception {
        for (int i = 0; i < 40; i++) store("v" + i, "QR_CODE", "");
        ExportActivity export = screen();
        ((Slider) export.findViewById(R.id.export_count_slider)).setValue(40);

        Intent send = shared(export(export, R.id.radio_pdf, R.id.button_share));
        assertEquals("application/pdf", send.getType());
        String pdf = read(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        assertTrue(pdf.startsWith("%PDF-"));
        // The PDF is read as text. "/Count 3 " in its page tree means the 40 rows were laid out on
        // three pages.
        assertTrue(pdf, pdf.contains("/Count 3 "));
    }

    @Test
    public void saveWritesToDownloadsThenOpensTheFile() throws Exception {
        store("saved value", "QR_CODE", "");
        ExportActivity export = screen();

        // Save writes through MediaStore, hence the "media" authority, and then opens the saved
        // file with ACTION_VIEW.
        Intent view = export(export, R.id.radio_csv, R.id.button_save);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/csv", view.getType());
        assertEquals("media", view.getData().getAuthority());
        assertTrue(read(view.getData()).contains("\"saved value\""));
        assertEquals(context.getString(R.string.export_saved_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyHistorySaysSoAndCloses() {
        // Nothing is stored, so the screen reports an empty history and finishes.
        ExportActivity export = screen();
        assertEquals(context.getString(R.string.export_history_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(export.isFinishing());
    }
}
