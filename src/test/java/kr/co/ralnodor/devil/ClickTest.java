/*
 * Robolectric tests that open the e7_click test screen through Host and click its layers. They
 * check the dialogs, toasts and intents each click action produces. The second test wraps the
 * analytics listener to record event names and puts it back afterwards.
 */
package kr.co.ralnodor.devil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.devil.core.DevilSdk;
import kr.co.ralnodor.devil.view.WildCardViewPager;
import kr.co.ralnodor.start.Host;

@RunWith(RobolectricTestRunner.class)
public class ClickTest {

    static String alert() {
        // Reads the message of the latest dialog; this throws if no dialog has been shown.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void clickContentRunsJevilActions() {
        Host host = Screens.launch("e7_click");
        Activity home = host.current();
        host.layer("alert").performClick();
        assertEquals("Hi there", alert());
        host.layer("script").performClick();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        host.layer("out").performClick();
        // getNextStartedActivity removes the intent it returns, so each check reads only the
        // intent from the click just before it.
        Intent out = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://example.org/page", out.getDataString());
        host.layer("replace").performClick();
        Intent replace = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // A replace action must clear the stack above the target screen and pass the screen id
        // "2".
        assertTrue((replace.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals("2", replace.getStringExtra("screen_id"));
        host.layer("root").performClick();
        Intent root = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue((root.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        host.layer("go").performClick();
        // Opening a screen does not finish within the click, so the test idles until the current
        // activity changes.
        host.idleUntil(() -> host.current() != home);
        assertEquals("second", ((DevilActivity) host.current()).getScreenName());
        host.layer("back").performClick();
        host.idleUntil(() -> host.current() == home);
        host.layer("tab").performClick();
        // A tab click keeps the same activity, and the tab_only layer shows up in it.
        assertSame(home, host.current());
        assertNotNull(host.layer("tab_only"));
    }

    @Test
    public void scriptsTriggerStatementsAndPageImpressions() {
        // The app's listener is saved so the wrapper can forward to it and the finally block can
        // restore it.
        DevilSdk.DevilSdkGAListener appListener = DevilSdk.devilSdkGAListener;
        List<String> events = new ArrayList<>();
        DevilSdk.setDevilSdkGAListener(new DevilSdk.DevilSdkGAListener() {
            public void onScreen(String group, String className, String screen) {
                appListener.onScreen(group, className, screen);
            }

            public void onEvent(String group, String className, String event, JSONObject props) {
                events.add(event);
                appListener.onEvent(group, className, event, props);
            }
        });
        try {
            Host host = Screens.launch("e7_click");
            host.layer("js").performClick();
            // Two clicks must give the toast "js 2" and two "js_click" events, so each click runs
            // the statement again.
            host.layer("js").performClick();
            assertEquals("js 2", ShadowToast.getTextOfLatestToast());
            assertEquals(List.of("js_click", "js_click"), events);
            // The pager is the first child of the layer's wrapper, the same layout the pager
            // actions use.
            WildCardViewPager pics = (WildCardViewPager) ((ViewGroup) host.layer("pics")).getChildAt(0);
            host.layer("step").performClick();
            // Lets the pager and the scripts run before page 1, the toast and the two texts are
            // checked.
            host.pump();
            assertEquals(1, pics.getCurrentItem());
            assertEquals("p1", ShadowToast.getTextOfLatestToast());
            assertEquals("done", Screens.text(host, "status_text"));
            assertEquals("moved", Screens.text(host, "label"));
            host.layer("jump").performClick();
            host.pump();
            // The jump click leaves the pager on page 1 and must show the alert "custom".
            assertEquals(1, pics.getCurrentItem());
            assertEquals("custom", alert());
        } finally {
            DevilSdk.setDevilSdkGAListener(appListener);
        }
    }
}
