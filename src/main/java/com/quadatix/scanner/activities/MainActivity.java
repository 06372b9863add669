/*
 * Acts as a launcher with no layout of its own. It reads the start_screen preference, schedules
 * the daily geocode work and starts a one-time cleanup of old generated images. Then it opens the
 * chosen screen and finishes. Both maintenance steps store a flag in ScannerPrefs so their
 * one-time parts run only once per install data.
 */
package com.quadatix.scanner.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.quadatix.scanner.utils.DeviceInfo;
import com.quadatix.scanner.utils.EdgeToEdgeHelper;
import com.quadatix.scanner.utils.GeocodeWorker;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class MainActivity extends AppCompatActivity {

    private static final String GEOCODE_WORK_NAME = "geocode";
    private static final String GEOCODE_DUPLICATES_CLEARED = "geocode_duplicates_cleared";
    private static final String GENERATED_IMAGES_CLEARED = "generated_images_cleared";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdgeHelper.enable(this, true, true);
        DeviceInfo.printDeviceInfo(this);

        SharedPreferences prefs = getSharedPreferences("ScannerPrefs", MODE_PRIVATE);
        String startScreen = prefs.getString("start_screen", "Scan"); // Default to "Scan"

        // Decide initial activity based on preference
        Intent intent;
        // Only the exact value Scan opens the scanner; Menu and any other stored value fall
        // through to the menu.
        switch (startScreen) {
            case "Scan":
                intent = new Intent(MainActivity.this, ScanActivity.class);
                break;
            case "Menu":
            default:
                intent = new Intent(MainActivity.this, MenuActivity.class);
                break;
        }

        // Schedule geocode worker
        scheduleGeocodeWorker();

        // Delete legacy generated PNGs
        deleteLegacyGeneratedImages(prefs);

        startActivity(intent);
        finish(); // Ensure MainActivity is removed from the stack
    }

    private void deleteLegacyGeneratedImages(SharedPreferences prefs) {
        // One-time cleanup, run on a background thread
        if (prefs.getBoolean(GENERATED_IMAGES_CLEARED, false)) return;
        // The flag is written before the deletion thread starts, so the cleanup is tried at most
        // once; files that cannot be deleted are only logged.
        prefs.edit().putBoolean(GENERATED_IMAGES_CLEARED, true).apply();

        // Resolved on the calling thread. It can be null when external storage is unavailable, and
        // then nothing is deleted.
        File dir = getExternalFilesDir(null);
        new Thread(() -> {
            // Matches names such as generated_barcode_5.png or recreated_barcode_5.png; other PNGs
            // in the directory are kept.
            File[] files = dir != null ? dir.listFiles((d, name) ->
                    name.endsWith(".png") && (name.startsWith("generated_barcode_")
                            || name.startsWith("recreated_barcode_"))) : null;
            if (files != null) {
                for (File f : files) {
                    if (!f.delete()) Log.w("MainActivity", "Could not delete " + f);
                }
            }
        }).start();
    }

    private void scheduleGeocodeWorker() {
        WorkManager workManager = WorkManager.getInstance(this);
        SharedPreferences prefs = getSharedPreferences("ScannerPrefs", MODE_PRIVATE);

        // Clear duplicate workers once
        if (!prefs.getBoolean(GEOCODE_DUPLICATES_CLEARED, false)) {
            // WorkManager tags every request with its worker's class name, so this removes all
            // geocode requests, including any enqueued without the unique name.
            workManager.cancelAllWorkByTag(GeocodeWorker.class.getName());
            prefs.edit().putBoolean(GEOCODE_DUPLICATES_CLEARED, true).apply();
        }

        // Enqueue (or update) a single unique periodic geocode task
        PeriodicWorkRequest geocodeWork = new PeriodicWorkRequest.Builder(
                GeocodeWorker.class, 24, TimeUnit.HOURS)
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED) // Only run with internet
                        .build())
                .build();

        // The unique name keeps a single periodic request however often the app starts; UPDATE
        // changes an existing request's spec instead of adding a duplicate.
        workManager.enqueueUniquePeriodicWork(
                GEOCODE_WORK_NAME,
                ExistingPeriodicWorkPolicy.UPDATE, // Update existing work if present
                geocodeWork);
    }

}
