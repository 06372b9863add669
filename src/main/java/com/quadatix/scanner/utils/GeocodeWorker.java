/*
 * Background WorkManager job that replaces the UNKNOWN_LOCATION marker with a street address. It
 * loads the rows still marked, parses each raw "lat,lon" location and asks Geocoding for an
 * address. It writes the address into plain_location through the shared DatabaseHelper, and rows
 * it cannot resolve stay marked.
 */
package com.quadatix.scanner.utils;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.quadatix.scanner.db.DatabaseHelper;
import com.quadatix.scanner.db.ScannedBarcode;

import java.util.List;

public class GeocodeWorker extends Worker {
    private static final String TAG = "GeocodeWorker";

    private final DatabaseHelper databaseHelper;

    public GeocodeWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        databaseHelper = DatabaseHelper.getInstance(context);
    }

    @NonNull
    @Override
    public Result doWork() {
        List<ScannedBarcode> barcodes = databaseHelper.getBarcodesWithUnknownLocation();
        Log.i(TAG, "nb of barcodesWithUnknownLocation : " + barcodes.size());
        for (ScannedBarcode barcode : barcodes) {
            String location = barcode.getLocation(); // "lat,lon"
            String[] parts = location.split(",");
            // An empty location splits into one part, so rows without coordinates are skipped
            // here.
            if (parts.length != 2) continue;

            try {
                double lat = Double.parseDouble(parts[0].trim());
                double lon = Double.parseDouble(parts[1].trim());

                String address = Geocoding.getAddressLine(getApplicationContext(), lat, lon);
                // A null address, from no geocoder, a failure, a timeout or no result, leaves the
                // row marked.
                if (address != null) {
                    databaseHelper.updateBarcodeLocation(barcode.getId(), address);
                    Log.i(TAG, "Updated location for barcode ID " + barcode.getId());
                }
            } catch (NumberFormatException e) {
                Log.w(TAG, "Bad coordinates for barcode ID " + barcode.getId() + ": " + location);
            }
        }

        // Reports success even when some rows were skipped or unresolved; those rows keep the
        // marker.
        return Result.success();
    }
}
