/*
 * Opens the video player through two layers. It checks that playback waits for the prepared
 * callback, that the full-screen button asks for landscape, and that the second layer hides that
 * button.
 */
package kr.co.ralnodor.devil.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import kr.co.ralnodor.devil.R;

@RunWith(RobolectricTestRunner.class)
public class DevilPlayerActivityTest {

    @Test
    public void playsTheVideoOnceReadyWithOrWithoutTheFullScreenButton() throws Exception {
        MediaHost host = MediaHost.start();
        DevilPlayerActivity player = host.open("video", DevilPlayerActivity.class);
        // The player's container holds the VideoView as its first child.
        VideoView video = (VideoView) player.videoView.getChildAt(0);
        ShadowVideoView shadow = shadowOf(video);
        assertTrue(shadow.getVideoURIString().endsWith("/m_clip.mp4"));
        // Playback must not have started before the video is prepared.
        assertNotEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
        // Fires the prepared callback by hand, which starts playback.
        shadow.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
        View fullScreen = player.findViewById(R.id.fullscreen_media_button);
        assertEquals(View.VISIBLE, fullScreen.getVisibility());
        fullScreen.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, player.getRequestedOrientation());
        player.findViewById(R.id.close).performClick();
        // Waits for the player to close before the small variant opens.
        host.idleUntil(() -> !(host.current() instanceof DevilPlayerActivity));

        DevilPlayerActivity small = host.open("video_small", DevilPlayerActivity.class);
        assertEquals(View.GONE, small.findViewById(R.id.fullscreen_media_button).getVisibility());
    }
}
