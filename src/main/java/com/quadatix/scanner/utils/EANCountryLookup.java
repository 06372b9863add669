/*
 * Maps a numeric code to a country name using a CSV asset that is loaded once into a shared
 * instance. Each line holds a single code or a start-end range, then a country. Single codes go
 * into an exact-match map and ranges into a map that is scanned entry by entry. getCountryByCode
 * tries the exact map before the ranges and falls back to "Unknown Code".
 */
package com.quadatix.scanner.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class EANCountryLookup {
    private Map<Integer, String> countryMap = new HashMap<>();
    /**
     * Keys are arrays, which compare by identity, so this map is only iterated and never looked up
     * by key.
     */
    private Map<int[], String> rangeMap = new HashMap<>();
    private static EANCountryLookup instance;

    private EANCountryLookup(Context context) {
        loadCountryData(context);
    }

    public static synchronized EANCountryLookup getInstance(Context context) {
        if (instance == null) {
            instance = new EANCountryLookup(context);
        }
        return instance;
    }

    private void loadCountryData(Context context) {
        // Loads only while both maps are empty, so the CSV is parsed at most once per instance.
        if (countryMap.isEmpty() && rangeMap.isEmpty()) {
            try {
                InputStream inputStream = context.getAssets().open("EAN_countries.csv");
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] parts = line.split(",");
                    String codePart = parts[0];
                    // Only the second comma field is kept, so any text after a further comma is
                    // not part of the name.
                    String countryName = parts[1].trim();

                    if (codePart.contains("-")) {
                        // This is a range
                        String[] rangeParts = codePart.split("-");
                        // Non-digit characters are stripped before parsing, so a code part such as
                        // "300 - 379" yields 300 and 379.
                        int start = Integer.parseInt(rangeParts[0].replaceAll("[^\\d]", "").trim());
                        int end = Integer.parseInt(rangeParts[1].replaceAll("[^\\d]", "").trim());
                        rangeMap.put(new int[]{start, end}, countryName);
                    } else {
                        // This is a single code
                        int singleCode = Integer.parseInt(codePart.replaceAll("[^\\d]", "").trim());
                        countryMap.put(singleCode, countryName);
                    }
                }
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public String getCountryByCode(String barcode) {
        // Input that is empty or holds any non-digit character skips both lookups and returns
        // "Unknown Code".
        if (barcode.matches("\\d+")) {
            int code = Integer.parseInt(barcode);

            // Check if the code is in the exact match map
            if (countryMap.containsKey(code)) {
                return countryMap.get(code);
            }

            // Check if the code falls within any range
            for (Map.Entry<int[], String> entry : rangeMap.entrySet()) {
                int[] range = entry.getKey();
                if (code >= range[0] && code <= range[1]) {
                    return entry.getValue();
                }
            }
        }
        return "Unknown Code";
    }
}
