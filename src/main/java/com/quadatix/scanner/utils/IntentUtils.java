/*
 * Starts an activity for an intent handled by another app, and shows a short toast instead of
 * crashing when no app can handle it.
 */
package com.quadatix.scanner.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.quadatix.scanner.R;

public class IntentUtils {
    public static void startExternal(Context context,Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.no_app_to_open, Toast.LENGTH_SHORT).show();
        }
    }
}
