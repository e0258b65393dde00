/*
 * Opens the live-view screen of the t1_live project and checks which activity class it lands in
 * and what its stream viewers play. The default run gets the phone class and checks stream
 * switching. The xlarge run gets the tablet class, and in each run the "tablet" button toasts the
 * matching flag.
 */
package kr.co.ralnodor.template;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;

import kr.co.ralnodor.start.Host;

@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {
    private final Host host = new Host();

    private void openLive() {
        host.launch(new File("src/test/resources/projects"), "t1_live");
        host.layer("open").performClick();
        host.pump();
    }

    private ShadowVideoView viewer(String layer) {
        // Each layer holds a container whose first child is the DevilVLCViewer, so two
        // getChildAt(0) steps are needed to reach it.
        return shadowOf((DevilVLCViewer) ((ViewGroup) ((ViewGroup) host.layer(layer)).getChildAt(0)).getChildAt(0));
    }

    @Test
    public void liveScreenOpensInItsPhoneClassAndPlaysTheSelectedStreams() {
        openLive();
        assertEquals(APLiveViewActivity.class, host.current().getClass());
        assertEquals("rtsp://cam.example/1", viewer("cam1").getVideoURIString());
        assertEquals("rtsp://cam.example/2", viewer("cam2").getVideoURIString());
        assertEquals(ShadowVideoView.START, viewer("cam1").getCurrentVideoState());
        // "switch" moves cam1 to stream 3 and leaves cam2 stopped.
        host.layer("switch").performClick();
        assertEquals("rtsp://cam.example/3", viewer("cam1").getVideoURIString());
        assertEquals(ShadowVideoView.STOP, viewer("cam2").getCurrentVideoState());
        host.layer("tablet").performClick();
        // Without a tablet qualifier the screen reports that it is not on a tablet.
        assertEquals("false", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void liveScreenOpensInItsTabletClassOnTablets() {
        openLive();
        assertEquals(APLiveViewActivityUnspecified.class, host.current().getClass());
        assertEquals("rtsp://cam.example/1", viewer("cam1").getVideoURIString());
        host.layer("tablet").performClick();
        assertEquals("true", ShadowToast.getTextOfLatestToast());
    }
}
