/*
 * Tests the database helper in a fresh process each time, as set up by AppTest. The first test
 * stores two rows with an unknown place and launches the app, which enqueues unique work named
 * "geocode". It then drives that work with the WorkManager test driver and checks which rows the
 * stubbed geocoder resolved. The second test writes a version-1 table by hand before the helper
 * first opens the file, so opening the helper runs the upgrade.
 */
package com.quadatix.scanner;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.quadatix.scanner.db.DatabaseHelper;
import com.quadatix.scanner.db.ScannedBarcode;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * Swaps every Geocoder for GeocoderService, so the worker's lookups answer with
 * GeocoderService.addressLine.
 */
@Config(shadows = GeocoderService.class)
public class DatabaseTest extends AppTest {

    @Test
    public void geocodeWorkerScheduledAtLaunchFillsUnknownPlaces() throws Exception {
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        db.insertScannedBarcode(new ScannedBarcode(-99, "a", "2026-12-01 10:00:00", "52.5, 13.25", "", DatabaseHelper.UNKNOWN_LOCATION, "QR_CODE"));
        // These coordinates are not numbers, so no latitude and longitude can be read from them,
        // and this row is expected to keep the unknown place.
        db.insertScannedBarcode(new ScannedBarcode(-99, "b", "2026-12-01 10:01:00", "north, east", "", DatabaseHelper.UNKNOWN_LOCATION, "QR_CODE"));
        // Set before the launch, so the address is in place by the time the worker asks.
        GeocoderService.addressLine = "Pariser Platz 1, Berlin";
        launch();

        WorkInfo work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("geocode").get().get(0);
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(context);
        // The test WorkManager runs the work inside these driver calls, so the rows can be read
        // right after. The period-delay call means the work is periodic.
        driver.setAllConstraintsMet(work.getId());
        driver.setPeriodDelayMet(work.getId());

        List<ScannedBarcode> rows = db.getAllScannedBarcodes();
        // Index 0 is row "b", the newer one, which could not be resolved. Index 1 is row "a",
        // which the worker filled in.
        assertEquals(DatabaseHelper.UNKNOWN_LOCATION, rows.get(0).getPlainLocation());
        assertEquals("Pariser Platz 1, Berlin", rows.get(1).getPlainLocation());
    }

    @Test
    public void versionOneDatabaseGainsTheNewColumnsAndKeepsItsRows() {
        // Opens the file under the helper's database name before any helper exists, with only the
        // five columns of the first schema.
        try (SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("barcode_scanner.db"), null)) {
            v1.execSQL("CREATE TABLE scanned_barcodes (id INTEGER PRIMARY KEY AUTOINCREMENT, value TEXT, timestamp TEXT, location TEXT, image_path TEXT)");
            v1.execSQL("INSERT INTO scanned_barcodes (value, timestamp, location, image_path) VALUES (?, ?, ?, ?)",
                    new Object[] {"old", "2025-01-01 09:00:00", "1, 2", ""});
            // Version 1 makes the helper treat the file as old when getInstance opens it.
            v1.setVersion(1);
        }

        DatabaseHelper db = DatabaseHelper.getInstance(context);
        ScannedBarcode old = db.getLatestScannedBarcode();
        assertEquals("old", old.getValue());
        // The added columns read back as empty strings, not null, for rows that existed before the
        // upgrade.
        assertEquals("", old.getPlainLocation());
        assertEquals("", old.getBarcodeFormat());
        // The added location column must also be writable on a migrated row.
        db.updateBarcodeLocation(old.getId(), "Berlin");
        assertEquals("Berlin", db.getScannedBarcodeById(old.getId()).getPlainLocation());
    }
}
