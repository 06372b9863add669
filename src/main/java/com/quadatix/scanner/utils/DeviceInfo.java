package com.quadatix.scanner.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Debug logging helpers plus private queries on device state.
 */
public class DeviceInfo {
    public static void myLog(String text) {
        myLog("", text);
    }

    /**
     * The tag is "DeviceInfo " followed by the suffix. The one-argument overload therefore leaves
     * a trailing space in the tag.
     */
    public static void myLog(String tagSuffix, String text) {
        Log.d("DeviceInfo " +tagSuffix, text);
    }

    public static void printDeviceInfo(Context context) {
        myLog("Device: " + Build.MANUFACTURER + " " + Build.MODEL);
        myLog("Android: " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")");
        myLog("Network country: " + getCountryFromTelephonyManager(context));
        myLog("Theme: " + getKindOfTheme(context));
    }

    /**
     * Retrieves the network country ISO code from the TelephonyManager.
     *
     * @param context The Application Context used to access system services.
     * @return The uppercase network country ISO code if available, otherwise null.
     */
    private static String getCountryFromTelephonyManager(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String countryIso = telephonyManager.getNetworkCountryIso();

        // An empty ISO string passes this check and comes back as "", not null.
        if (countryIso != null) {
            return countryIso.toUpperCase();
        }

        return null;
    }

    /**
     * Checks the system's current configuration and returns the theme mode.
     * This method inspects the UI Mode flags of the application context's
     * Configuration to determine whether the device is currently in Light or Dark mode.
     * @param context The application context used to access system resources and configuration.
     * @return A string, either "Dark" if the Dark Mode flag is active, or "Light" otherwise.
     */
    private static String getKindOfTheme(Context context) {
        // Masking keeps only the night-mode bits of uiMode, so the type-of-device bits do not
        // affect the switch.
        int currentNightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        switch (currentNightMode) {
            case Configuration.UI_MODE_NIGHT_NO:
                // Night mode is not active, we're using the light theme
                return "Light";
            case Configuration.UI_MODE_NIGHT_YES:
                // Night mode is active, we're using dark theme
                return "Dark";
            default:
                // UI_MODE_NIGHT_UNDEFINED falls back to the light theme
                return "Light";
        }
    }
}
