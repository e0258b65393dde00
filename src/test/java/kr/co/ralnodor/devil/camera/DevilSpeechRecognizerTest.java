/*
 * Drives speech recognition through scripted layers and feeds the recognizer shadow partial
 * results, final results and an error. heard() builds the Bundle a recognizer hands its listener,
 * with the candidates in the given order. Each answer is read back as the toast the layer's script
 * shows, and a refused microphone is answered the same way as an error.
 */
package kr.co.ralnodor.devil.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import kr.co.ralnodor.devil.core.permission.DevilPermission;

@RunWith(RobolectricTestRunner.class)
public class DevilSpeechRecognizerTest {

    static Bundle heard(String... texts) {
        Bundle bundle = new Bundle();
        // RESULTS_RECOGNITION is the key listeners read candidates from; the app reports only the
        // first one.
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(texts)));
        return bundle;
    }

    @Test
    public void streamsPartialAndFinalTextInTheAskedLanguage() throws Exception {
        MediaHost host = MediaHost.start();
        host.layer("speech").performClick();
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        Intent asked = recognizer.getLastRecognizerIntent();
        assertEquals("en-US", asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertTrue(asked.getBooleanExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false));
        // A partial result gives the first candidate with end false.
        recognizer.triggerOnPartialResults(heard("turn on", "turn in"));
        JSONObject partial = new JSONObject(host.toast());
        assertFalse(partial.getBoolean("end"));
        assertEquals("turn on", partial.getString("text"));
        // Final results give r and end true, again with the first candidate.
        recognizer.triggerOnResults(heard("turn on the light", "turn on the lights"));
        JSONObject done = new JSONObject(host.toast());
        assertTrue(done.getBoolean("r") && done.getBoolean("end"));
        assertEquals("turn on the light", done.getString("text"));
        host.layer("speech_stop").performClick();
        // Stopping drops the recognizer reference.
        assertNull(DevilSpeechRecognizer.getInstance().recognizer);
    }

    @Test
    public void errorAndRefusalGiveNull() throws Exception {
        MediaHost host = MediaHost.start();
        host.layer("speech").performClick();
        // A no-match error ends with a null answer.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals("null", host.toast());

        // Clears the earlier null so the next one must come from the refusal.
        ShadowToast.reset();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        Activity screen = host.current();
        host.layer("speech").performClick();
        // Answers the permission request as denied, under the request code DevilPermission uses;
        // the app then reports null.
        screen.onRequestPermissionsResult(DevilPermission.DEVIL_REQUEST, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("null", host.toast());
    }
}
