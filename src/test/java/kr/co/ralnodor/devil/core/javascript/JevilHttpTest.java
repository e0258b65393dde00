/*
 * Checks HTTP calls from the "s6_http" screen scripts against the stub console. Each test taps a
 * layer and uses waitFor to run the app until the toast that the script shows when its answer
 * arrives, since answers come in on other threads. received then reads the newest request the
 * console kept for a path, and header matches header names in any case. Because requests to the
 * same path pile up in one inbox, each assertion reads the latest one right after the call it is
 * checking.
 */
package kr.co.ralnodor.devil.core.javascript;

import static kr.co.ralnodor.devil.core.javascript.JevilRun.header;
import static kr.co.ralnodor.devil.core.javascript.JevilRun.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** S6: calls from the screen's scripts to the project's host (here the stub console). */
@RunWith(RobolectricTestRunner.class)
public class JevilHttpTest {

    @Test
    public void getPostAndPutGoToTheProjectHostWithTheProjectHeaders() throws Exception {
        JevilRun app = new JevilRun("s6_http");
        app.tap("get");
        app.waitFor("get hi");
        app.tap("post");
        app.waitFor("post POST 1");
        JSONObject post = received("/s6/echo");
        assertEquals("devil", header(post, "x-app"));
        assertEquals("kim", header(post, "x-user"));
        assertEquals("tok", header(post, "x-access-token"));
        // The JSON array body keeps its null element, and ok arrives as a one-element array, shown
        // here as ids then ok.
        assertEquals("[1,null,2] [true]", post.getJSONObject("body").get("ids") + " " + post.getJSONObject("body").get("ok"));
        app.tap("put");
        app.waitFor("put PUT 2");
        // The put goes to the same echo path, so the newest request there is the put, and it
        // carries the access token too.
        assertEquals("tok", header(received("/s6/echo"), "x-access-token"));
    }

    @Test
    public void aFailedCallAnswersNull() {
        JevilRun app = new JevilRun("s6_http");
        app.tap("missing");
        // A call to a path the console does not answer hands the callback null instead of leaving
        // the script waiting.
        app.waitFor("missing null");
    }

    @Test
    public void httpAndTheHeaderCallsSendTheirOwnHeaders() throws Exception {
        JevilRun app = new JevilRun("s6_http");
        app.tap("http");
        app.waitFor("http DELETE");
        assertEquals("v", header(received("/s6/echo"), "x-h"));
        app.tap("get_header");
        app.waitFor("gh hi");
        app.tap("post_header");
        app.waitFor("ph 4");
        assertEquals("v", header(received("/s6/echo"), "x-h"));
        app.tap("post_form");
        // The echoed form body is URL-encoded, with the space in the value sent as "+".
        app.waitFor("form q=a+b&n=1");
        JSONObject form = received("/s6/echo");
        // startsWith is used because the content type may carry a charset after the media type.
        assertTrue(header(form, "Content-Type").startsWith("application/x-www-form-urlencoded"));
        assertEquals("v", header(form, "x-h"));
    }

    @Test
    public void getManyThenAnswersOnceWithTheAnswersInPathOrder() {
        JevilRun app = new JevilRun("s6_http");
        app.tap("many");
        // One callback reports overall success and then the answers in the order of their paths.
        app.waitFor("many true hi 2");
        app.tap("many_fail");
        app.waitFor("many false");
    }

    @Test
    public void configHostMovesTheRelativeCalls() {
        JevilRun app = new JevilRun("s6_http");
        app.tap("host");
        app.waitFor("host hi");
    }

    @Test
    public void thePushKeyGoesToTheHostWithTheDevice() throws Exception {
        JevilRun app = new JevilRun("s6_http");
        // commit writes the key synchronously, so it is stored before the tap reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putString("FCM", "key+1").commit();
        // Requests from earlier runs may already be in the inbox, so only a request timed at or
        // after this moment counts.
        long before = System.currentTimeMillis();
        app.tap("push");
        app.host.idleUntil(() -> {
            try {
                return received("/push/key").getLong("time") >= before;
            } catch (Throwable notYet) {
                return false;
            }
        });
        JSONObject push = received("/push/key").getJSONObject("body");
        assertEquals("key+1", push.getString("fcm"));
        assertEquals("Android", push.getString("os"));
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), push.getString("package"));
    }
}
