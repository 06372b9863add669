/*
 * Checks what a cold start of the app does: which screen opens by default, the geocode work and
 * log line it leaves, a one-time cleanup of old generated picture files, and that each menu button
 * starts its own screen. The tests use the launch, idle and preference helpers inherited from
 * AppTest, with the context that AppTest shares.
 */
package com.quadatix.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Button;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.quadatix.scanner.activities.BarcodeBuilderActivity;
import com.quadatix.scanner.activities.ExportActivity;
import com.quadatix.scanner.activities.HistoryActivity;
import com.quadatix.scanner.activities.MenuActivity;
import com.quadatix.scanner.activities.ScanActivity;
import com.quadatix.scanner.activities.SettingsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.List;

public class LaunchTest extends AppTest {

    @Test
    public void launchOpensScanByDefaultAndSchedulesGeocoding() throws Exception {
        Activity screen = launch();

        assertTrue(screen instanceof ScanActivity);
        // The work is unique under the name "geocode", so exactly one entry must exist, and it
        // must still be waiting (ENQUEUED) rather than already run.
        List<WorkInfo> work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("geocode").get();
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
        // The tag ends in a space, so only log lines whose tag has that same trailing space are
        // found here.
        assertTrue(ShadowLog.getLogsForTag("DeviceInfo ").stream().anyMatch(log -> log.msg.equals("Theme: Light")));
    }

    @Test
    public void legacyGeneratedPicturesAreDeletedOnce() throws Exception {
        File folder = context.getExternalFilesDir(null);
        File generated = new File(folder, "generated_barcode_1.png");
        File recreated = new File(folder, "recreated_barcode_2.png");
        File scan = new File(folder, "barcode_3.jpg");
        // Because of the short-circuiting &&, a failed creation skips the rest; all three files
        // must be new for the test to start from a known folder.
        assertTrue(generated.createNewFile() && recreated.createNewFile() && scan.createNewFile());

        launch();
        // Only the generated_ and recreated_ pictures are removed; the plain barcode_ picture must
        // survive.
        idleUntil(() -> !generated.exists() && !recreated.exists());
        assertTrue(scan.exists());

        assertTrue(generated.createNewFile());
        launch();
        // On the second launch a freshly made generated_ file stays, so the cleanup does not run
        // again; the 200 ms sleep gives any background deletion time to act before the check.
        Thread.sleep(200);
        assertTrue(generated.exists());
    }

    @Test
    public void menuButtonsOpenTheirScreens() {
        prefs().edit().putString("start_screen", "Menu").commit();
        Activity menu = launch();
        assertTrue(menu instanceof MenuActivity);

        // The two arrays pair by index, so button i must start screen i; a new button needs its
        // screen at the same position.
        int[] buttons = {R.id.scan_button, R.id.history_button, R.id.export_button, R.id.options_button, R.id.barcode_builder_button};
        Class<?>[] screens = {ScanActivity.class, HistoryActivity.class, ExportActivity.class, SettingsActivity.class, BarcodeBuilderActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            ((Button) menu.findViewById(buttons[i])).performClick();
            // getNextStartedActivity also removes the intent it returns, so each loop step sees
            // only the screen its own click started.
            assertEquals(screens[i].getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
