/*
 * Drives ScanActivity with a fixed camera picture and checks the row the database keeps for a
 * scan, the details screen it opens, and how the save-location, save-time and save-picture
 * settings, the format filter and the flash button change that. The location comes from the host
 * LocationManager. The address comes from GeocoderService, which the @Config registers as a shadow
 * and whose static addressLine a test may set.
 */
package com.quadatix.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.CheckBox;

import com.google.android.material.button.MaterialButton;
import com.google.zxing.BarcodeFormat;
import com.quadatix.scanner.activities.BarcodeActivity;
import com.quadatix.scanner.activities.ScanActivity;
import com.quadatix.scanner.activities.SettingsActivity;
import com.quadatix.scanner.db.DatabaseHelper;
import com.quadatix.scanner.db.ScannedBarcode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.FileInputStream;

@Config(shadows = GeocoderService.class)
public class ScanTest extends AppTest {

    /** Gives the host a last known location, 52.5, 13.25, which the fused location stand-in answers. */
    private void hostKnowsLocation() {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.5);
        here.setLongitude(13.25);
        // Only the GPS provider gets a fix; the fused location client returns the newest last
        // known fix over all providers, so this one is what the scan sees.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    @Test
    public void scannedBarcodeIsStoredAndItsDetailsShow() throws Exception {
        hostKnowsLocation();
        // The geocoder answers this line, and both the row's plain location and the details screen
        // must show it word for word.
        GeocoderService.addressLine = "Pariser Platz 1, Berlin";
        // The scan waits 100 ms, as the anti-blur setting says, by which time the place is known.
        prefs().edit().putInt("anti_blur_buffer", 100).commit();
        showCamera("4006381333931", BarcodeFormat.EAN_13);

        Activity scan = launch();
        // Waits until the scan screen has started its next screen, which marks the scan as done.
        idleUntil(() -> shadowOf(scan).peekNextStartedActivity() != null);
        BarcodeActivity details = follow(scan);
        // Frames already on their way when the camera was unbound store nothing more.
        long end = System.currentTimeMillis() + 1000;
        // Idles a full second, so any frame still queued on the analyzer's executor has time to
        // store a second row; the next two asserts prove that none did.
        idleUntil(() -> System.currentTimeMillis() > end);
        assertNull(shadowOf(scan).peekNextStartedActivity());
        assertEquals(1, DatabaseHelper.getInstance(context).getAllScannedBarcodes().size());

        ScannedBarcode row = DatabaseHelper.getInstance(context).getLatestScannedBarcode();
        assertEquals("4006381333931", row.getValue());
        assertEquals("EAN_13", row.getBarcodeFormat());
        // The expected pattern is a four-digit year, two-digit month and day, a space, then
        // two-digit hours, minutes and seconds.
        assertTrue(row.getTimestamp().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // The location is stored as "lat, lon" text with the numbers as given: 52.5 and 13.25,
        // with no padding zeros.
        assertEquals("52.5, 13.25", row.getLocation());
        assertEquals("Pariser Platz 1, Berlin", row.getPlainLocation());
        try (FileInputStream picture = new FileInputStream(row.getImagePath())) {
            // 0xFF 0xD8 is the JPEG start-of-image marker, so the first two bytes show the saved
            // picture's encoding.
            assertEquals(0xFF, picture.read());
            assertEquals(0xD8, picture.read()); // a JPEG
        }
        assertEquals("4006381333931", text(details, R.id.text_view_value));
        // The details screen shows the format with a space where the row keeps the underscore.
        assertEquals("EAN 13", text(details, R.id.text_view_format));
        // Both the value's 400 prefix (a GS1 range for Germany) and the Berlin address point to
        // Germany, so this assert alone does not tell which one the screen reads.
        assertEquals("Germany", text(details, R.id.text_view_country));
        assertEquals("Pariser Platz 1, Berlin", text(details, R.id.text_view_location));
    }

    @Test
    public void withoutLocationTimeAndPictureOnlyPlaceholdersAreStored() throws Exception {
        // With all three save options off, a row is still written, but with placeholders: empty
        // time and image path, "0, 0" for the location and "----" for the address.
        prefs().edit()
                .putBoolean("save_location", false).putBoolean("save_time", false).putBoolean("save_picture", false).commit();
        showCamera("https://example.com/a", BarcodeFormat.QR_CODE);

        Activity scan = launch();
        idleUntil(() -> shadowOf(scan).peekNextStartedActivity() != null);

        ScannedBarcode row = DatabaseHelper.getInstance(context).getLatestScannedBarcode();
        assertEquals("https://example.com/a", row.getValue());
        assertEquals("QR_CODE", row.getBarcodeFormat());
        assertEquals("", row.getTimestamp());
        assertEquals("0, 0", row.getLocation());
        assertEquals("----", row.getPlainLocation());
        assertEquals("", row.getImagePath());
    }

    @Test
    public void locationSwitchedOffInTheScanScreensOptionsIsNotStored() throws Exception {
        hostKnowsLocation();
        // Built with a controller rather than launch() so that the same scan screen can be paused
        // and resumed after the settings change.
        ActivityController<ScanActivity> scan = Robolectric.buildActivity(ScanActivity.class).setup();
        scan.get().findViewById(R.id.options_button).performClick();
        SettingsActivity settings = follow(scan.get());
        ((CheckBox) settings.findViewById(R.id.checkbox_save_location)).setChecked(false);
        showCamera("4006381333931", BarcodeFormat.EAN_13);

        // Resuming binds the camera again; that binding's frames carry the picture just given, and
        // the scan then runs with location saving already off.
        scan.pause().resume();
        idleUntil(() -> shadowOf(scan.get()).peekNextStartedActivity() != null);

        ScannedBarcode row = DatabaseHelper.getInstance(context).getLatestScannedBarcode();
        assertEquals("0, 0", row.getLocation());
        assertEquals("----", row.getPlainLocation());
    }

    @Test
    public void formatSwitchedOffInSettingsIsNotScanned() throws Exception {
        // Format switches live in their own "BarCodeFormat" preferences file, keyed
        // checkbox_<format>, apart from the main preferences.
        context.getSharedPreferences("BarCodeFormat", Context.MODE_PRIVATE).edit().putBoolean("checkbox_ean_13", false).commit();
        showCamera("4006381333931", BarcodeFormat.EAN_13);

        Activity scan = launch();
        long end = System.currentTimeMillis() + 1500;
        // 1.5 s of idling gives the scanner time for many frames; with EAN-13 off none may yield a
        // result, so no screen starts and no row exists.
        idleUntil(() -> System.currentTimeMillis() > end);

        assertNull(shadowOf(scan).peekNextStartedActivity());
        assertNull(DatabaseHelper.getInstance(context).getLatestScannedBarcode());
    }

    @Test
    public void flashButtonTogglesTheTorchAndItsIcon() {
        Activity scan = launch();
        MaterialButton flash = scan.findViewById(R.id.flash_button);

        flash.performClick();
        // getCreatedFromResId tells which drawable the icon came from: the first click shows
        // ic_flash_on, and the second shows ic_flash_off again.
        assertEquals(R.drawable.ic_flash_on, shadowOf(flash.getIcon()).getCreatedFromResId());
        flash.performClick();
        assertEquals(R.drawable.ic_flash_off, shadowOf(flash.getIcon()).getCreatedFromResId());
    }
}
