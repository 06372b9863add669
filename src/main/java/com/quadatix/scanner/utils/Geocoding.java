/*
 * Turns coordinates into the first line of an address through the platform Geocoder. It uses the
 * listener-based API from API 33 on and the blocking call below that. Both paths yield null on
 * failure, so getAddressLine returns null when there is no geocoder, an error, a timeout or no
 * result. It blocks the calling thread, which is why GeocodeWorker calls it from its background
 * doWork.
 */
package com.quadatix.scanner.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Reverse-geocoding using whatever is device doing that work fo us
 *
 */
public class Geocoding {
    private static final String TAG = "Geocoding";
    private static final long TIMEOUT_SECONDS = 15;

    /**
     * Returns a human-readable address for latitude an longitude
     * Blocks the caller thread up to TIMEOUT_SECONDS on devices that use the async API (API 33+).
     * On the legacy synchronous API the call is not bounded by TIMEOUT_SECONDS.
     *
     */
    public static String getAddressLine(Context ctx, double lat, double lng) {
        // Without a geocoder backend on the device there is nothing to ask.
        if (!Geocoder.isPresent()) return null;

        Geocoder geocoder = new Geocoder(ctx, Locale.getDefault());
        List<Address> addresses;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            addresses = getFromLocationAsync(geocoder, lat, lng);
        } else {
            addresses = getFromLocationLegacy(geocoder, lat, lng);
        }

        if (addresses == null || addresses.isEmpty()) return null;
        // Both paths request at most one result, so this takes the first line of that single
        // address.
        return addresses.get(0).getAddressLine(0);
    }

    @RequiresApi(33)
    private static List<Address> getFromLocationAsync(Geocoder geocoder, double lat, double lng) {
        // The latch of one turns the callback into a blocking return: onGeocode and onError both
        // release it, so the wait ends at the first callback or after 15 seconds.
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<List<Address>> holder = new AtomicReference<>();

        geocoder.getFromLocation(lat, lng, 1, new Geocoder.GeocodeListener() {
            @Override
            public void onGeocode(@NonNull List<Address> addresses) {
                holder.set(addresses);
                done.countDown();
            }
            @Override
            public void onError(@Nullable String errorMessage) {
                Log.w(TAG, "Geocoding failed: " + errorMessage);
                done.countDown();
            }
        });

        try {
            // On timeout the holder is normally still empty, so null is returned; a callback
            // arriving later sets a value nothing reads.
            if (!done.await(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                Log.w(TAG, "Geocoding timed out");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller and falls through to return whatever the
            // holder has, usually null.
            Thread.currentThread().interrupt();
        }
        return holder.get();
    }

    @SuppressWarnings("deprecation")
    private static List<Address> getFromLocationLegacy(Geocoder geocoder, double lat, double lng) {
        try {
            // Blocking lookup; IOException, for example with no network, and
            // IllegalArgumentException, for latitude or longitude out of range, both become null.
            return geocoder.getFromLocation(lat, lng, 1);
        } catch (IOException | IllegalArgumentException e) {
            Log.w(TAG, "Geocoding failed", e);
            return null;
        }
    }
}
