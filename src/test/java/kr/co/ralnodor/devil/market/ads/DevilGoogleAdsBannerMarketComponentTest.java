/*
 * Launches the k7_ads project and checks that the banner layer holds exactly one child. That
 * child's text is the banner id home_banner, and its width fills the slot; a refresh click and
 * pump must not add a second child.
 */
package kr.co.ralnodor.devil.market.ads;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import kr.co.ralnodor.start.Host;

@RunWith(RobolectricTestRunner.class)
public class DevilGoogleAdsBannerMarketComponentTest {

    @Test
    public void theBannerComesFromTheAppsAdsListenerWithTheBannerId() {
        Host host = new Host();
        host.launch(new File("src/test/resources/projects"), "k7_ads");
        ViewGroup slot = (ViewGroup) host.layer("banner");
        assertEquals(1, slot.getChildCount());
        assertEquals("home_banner", ((TextView) slot.getChildAt(0)).getText().toString());
        assertEquals(slot.getWidth(), slot.getChildAt(0).getWidth());

        // later updates keep the one banner
        host.layer("refresh").performClick();
        host.pump();
        assertEquals(1, slot.getChildCount());
    }
}
