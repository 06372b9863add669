package com.quadatix.scanner;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.content.FileProvider;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.zxing.BarcodeFormat;
import com.quadatix.scanner.activities.MainActivity;
import com.quadatix.scanner.db.DatabaseHelper;
import com.quadatix.scanner.db.ScannedBarcode;
import com.quadatix.scanner.utils.BarcodeGenerator;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Starts and drives the app as the Android host does; each test is a fresh process. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected final Context context = RuntimeEnvironment.getApplication();

    /**
     * Robolectric keeps static fields between tests, where a device starts a new process: the
     * database singleton is closed and dropped, and FileProvider forgets the last test's folders.
     * The device starts WorkManager at process start (androidx.startup's provider); Robolectric
     * creates providers only when asked, so WorkManager is started here. A user who allows the
     * camera and location prompts.
     */
    @Before
    public void freshProcess() {
        DatabaseHelper last = ReflectionHelpers.getStaticField(DatabaseHelper.class, "instance");
        if (last != null) last.close();
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        WorkManagerTestInitHelper.initializeTestWorkManager(context);
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void cameraAndGeocoderSeeNothing() {
        System.clearProperty(ProcessCameraProvider.PICTURE_PROPERTY);
        GeocoderService.addressLine = null;
    }

    /** Creates MainActivity as the launcher does, then the screen it opens. */
    protected static Activity launch() {
        return follow(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /** Creates and resumes the activity that {@code from} started last. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T follow(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) throw new AssertionError(from.getClass().getSimpleName() + " started no activity");
        try {
            Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(screen, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets time pass on the main looper, while other threads post to it, until the condition holds (10 s at most). */
    protected static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private int stored;

    /** The app's settings store, "ScannerPrefs". */
    protected SharedPreferences prefs() {
        return context.getSharedPreferences("ScannerPrefs", Context.MODE_PRIVATE);
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The whole content behind a content URI, as UTF-8 text. */
    protected String read(Uri uri) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Stores a scan as ScanActivity does, a minute after the last one, and returns its row. */
    protected ScannedBarcode store(String value, String format, String imagePath) {
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        String time = String.format("2026-12-01 %02d:%02d:00", 10 + stored / 60, stored++ % 60);
        db.insertScannedBarcode(new ScannedBarcode(-99, value, time, "52.5, 13.25", imagePath, "Berlin", format));
        return db.getLatestScannedBarcode();
    }

    /** Puts a picture of the barcode in front of the stand-in camera. */
    protected void showCamera(String value, BarcodeFormat format) throws Exception {
        Bitmap bitmap = BarcodeGenerator.generateBarcode(value, format, 600, 300);
        File file = new File(context.getCacheDir(), "camera.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        System.setProperty(ProcessCameraProvider.PICTURE_PROPERTY, file.getPath());
    }
}
