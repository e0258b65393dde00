/*
 * Launches the k4_calendar project and reads the status layers' text, with zero-width spaces
 * removed, to see which created scripts ran and how a failing one is reported.
 */
package kr.co.ralnodor.devil.market.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import kr.co.ralnodor.start.Host;

@RunWith(RobolectricTestRunner.class)
public class DevilCalendarTest {

    static String text(Host host, String layer) {
        return ((TextView) ((ViewGroup) host.layer(layer)).getChildAt(0)).getText().toString().replace("\u200B", "");
    }

    @Test
    public void theCalendarRunsItsCreatedScript() {
        Host host = new Host();
        host.launch(new File("src/test/resources/projects"), "k4_calendar");
        assertEquals("calendar ready", text(host, "status"));
    }

    @Test
    public void aFailingCreatedScriptIsReportedAndAComponentOfUnknownTypeStillRunsItsScript() {
        Host host = new Host();
        host.launch(new File("src/test/resources/projects"), "k4_calendar");
        // The failing script's error shows as the latest dialog, and its message holds the script
        // engine's text about setting field on undefined.
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertTrue(((TextView) alert.findViewById(android.R.id.message)).getText().toString().contains("Cannot set property \"field\" of undefined"));
        // The component of unknown type still ran its own script, which wrote plain component.
        assertEquals("plain component", text(host, "other_status"));
    }
}
