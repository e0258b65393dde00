/*
 * Plays a song through DevilSound from a screen's buttons and checks position, state and
 * completion. Results come back as toasts: "sound_info" shows a JSON text, or "null" once the song
 * is stopped. Robolectric's media player is told the song is 60 s long. The second test drives the
 * same player from outside the screen: from the started DevilSoundService, from its notification's
 * action intents, and from audio-focus changes.
 */
package kr.co.ralnodor.devil.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import androidx.media.MediaBrowserServiceCompat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import kr.co.ralnodor.devil.camera.MediaHost;
import kr.co.ralnodor.devil.core.DevilActivity;

@RunWith(RobolectricTestRunner.class)
public class DevilSoundTest {

    /** The screen plays the console's minute-long song from its second second. */
    static MediaHost play() throws Exception {
        MediaHost host = MediaHost.start();
        // Every source gets a 60000 ms duration and a zero preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        host.layer("sound").performClick();
        // Waits until the song plays and a media session exists, because the tests below use both.
        host.idleUntil(() -> DevilSound.getInstance().isPlaying() && DevilSound.getInstance().getMediaSession() != null);
        return host;
    }

    static String info(MediaHost host) {
        host.layer("sound_info").performClick();
        return host.toast();
    }

    @Test
    public void playsSeeksMovesAndReportsUntilTheSongEnds() throws Exception {
        MediaHost host = play();
        JSONObject info = new JSONObject(info(host));
        assertEquals("Song", info.getString("title"));
        assertEquals("Y", info.getString("playing"));
        // Playback starts at second 2 (2000 ms).
        assertEquals(2000, info.getInt("currentPosition"));
        assertEquals(60_000, info.getInt("duration"));
        // One more second on the main looper moves playback from 2 s to 3 s, which the tick toast
        // shows as "tick 3/60".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("tick 3/60", host.toast());

        host.layer("sound_seek").performClick();
        // A seek to the middle of the song, 30000 ms.
        assertEquals(30_000, new JSONObject(info(host)).getInt("currentPosition"));
        host.layer("sound_move").performClick();
        // A move goes 15000 ms ahead: 30000 + 15000 = 45000.
        assertEquals(45_000, new JSONObject(info(host)).getInt("currentPosition"));

        host.layer("sound_pause").performClick();
        assertFalse(DevilSound.getInstance().isPlaying());
        assertEquals("N", new JSONObject(info(host)).getString("playing"));
        Intent toService = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (toService.getStringExtra("command") == null) toService = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("pause", toService.getStringExtra("command"));
        host.layer("sound_resume").performClick();
        assertTrue(DevilSound.getInstance().isPlaying());

        host.layer("sound_move").performClick();
        // Two more moves from 45000 ms reach the end of the 60000 ms song, so both the sound's and
        // the control's completion toasts appear.
        host.layer("sound_move").performClick();
        assertTrue(ShadowToast.showedToast("sound complete"));
        assertEquals("control complete", host.toast());

        host.layer("sound_stop").performClick();
        // Once stopped, info reports "null".
        assertEquals("null", info(host));
    }

    @Test
    public void notificationSessionAndFocusDriveThePlayer() throws Exception {
        MediaHost host = play();
        Context app = RuntimeEnvironment.getApplication();
        // The first service that play() started is DevilSoundService, and its intent carries the
        // url of the song.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DevilSoundService.class.getName(), start.getComponent().getClassName());
        // The service is built from that same intent, so it runs with the state play() set up.
        DevilSoundService service = Robolectric.buildService(DevilSoundService.class, start).create().startCommand(0, 1).get();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        // actions[1] is the play/pause button; while playing it reads "Pause".
        assertEquals("Pause", shown.actions[1].title.toString());
        assertNotNull("media browsers can connect", service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        // a new start with another url: the notification opens that one
        String url = start.getStringExtra("url");
        // A start with a changed url makes the notification's content intent carry the new url.
        // The next line starts again with the original intent.
        service.onStartCommand(new Intent(start).putExtra("url", url + "?again"), 0, 9);
        assertEquals(url + "?again", shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent().getStringExtra("url"));
        service.onStartCommand(start, 0, 10);

        // the notification's buttons come back to the service
        service.onStartCommand(shadowOf(shown.actions[1].actionIntent).getSavedIntent(), 0, 2);
        assertFalse(DevilSound.getInstance().isPlaying());
        assertEquals("control pause", host.toast());
        assertEquals("Play", shadowOf(service).getLastForegroundNotification().actions[1].title.toString());
        service.onStartCommand(shadowOf(shown.actions[2].actionIntent).getSavedIntent(), 0, 3);
        assertEquals("control next", host.toast());
        service.onStartCommand(shadowOf(shown.actions[0].actionIntent).getSavedIntent(), 0, 4);
        assertEquals("control prev", host.toast());

        // another app takes the audio and gives it back
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Regaining audio focus resumes playback, and a short loss of focus pauses it again.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(DevilSound.getInstance().isPlaying());
        assertEquals("control resume", host.toast());
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(DevilSound.getInstance().isPlaying());

        // actions[3] stops the song, after which info reports "null".
        service.onStartCommand(shadowOf(shown.actions[3].actionIntent).getSavedIntent(), 0, 5);
        assertEquals("control stop", host.toast());
        assertEquals("null", info(host));

        // tapping the notification opens the screen its url names
        Activity screen = host.current();
        shown.contentIntent.send();
        // Waits until a new activity replaces the screen that was current before the notification
        // was tapped.
        host.idleUntil(() -> host.current() != screen);
        assertTrue(host.current() instanceof DevilActivity);
    }
}
