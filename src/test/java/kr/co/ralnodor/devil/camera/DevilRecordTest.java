/*
 * Drives the microphone recorder through scripted layers and reads its answers from toasts. wait()
 * moves the main looper's clock forward, so the recorder's once-a-second ticks run without real
 * time passing. The tests cover the start settings, status, ticks, setting the tick callback again
 * mid-recording, stopping, a refused microphone, and cancelling when another screen opens.
 */
package kr.co.ralnodor.devil.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DevilRecordTest {

    static void wait(int seconds) {
        // Runs each task due within that span in order, delayed ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void recordsFromTheMicrophoneTickingEachSecondUntilStopped() throws Exception {
        MediaHost host = MediaHost.start();
        host.layer("record_start").performClick();
        assertEquals("start {}", host.toast());
        // The shadow of the singleton's recorder lets its settings and state be checked directly.
        ShadowMediaRecorder recorder = shadowOf(DevilRecord.getInstance().recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(MediaRecorder.AudioEncoder.AAC, recorder.getAudioEncoder());
        assertEquals(44100, recorder.getAudioSamplingRate());
        host.layer("record_status").performClick();
        assertEquals("recording", host.toast());
        // One second brings the first tick, numbered from 0.
        wait(1);
        assertEquals("tick 0", host.toast());
        wait(1);
        assertEquals("tick 1", host.toast());
        // the tick set again while recording keeps one tick a second
        DevilRecord.getInstance().setTickCallback(DevilRecord.getInstance().tickCallback);
        // The count is taken after the callback is set again; one second later exactly one more
        // toast must have appeared, so no second ticker was added.
        int toasts = ShadowToast.shownToastCount();
        wait(1);
        assertEquals("tick 2", host.toast());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());

        host.layer("record_stop").performClick();
        JSONObject stopped = new JSONObject(host.toast());
        // Stop answers with the output file, which lies under the app's external Movies folder.
        assertEquals(recorder.getOutputPath(), stopped.getString("url"));
        assertTrue(stopped.getString("url").startsWith(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_MOVIES).getPath()));
        // After stopping, the recorder is back in its initial state.
        assertEquals(ShadowMediaRecorder.STATE_INITIAL, recorder.getState());
        host.layer("record_status").performClick();
        assertEquals("none", host.toast());
        // Two more seconds bring no tick toast: the latest is still the status answer.
        wait(2);
        assertEquals("none", host.toast());

        // without the microphone the start asks for it
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        Activity screen = host.current();
        // Tapping start without the permission asks the current screen for RECORD_AUDIO.
        host.layer("record_start").performClick();
        assertTrue(Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.RECORD_AUDIO));
    }

    @Test
    public void leavingTheScreenCancelsTheRecording() throws Exception {
        MediaHost host = MediaHost.start();
        host.layer("record_start").performClick();
        // Opening the player leaves the recording screen, which cancels the recording.
        host.open("video", DevilPlayerActivity.class);
        assertEquals("cancelled", host.toast());
        assertEquals("none", DevilRecord.getInstance().getStatus());
    }
}
