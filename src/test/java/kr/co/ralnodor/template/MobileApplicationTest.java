/*
 * Checks the t2_app project's app-level handlers. It covers the texts and images shown on the
 * first screen, the HTTP handler reached through WildCardConstructor.networkImageLoader, and
 * screen and event reports sent to the DevilSdk listener. HTTP replies come back through
 * callbacks, so answer() waits on the main looper until one arrives. The analytics test wraps the
 * app's own listener, so reports are both recorded and still passed on.
 */
package kr.co.ralnodor.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.core.DevilSdk;
import kr.co.ralnodor.start.Host;

@RunWith(RobolectricTestRunner.class)
public class MobileApplicationTest {
    private static final File PROJECTS = new File("src/test/resources/projects");
    private final Host host = new Host();

    private String text(String layer) {
        return ((TextView) ((ViewGroup) host.layer(layer)).getChildAt(0)).getText().toString();
    }

    /** What the app's HTTP handler answers, waited for on the main looper. */
    private Object answer(java.util.function.Consumer<WildCardConstructor.WildCardHttpResponse> call) {
        // "none" marks that no reply has come yet.
        Object[] answer = {"none"};
        // A null response is stored as the string "null", so a failed call can be told apart from
        // "no reply yet".
        call.accept(response -> answer[0] = response == null ? "null" : response);
        // An identity check against the same literal: it holds until the callback puts something
        // else in the slot.
        host.idleUntil(() -> answer[0] != "none");
        return answer[0];
    }

    @Test
    public void appHandlersLoadImagesAndTranslateTheScreenTexts() {
        host.launch(PROJECTS, "t2_app");
        assertEquals("Hello!", text("hello"));
        assertEquals("Bye", text("bye"));
        assertEquals("Hello!", text("word"));
        View pic = host.layer("pic");
        host.idleUntil(() -> ((ImageView) ((ViewGroup) pic).getChildAt(0)).getDrawable() != null);
    }

    @Test
    public void httpHandlerShapesRepliesByTheirFirstCharacterAndReportsFailuresAsNull() throws Exception {
        host.launch(PROJECTS, "t2_app");
        WildCardConstructor.ImageLoader http = WildCardConstructor.networkImageLoader;
        // The requests go to the test console's host, which serves the project files and an /echo
        // route.
        String console = Host.console(PROJECTS).host();
        assertEquals(1, ((JSONObject) answer(r -> http.onHttp(console + "/t2/item.json", r))).getInt("a"));
        // A reply that is a JSON array arrives wrapped in an object under "devil_list".
        assertEquals(2, ((JSONObject) answer(r -> http.onHttpGet(console + "/t2/list.json", null, r))).getJSONArray("devil_list").length());
        // A plain-text reply arrives wrapped under "string".
        assertEquals("plain", ((JSONObject) answer(r -> http.onHttp("patch", console + "/t2/note.txt", null, null, r))).getString("string"));
        JSONObject x = new JSONObject().put("x", 1);
        // /echo answers with the method and body it received, so the test can check which HTTP
        // verb each helper sends.
        JSONObject posted = (JSONObject) answer(r -> http.onHttpPost(console + "/echo", null, x, r));
        assertEquals("POST", posted.getString("method"));
        assertEquals(1, posted.getJSONObject("body").getInt("x"));
        assertEquals("PUT", ((JSONObject) answer(r -> http.onHttpPut(console + "/echo", null, null, r))).getString("method"));
        assertEquals("DELETE", ((JSONObject) answer(r -> http.onHttp("delete", console + "/echo", null, null, r))).getString("method"));
        JSONObject bytes = (JSONObject) answer(r -> http.onHttpPost(console + "/echo", null, "[3]".getBytes(StandardCharsets.UTF_8), r));
        // A byte body comes back as a string, which the test parses as JSON again.
        assertEquals(3, new JSONObject(bytes.getString("body")).getJSONArray("body").getInt(0));
        // A missing file reaches the callback as null.
        assertEquals("null", answer(r -> http.onHttpGet(console + "/t2/missing.json", null, r)));
    }

    @Test
    public void screenViewsAndScriptEventsReachTheAppListenerWhichLogsThemToAnalytics() {
        // Lets log lines with the "FA" tag be recorded at every level, so the final check can find
        // the screen-view line.
        ShadowLog.setLoggable("FA", Log.VERBOSE);
        // The app's own listener is kept so the wrapper can forward each call to it.
        DevilSdk.DevilSdkGAListener app = DevilSdk.devilSdkGAListener;
        List<String> seen = new ArrayList<>();
        DevilSdk.setDevilSdkGAListener(new DevilSdk.DevilSdkGAListener() {
            public void onScreen(String group, String className, String screen) {
                seen.add(group + "/" + className + "/" + screen);
                app.onScreen(group, className, screen);
            }

            public void onEvent(String group, String className, String event, JSONObject props) {
                seen.add(group + "/" + className + "/" + event);
                app.onEvent(group, className, event, props);
            }
        });
        host.launch(PROJECTS, "t2_app");
        host.layer("event").performClick();
        // The seen list is the failure message, so a failure shows what did arrive.
        assertTrue(seen.toString(), seen.contains("t2_app/1/splash"));
        assertTrue(seen.toString(), seen.contains("t2_app/custom/bought"));
        // Waits until the forwarded screen view shows up as a log line under the "FA" tag.
        host.idleUntil(() -> ShadowLog.getLogsForTag("FA").stream().anyMatch(item -> item.msg.equals("Logging screen view with name, class: splash, DevilActivity")));
    }
}
