/*
 * Launches the "s13_util" project through a Host directly and taps named layers whose scripts use
 * device utilities. Results are read from the latest toast, the latest dialog, the activity the
 * screen asked to start, or the latest wake lock, all through Robolectric shadows. The message
 * helper reads the standard message text view of a native AlertDialog. Each test starts its own
 * screen with launch before looking up any layer.
 */
package kr.co.ralnodor.devil.core.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import kr.co.ralnodor.devil.core.DevilBaseActivity;
import kr.co.ralnodor.start.Host;

@RunWith(RobolectricTestRunner.class)
public class JevilDeviceTest {
    /**
     * Each test instance gets a fresh host, so no screen or state carries over from one test to
     * the next.
     */
    private final Host host = new Host();

    private Activity launch() {
        return host.launch(new File("src/test/resources/projects"), "s13_util");
    }

    private static String message(Object dialog) {
        return ((TextView) ((AlertDialog) dialog).findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void scriptReadsAndSetsDeviceValuesAndHashes() {
        Activity screen = launch();
        host.layer("utils").performClick();
        // The script joins all its results into one toast separated by "|", so the whole string is
        // compared at once and the order of the values matters.
        assertEquals("-100|50|false|41EAB080|ungWv48Bz+pBQUDeXa4iI7ADYaOWF3qctBD/YfIAFa0="
                + "|ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad"
                + "|ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad"
                + "|ddaf35a193617abacc417349ae20413112e6fa4e89a97ea20a9eeee64b55d39a2192992a274fc1a836ba3c23a3feebbd454d4423643ce80e2a9ac94fa54ca49f",
                ShadowToast.getTextOfLatestToast());
        // The script's brightness change must land in the window's layout attributes, compared
        // with a 0.001 tolerance.
        assertEquals(0.5f, screen.getWindow().getAttributes().screenBrightness, 0.001f);
    }

    @Test
    public void dozePromptOnlyWhileNotExemptAndYesOpensTheSetting() {
        Activity screen = launch();
        host.layer("doze").performClick();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Allow background?", message(prompt));
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the button's handler run, so the settings request is
        // recorded as started for a result.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
        // Once the app counts as exempt from battery optimization, tapping again must show no new
        // prompt, so the latest dialog is still the first one.
        shadowOf(screen.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(screen.getPackageName(), true);
        host.layer("doze").performClick();
        assertEquals(prompt, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aKeptWakeIsHeldOnceAndEndsWithTheScreen() {
        DevilBaseActivity screen = (DevilBaseActivity) launch();
        screen.keepWake();
        // keepWake is called twice, yet the single latest wake lock is held; finishing the screen
        // then releases it.
        screen.keepWake();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        screen.finish();
        // The pump lets the finish reach destruction, which is where the lock must be released.
        host.pump();
        assertFalse(lock.isHeld());
    }

    @Test
    public void customRunsTheActionOnTheScreenAndClearAppWipesItsData() throws Exception {
        Activity screen = launch();
        host.layer("custom").performClick();
        assertEquals("Hi there", message(ShadowDialog.getLatestDialog()));
        File kept = new File(screen.getFilesDir(), "kept.txt");
        // A one-byte file in the app's files directory shows whether clearing the app wipes its
        // data.
        Files.write(kept.toPath(), new byte[] {1});
        host.layer("clear").performClick();
        // The clear script shows its result as a toast, which reads "null".
        assertEquals("null", ShadowToast.getTextOfLatestToast());
        assertFalse(kept.exists());
    }
}
