package com.quadatix.scanner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app under Robolectric as the Android host does (camera and location allowed), and
 * prints each screen it shows with its visible texts: the start screen, then any screen that it
 * opens by itself within five seconds (from any screen shown), such as a scan's details when the stand-in camera is given
 * a picture (see AppTest for what the host sets up). Not part of the test run; the README gives the command.
 */
public class StartApp extends AppTest {
    @Test
    public void start() throws InterruptedException {
        List<Activity> screens = new ArrayList<>(List.of(launch()));
        print(screens.get(0));
        long end = System.currentTimeMillis() + 5_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Activity screen : List.copyOf(screens)) {
                if (shadowOf(screen).peekNextStartedActivity() != null) {
                    screens.add(follow(screen));
                    print(screens.get(screens.size() - 1));
                }
            }
            Thread.sleep(20);
        }
    }

    private static void print(Activity screen) {
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        printTexts(screen.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
