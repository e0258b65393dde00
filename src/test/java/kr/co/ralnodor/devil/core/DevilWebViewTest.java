/*
 * Drives the web layer of the "s11_web" project and the standalone web-view activity through
 * Robolectric's ShadowWebView. The tests check which URL was loaded last and how the installed
 * WebViewClient answers navigation. Each test launches the project through Host, then reaches the
 * DevilWebView either as the first child of the "web" layer or as the activity's field. navigate
 * stands for the page following a link: true means the app's client took the link over, false
 * means the WebView loads it itself. Toasts, dialogs and started intents show how the page's
 * script and the app replied.
 */
package kr.co.ralnodor.devil.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.net.Uri;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import kr.co.ralnodor.devil.core.javascript.JevilInstance;
import kr.co.ralnodor.devil.core.javascript.JevilUtil;
import kr.co.ralnodor.devil.core.view.DevilBlockDialog;
import kr.co.ralnodor.start.Host;

@RunWith(RobolectricTestRunner.class)
public class DevilWebViewTest {
    private final Host host = new Host();

    private DevilWebView web() {
        // The "web" layer is a container whose first child is the web view, and a layout with some
        // other view first would break this cast.
        return (DevilWebView) ((ViewGroup) host.layer("web")).getChildAt(0);
    }

    private boolean navigate(DevilWebView web, String url) {
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    @Test
    public void scriptFiltersAndLoadsPagesOfTheWebLayer() {
        host.launch(new File("src/test/resources/projects"), "s11_web");
        DevilWebView web = web();
        // The script loads this page as soon as the screen is built, before any tap.
        assertEquals("https://web.example/start", shadowOf(web).getLastLoadedUrl());
        host.layer("filter").performClick();
        assertEquals("https://web.example/next", shadowOf(web).getLastLoadedUrl());
        // false lets the WebView load the allowed page itself, while true on the next line means
        // the filter kept the blocked page from loading.
        assertFalse(navigate(web, "https://web.example/allowed"));
        assertTrue(navigate(web, "https://web.example/blocked"));
        host.layer("show").performClick();
        // The toast carries the address loaded by the filter tap, so the script reads the page's
        // current URL.
        assertEquals("https://web.example/next", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshForwardScriptAndBackOfTheWebLayer() {
        Activity screen = host.launch(new File("src/test/resources/projects"), "s11_web");
        DevilWebView web = web();
        ShadowWebView shadow = shadowOf(web);
        shadow.pushEntryToHistory("https://web.example/one");
        shadow.pushEntryToHistory("https://web.example/two");
        // Two pushed entries and one step back leave a forward entry for the script's forward call
        // to use.
        web.goBack();
        host.layer("more").performClick();
        // One tap on "more" reloads, goes forward and runs a script call, and each effect is
        // checked by its own counter.
        assertEquals(1, shadow.getReloadInvocations());
        assertEquals(1, shadow.getGoForwardInvocations());
        assertEquals("javascript:hi()", shadow.getLastLoadedUrl());
        assertEquals("sent", ShadowToast.getTextOfLatestToast());
        // the address chosen in the app's popup reaches the page's script whole, quotes and all
        assertTrue(navigate(web, "jevil://devil.com/popupAddress"));
        JevilUtil.put(JevilInstance.getCurrentInstance().getData(), "address_name", "Kim's \"House\"");
        ((DevilBlockDialog) ShadowDialog.getLatestDialog()).dismissWithCallback(true);
        // The name's double quotes arrive escaped as \" inside a JavaScript string literal, and
        // the single quote passes as is; the assertion message prints the actual URL on failure.
        assertTrue(shadow.getLastLoadedUrl(), shadow.getLastLoadedUrl().startsWith("javascript:addressPopupCallback(\"Kim's \\\"House\\\"\","));
        assertTrue(navigate(web, "jevil://devil.com/back"));
        // The back link ends the screen itself, as isFinishing shows.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void webViewActivityOpensTheUrlWithTheTokenAndHidesItsIndicatorWhenLoaded() {
        // The activity reads this token, stored under "TOKEN" in the "pref" preferences, and adds
        // it to its URL.
        RuntimeEnvironment.getApplication().getSharedPreferences("pref", 0).edit().putString("TOKEN", "tk").commit();
        Activity first = host.launch(new File("src/test/resources/projects"), "s11_web");
        first.startActivity(new Intent(first, DevilWebViewActivity.class).putExtra("url", "https://web.example/a?b=1"));
        DevilWebViewActivity activity = (DevilWebViewActivity) host.current();
        DevilWebView web = activity.webview;
        // The URL already has a query, so the token joins it with & rather than ?.
        assertEquals("https://web.example/a?b=1&token=tk", shadowOf(web).getLastLoadedUrl());
        assertTrue(activity.dialog != null && activity.dialog.isShowing());
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        // onPageFinished dismisses the loading dialog and also clears the field.
        assertTrue(activity.dialog == null);
        // Starts non-null so that the later assertNull proves the callback was given null on
        // cancel, not merely never called.
        Uri[][] chosen = {{Uri.EMPTY}};
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> chosen[0] = uris, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            // A single accept entry holds an extension and a MIME type separated by a comma; the
            // chooser has to split it and map .png to image/png.
            public String[] getAcceptTypes() { return new String[] {".png,image/jpeg"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        });
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
        // mStartedActivity is the framework field that startActivityForResult sets, which shows
        // this activity started the chooser.
        assertTrue("started by this screen", ReflectionHelpers.getField(activity, "mStartedActivity"));
        assertEquals("*/*", chooser.intent.getType());
        assertArrayEquals(new String[] {"image/png", "image/jpeg"}, chooser.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        // A cancelled chooser still has to answer the page's callback.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertNull(chosen[0]);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storeFallbacksOpenFromTheApplicationContext() {
        host.launch(new File("src/test/resources/projects"), "s11_web");
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        // The one installed browser handles only http view intents, so no activity handles market:
        // or any app's own scheme.
        packages.addActivityIfNotPresent(browser);
        IntentFilter http = new IntentFilter(Intent.ACTION_VIEW);
        http.addCategory(Intent.CATEGORY_DEFAULT);
        http.addDataScheme("http");
        packages.addIntentFilterForActivity(browser, http);
        // From here on, starting an intent that no activity matches throws, as it does on a
        // device, so each fallback has to send a link something can open.
        shadowOf(app).checkActivities(true);
        DevilWebView web = web();
        assertTrue("a store link with no store app is kept from the page", navigate(web, "market://details?id=com.example.shop"));
        assertTrue(navigate(web, "nidlogin://access"));
        // An app scheme with no handler opens the store page of a fixed package as an http link,
        // which only the browser answers, and the intent is read from the application context.
        assertEquals("http://play.google.com/store/apps/details?id=com.nhn.android.search", shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(navigate(web, "intent://pay#Intent;scheme=shop;package=com.example.shop;end"));
        // For an intent: URL, the package= part names the store page to open while that app is not
        // installed.
        assertEquals("http://play.google.com/store/apps/details?id=com.example.shop", shadowOf(app).getNextStartedActivity().getDataString());
    }
}
