/*
 * Drives the s10_link project through the Host harness to check DevilLink. It covers link
 * creation, local and remote pushes, standard URLs that open or replace screens, and in-app pushes
 * shown as dialogs or a toast bar. Host launches the project, finds views by layer name, pumps the
 * main looper and waits for conditions, while got and screen read what the open screen shows.
 * Notifications and the running-process list come from Robolectric shadows, which the tests set
 * and read back. Every test launches the project before it calls the shared DevilLink instance.
 */
package kr.co.ralnodor.devil.core.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.ShortDynamicLink;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.devil.core.view.DevilBlockDialog;
import kr.co.ralnodor.start.Host;
import kr.co.ralnodor.template.FirstActivity;

@RunWith(RobolectricTestRunner.class)
public class DevilLinkTest {
    /**
     * Each test object gets a new Host, so each test launches its own copy of the project.
     */
    private final Host host = new Host();
    private final Application app = RuntimeEnvironment.getApplication();

    private Activity launch() {
        return host.launch(new File("src/test/resources/projects"), "s10_link");
    }

    /**
     * Returns the text of the TextView inside the got layer, where the second screen shows the id
     * it was opened with.
     */
    private String got() {
        return ((TextView) ((ViewGroup) host.layer("got")).getChildAt(0)).getText().toString();
    }

    private String screen() {
        return ((DevilActivity) host.current()).getScreenName();
    }

    /** Keeps the long link that the app's builder makes before it asks the link service for the short one. */
    @Implements(DynamicLink.Builder.class)
    public static class ShadowLinkBuilder {
        /**
         * The field is static so the test can read it after the app's code ran; it holds the last
         * long link built.
         */
        static Uri longLink;
        @RealObject
        DynamicLink.Builder real;

        @Implementation
        protected Task<ShortDynamicLink> buildShortDynamicLink(int suffix) {
            // Builds the long form first, then hands the call to the real method through the
            // reflector; @Direct skips this shadow, so the call does not loop back here.
            longLink = real.buildDynamicLink().getUri();
            return reflector(Builder.class, real).buildShortDynamicLink(suffix);
        }

        @ForType(DynamicLink.Builder.class)
        interface Builder {
            @Direct
            Task<ShortDynamicLink> buildShortDynamicLink(int suffix);
        }
    }

    /**
     * Adds the Firebase dynamic links package to the instrumented ones so the builder shadow can
     * apply.
     */
    @Test
    @Config(shadows = ShadowLinkBuilder.class, instrumentedPackages = "com.google.firebase.dynamiclinks")
    public void deepLinkReachesTheAppHandlerAndAnswersWhenTheLinkServiceCannotBeReached() {
        launch();
        host.layer("link").performClick();
        // The answer comes later as a toast once the link service call fails, so the test waits
        // for any toast.
        host.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        String answer = ShadowToast.getTextOfLatestToast();
        // The expected answer is a failure naming DynamicLinks, while the long link captured
        // before the call must still carry the Android package as its apn parameter.
        assertTrue(answer, answer.startsWith("false:") && answer.contains("DynamicLinks"));
        assertEquals("com.example.shop", ShadowLinkBuilder.longLink.getQueryParameter("apn"));
    }

    @Test
    public void localPushOpensTheLauncherWhoseUrlTheScriptConsumes() throws Exception {
        Activity first = launch();
        host.layer("push").performClick();
        // The script's push is read back under notification id 3, together with its title.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3);
        assertEquals("Sale", shadowOf(notification).getContentTitle().toString());
        // A second local push with another id is posted before the first one is opened, and the
        // first must still lead to id 5.
        DevilLink.getInstance().localPush(app, new JSONObject().put("msgId", 4).put("title", "Other").put("url", "https://web.example/other"));
        notification.contentIntent.send();
        // Sending the content intent starts a new activity, so the test waits until a
        // DevilActivity other than the first is on top.
        host.idleUntil(() -> host.current() instanceof DevilActivity && host.current() != first);
        // reserve makes the script consume the URL the launcher received, and the toast shows that
        // URL first; the next pump lets it open the second screen.
        host.layer("reserve").performClick();
        assertEquals("https://web.example/screen/second?id=5|true|null", ShadowToast.getTextOfLatestToast());
        host.pump();
        assertEquals("second", screen());
        assertEquals("5", got());
    }

    @Test
    public void createChecksItsFieldsAndPointsTheUrlAtTheProject() throws Exception {
        Activity activity = launch();
        // A one-slot array lets the callback lambda store the answer, and the asserts right after
        // rely on these failures being answered before create returns.
        JSONObject[] answer = new JSONObject[1];
        JSONObject data = new JSONObject().put("url", "/shop").put("prefix", "p").put("desc", "d");
        DevilLink.getInstance().create(activity, data, result -> answer[0] = result);
        // Fields are checked in order (title, then the domain prefix, then package_android) and
        // the first missing one is named.
        assertEquals("title is missing", answer[0].optString("msg"));
        // Even on a failed check, the relative url was rewritten in place onto the project's web
        // host with project_id appended.
        assertEquals("https://web.example/shop?project_id=s10_link", data.optString("url"));
        data = new JSONObject().put("url", "https://a.example/x?q=1&project_id=9").put("title", "t").put("desc", "d").put("package_ios", "i");
        DevilLink.getInstance().create(activity, data, result -> answer[0] = result);
        assertEquals("dynamicLinksDomainURIPrefix is missing", answer[0].optString("msg"));
        // A full URL that already carries a project_id is left as it is.
        assertEquals("https://a.example/x?q=1&project_id=9", data.optString("url"));
        DevilLink.getInstance().create(activity, data.put("prefix", "p"), result -> answer[0] = result);
        assertEquals("package_android is missing", answer[0].optString("msg"));
    }

    @Test
    public void standardUrlsOpenReplaceOrRootTheScreenAndOthersAreIgnored() {
        launch();
        DevilLink link = DevilLink.getInstance();
        // null and a URL with no path are refused; the /other/second path is accepted, yet the
        // screen stays splash.
        assertFalse(link.standardUrlProcess(null));
        assertFalse(link.standardUrlProcess("https://web.example/"));
        assertTrue(link.standardUrlProcess("https://web.example/other/second"));
        host.pump();
        assertEquals("splash", screen());
        // replaceScreen and rootScreen both open second with the given id, which is seen after a
        // pump.
        assertTrue(link.standardUrlProcess("jevil://devil.com/replaceScreen/second?id=8"));
        host.pump();
        assertEquals("8", got());
        assertTrue(link.standardUrlProcess("jevil://devil.com/rootScreen/second?id=9"));
        host.pump();
        assertEquals("9", got());
        // None of these calls reserved anything, so there is no URL to consume.
        assertFalse(link.consumeStandardReserveUrl(host.current()));
    }

    /**
     * Builds push data from the arguments, read as key then value in order; a repeated key keeps
     * its last value.
     */
    private Map<String, String> push(String... pairs) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            data.put(pairs[i], pairs[i + 1]);
        }
        return data;
    }

    private int notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    /**
     * Makes the shadow ActivityManager report this app's process as cached or foreground, which
     * the test uses to put the app in the background for pushes.
     */
    private void background(boolean background) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), android.os.Process.myPid(), null);
        info.importance = background ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED : ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
    }

    @Test
    public void remotePushIsShownOrHiddenByItsConditions() throws Exception {
        launch();
        DevilLink link = DevilLink.getInstance();
        // messageId serves as the notification id, so this push is read back below as 21.
        link.remotePush(app, 1, "T", "M", null, null, null, null, push("messageId", "21", "project_id", "s10_link", "url", "/screen/second"));
        assertEquals(1, notifications());
        Intent open = shadowOf(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(21).contentIntent).getSavedIntent();
        assertEquals(FirstActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("/screen/second", open.getStringExtra("url"));
        // A push with another id leaves notification 21's intent untouched.
        link.remotePush(app, 1, "T", "M", null, null, null, null, push("messageId", "29", "project_id", "s10_link", "url", "/screen/other"));
        assertEquals("/screen/second", shadowOf(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(21).contentIntent).getSavedIntent().getStringExtra("url"));
        // Three pushes are hidden: show is hide; cond_show names the second screen while splash is
        // open; and cond_hide names splash. The last one arrives through extra, whose cond is
        // itself a JSON string, hence the double escaping, so only 21 and 29 remain.
        link.remotePush(app, 1, "T", "M", null, null, null, null, push("messageId", "22", "show", "hide"));
        link.remotePush(app, 1, "T", "M", null, null, null, null, push("messageId", "23", "show", "cond_show", "cond", "{\"screen_name\":\"second\"}"));
        link.remotePush(app, 1, "T", "M", null, null, null, null, push("messageId", "24", "extra", "{\"show\":\"cond_hide\",\"cond\":\"{\\\"screen_name\\\":\\\"splash\\\"}\"}"));
        assertEquals(2, notifications());
        // A cond_show that matches the open screen and a cond_hide that does not match it are both
        // shown, which makes four.
        link.remotePush(app, 1, "T", "M", null, null, null, null, push("messageId", "25", "show", "cond_show", "cond", "{\"screen_name\":\"splash\"}"));
        link.remotePush(app, 1, "T", "M", null, null, null, null, push("messageId", "26", "show", "cond_hide", "cond", "{\"screen_name\":\"second\"}"));
        assertEquals(4, notifications());
        // In the background even hide and an unmet cond_show are posted, which makes six;
        // foreground is restored afterwards.
        background(true);
        link.remotePush(app, 1, "T", "M", null, null, null, null, push("messageId", "27", "show", "hide"));
        link.remotePush(app, 1, "T", "M", null, null, null, null, push("messageId", "28", "show", "cond_show", "cond", "{\"screen_name\":\"second\"}"));
        assertEquals(6, notifications());
        background(false);
    }

    @Test
    public void inAppPushShowsAlertConfirmBlockOrToastAndRunsItsScript() throws Exception {
        launch();
        DevilLink link = DevilLink.getInstance();
        // An inapp alert shows the message in an AlertDialog and runs its script only after the
        // positive button.
        link.remotePush(app, 1, "T", "Alerted", null, null, null, null, push("inapp", "true", "show", "alert", "script", "Jevil.toast('ran alert')"));
        host.pump();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Alerted", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        assertEquals("ran alert", ShadowToast.getTextOfLatestToast());
        // confirm likewise runs its script only after the positive button.
        link.remotePush(app, 1, "T", "Sure?", null, null, null, null, push("inapp", "true", "show", "confirm", "script", "Jevil.toast('ran confirm')"));
        host.pump();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        assertEquals("ran confirm", ShadowToast.getTextOfLatestToast());
        // custom shows the named block as a DevilBlockDialog, which is dismissed so the next push
        // is seen on its own.
        link.remotePush(app, 1, "T", "M", null, null, null, null, push("inapp", "true", "show", "custom", "block", "push_block", "headline", "Big news"));
        host.pump();
        assertTrue(ShadowDialog.getLatestDialog() instanceof DevilBlockDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        // An inapp push with only a url shows a toast bar in the current window with the message
        // as its text, and tapping it opens the url's screen.
        link.remotePush(app, 1, "Toast", "Shown on top", null, null, null, null, push("inapp", "true", "url", "jevil://devil.com/screen/second?id=4"));
        host.pump();
        TextView desc = host.current().getWindow().getDecorView().findViewById(R.id.desc);
        assertEquals("Shown on top", desc.getText().toString());
        host.current().getWindow().getDecorView().findViewById(R.id.devil_toast_push).performClick();
        host.pump();
        assertEquals("4", got());
        // None of the in-app pushes posted a system notification.
        assertEquals(0, notifications());
    }
}
