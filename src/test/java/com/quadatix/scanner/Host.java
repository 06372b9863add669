package com.quadatix.scanner;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.work.testing.WorkManagerTestInitHelper;

import com.quadatix.scanner.activities.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** Starts and drives the app as the Android host does. */
public final class Host {
    private Host() {
    }

    /** A user who allows the camera and location prompts. */
    public static void grantScanPermissions() {
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Creates MainActivity as the launcher does, then the screen it opens. The device starts
     * WorkManager at process start (androidx.startup's provider); Robolectric creates providers only
     * when asked, so WorkManager is started here, fresh for each test.
     */
    public static Activity launch() {
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication());
        return follow(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /** Creates and resumes the activity that {@code from} started last. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) throw new AssertionError(from.getClass().getSimpleName() + " started no activity");
        try {
            Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(screen, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper, while other threads post to it, until the condition holds (10 s at most). */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
