package com.quadatix.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;

import com.quadatix.scanner.activities.BarcodeActivity;
import com.quadatix.scanner.activities.BarcodeBuilderActivity;
import com.quadatix.scanner.activities.FullScreenImageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;

public class BuilderTest extends AppTest {

    private static Button formatButton(Activity builder, String format) {
        GridLayout grid = builder.findViewById(R.id.barcode_format_grid);
        for (int i = 0; i < grid.getChildCount(); i++) {
            Button button = (Button) grid.getChildAt(i);
            if (button.getText().toString().equals(format)) return button;
        }
        throw new AssertionError(format);
    }

    private static String checksumHint(Activity builder, String format, String value) {
        formatButton(builder, format).performClick();
        ((EditText) builder.findViewById(R.id.barcode_value_input)).setText(value);
        View hint = builder.findViewById(R.id.checksum_text_view);
        return hint.getVisibility() == View.VISIBLE ? text(builder, R.id.checksum_text_view) : null;
    }

    /** The share chooser's ACTION_SEND stream, a content URI of the app's FileProvider. */
    private static Uri share(FullScreenImageActivity fullScreen) {
        fullScreen.findViewById(R.id.share_button).performClick();
        Intent chooser = shadowOf(fullScreen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("com.quadatix.scanner.fileprovider", stream.getAuthority());
        return stream;
    }

    @Test
    public void typedValueIsDrawnAndOpensFullScreenForSharing() throws Exception {
        prefs().edit().putString("start_screen", "Menu").commit();
        Activity menu = launch();
        menu.findViewById(R.id.barcode_builder_button).performClick();
        BarcodeBuilderActivity builder = follow(menu);
        ImageView image = builder.findViewById(R.id.barcode_image_view);
        assertEquals(R.drawable.ic_no_image, shadowOf(image.getDrawable()).getCreatedFromResId());

        ((EditText) builder.findViewById(R.id.barcode_value_input)).setText("Hello");
        assertEquals(600, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        image.performClick();
        FullScreenImageActivity fullScreen = follow(builder);

        assertFalse(read(share(fullScreen)).isEmpty());
    }

    @Test
    public void scanPictureOpensFullScreenForSharing() throws Exception {
        File picture = new File(context.getExternalFilesDir(null), "barcode_1.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(new byte[] {1, 2, 3});
        }
        BarcodeActivity details = Robolectric.buildActivity(BarcodeActivity.class,
                new Intent(context, BarcodeActivity.class).putExtra("id", store("x", "QR_CODE", picture.getPath()).getId())).setup().get();
        details.findViewById(R.id.image_view_scanned).performClick();

        assertEquals("\u0001\u0002\u0003", read(share(follow(details))));
    }

    @Test
    public void checkDigitHintsForEanAndUpc() {
        BarcodeBuilderActivity builder = Robolectric.buildActivity(BarcodeBuilderActivity.class).setup().get();
        assertEquals("+ Checksum Key 1", checksumHint(builder, "EAN_13", "400638133393"));
        assertEquals("+ Checksum Key 7", checksumHint(builder, "EAN_8", "7351353"));
        assertEquals("+ Checksum Key 2", checksumHint(builder, "UPC_A", "03600029145"));
        assertNull(checksumHint(builder, "EAN_13", "4006381333931"));
        assertNull(checksumHint(builder, "QR_CODE", "400638133393"));
    }

    @Test
    public void valueTheFormatRejectsShowsNoImageAndDoesNotOpen() {
        BarcodeBuilderActivity builder = Robolectric.buildActivity(BarcodeBuilderActivity.class).setup().get();
        checksumHint(builder, "EAN_8", "12ab");
        ImageView image = builder.findViewById(R.id.barcode_image_view);

        assertEquals(R.drawable.ic_no_image, shadowOf(image.getDrawable()).getCreatedFromResId());
        image.performClick();
        assertNull(shadowOf(builder).getNextStartedActivity());
    }

    @Test
    public void chosenFormatIsRememberedAcrossLaunches() {
        BarcodeBuilderActivity first = Robolectric.buildActivity(BarcodeBuilderActivity.class).setup().get();
        formatButton(first, "CODE_128").performClick();

        BarcodeBuilderActivity next = Robolectric.buildActivity(BarcodeBuilderActivity.class).setup().get();
        assertEquals(R.drawable.btn_selected, shadowOf(formatButton(next, "CODE_128").getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.btn_default, shadowOf(formatButton(next, "QR_CODE").getBackground()).getCreatedFromResId());
        ((EditText) next.findViewById(R.id.barcode_value_input)).setText("ABC-123");
        assertNotNull(((BitmapDrawable) ((ImageView) next.findViewById(R.id.barcode_image_view)).getDrawable()).getBitmap());
    }
}
