package com.quadatix.scanner;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The device's geocoding service in tests (Robolectric's answers only on the Geocoder instance a
 * test holds): every Geocoder answers the address line set here, for any place.
 */
@Implements(Geocoder.class)
public class GeocoderService {
    static String addressLine;

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected void getFromLocation(double latitude, double longitude, int maxResults, Geocoder.GeocodeListener listener) {
        List<Address> addresses = new ArrayList<>();
        if (addressLine != null) {
            Address address = new Address(Locale.getDefault());
            address.setAddressLine(0, addressLine);
            addresses.add(address);
        }
        listener.onGeocode(addresses);
    }
}
