/*
 * Turns on edge-to-edge drawing for an activity and pads a view so its content stays clear of the
 * system bars and the display cutout. The padding is rebuilt from the view's starting padding each
 * time insets arrive. Top and bottom insets are added only when requested, while left and right
 * are always added.
 */
package com.quadatix.scanner.utils;

import android.view.View;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class EdgeToEdgeHelper {

    public static void enable(AppCompatActivity activity,
                              boolean consumeTop,
                              boolean consumeBottom) {
        // Targets the activity's content frame, so the whole layout is padded.
        View root = activity.findViewById(android.R.id.content);
        enableForView(activity, root, consumeTop, consumeBottom);
    }

    public static void enableForView(AppCompatActivity activity,
                                     View view,
                                     boolean consumeTop,
                                     boolean consumeBottom) {
        EdgeToEdge.enable(activity);

        // Remember the view's *original* padding so insets are added to it rather than read from it.
        // This keeps the layout's own padding intact when insets are applied repeatedly.
        final int basePadLeft = view.getPaddingLeft();
        final int basePadTop = view.getPaddingTop();
        final int basePadRight = view.getPaddingRight();
        final int basePadBottom = view.getPaddingBottom();

        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets bars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() |
                            WindowInsetsCompat.Type.displayCutout()
            );

            // Example: a base top padding of 16 and a status bar of 24 give 40 with consumeTop,
            // and 16 without, which leaves that edge drawn under the bar.
            v.setPadding(
                    basePadLeft + bars.left,
                    consumeTop ? basePadTop + bars.top : basePadTop,
                    basePadRight + bars.right,
                    consumeBottom ? basePadBottom + bars.bottom : basePadBottom
            );

            // Insets are passed on unconsumed, so child views still receive them.
            return insets;
        });
    }
}
