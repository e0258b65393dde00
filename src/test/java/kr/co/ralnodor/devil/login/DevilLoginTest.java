/*
 * Drives each social login of a DeviceScreen end to end under Robolectric. A tap on a named button
 * starts a provider's flow, the test plays the provider's part, and await returns the JSON answer
 * the screen's script gets under a named callback, with a boolean r for success. Kakao needs
 * nothing after the tap. For Google and Facebook, the started sign-in activity is peeked, drained
 * from the application's queue and answered with receiveResult. For Naver, the web view's loaded
 * URL is fetched without following redirects, and its Location header is handed to the web view
 * client as a navigation.
 */
package kr.co.ralnodor.devil.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import kr.co.ralnodor.devil.DeviceScreen;

@RunWith(RobolectricTestRunner.class)
public class DevilLoginTest {

    @Test
    public void kakaoSignsInTheAccountAndLogoutEndsTheSession() throws Exception {
        DeviceScreen s = new DeviceScreen();
        // The button is named by its layer. The login answer carries the profile fields the
        // provider gave; the token is only checked to be non-empty, since the test fixes no value
        // for it.
        s.tap("login_kakao");
        JSONObject login = s.await("login", 1);
        assertTrue(login.getBoolean("r"));
        assertEquals("kakao", login.getString("type"));
        assertEquals("100000001", login.getString("identifier"));
        assertEquals("Kakao Tester", login.getString("name"));
        assertEquals("tester@example.com", login.getString("email"));
        assertFalse(login.getString("token").isEmpty());
        // The number passed to await goes 1, 2 as the same callback name is awaited again in one
        // test, so the 2 after logout reads the second isLogin answer.
        assertTrue(s.await("isLogin", 1).getBoolean("r"));
        s.tap("logout");
        assertFalse(s.await("isLogin", 2).getBoolean("r"));
    }

    @Test
    public void googleAnswersTheAccountTheSignInScreenReturns() throws Exception {
        DeviceScreen s = new DeviceScreen();
        s.tap("login_google");
        // The SDK's sign-in screen is not run here: its answer is handed back as it returns it.
        Intent signIn = shadowOf(s.activity).peekNextStartedActivityForResult().intent;
        // The same launch is also taken off the application's queue of started activities; the
        // second tap below does the same before its result arrives.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The account's fields come back one to one in the answer: id as identifier, tokenId as
        // token, email, displayName as name and photoUrl as profile.
        GoogleSignInAccount account = GoogleSignInAccount.zab(new JSONObject().put("id", "117000000000000000001")
                .put("tokenId", "id-token-1").put("email", "g.tester@example.com").put("displayName", "Google Tester")
                .put("photoUrl", "https://example.com/g.png").put("expirationTime", Long.MAX_VALUE / 1000)
                .put("obfuscatedIdentifier", "obf-1").put("grantedScopes", new org.json.JSONArray().put("email").put("profile")).toString());
        shadowOf(s.activity).receiveResult(signIn, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
        JSONObject login = s.await("login", 1);
        assertTrue(login.getBoolean("r"));
        assertEquals("google", login.getString("type"));
        assertEquals("g.tester@example.com", login.getString("email"));
        assertEquals("Google Tester", login.getString("name"));
        assertEquals("117000000000000000001", login.getString("identifier"));
        assertEquals("id-token-1", login.getString("token"));
        assertEquals("https://example.com/g.png", login.getString("profile"));

        // Cancelled: the SDK's answer carries the cancel status.
        s.tap("login_google");
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The intent saved from the first tap stands for the second launch, which is only drained
        // from the application's queue.
        shadowOf(s.activity).receiveResult(signIn, Activity.RESULT_CANCELED,
                new Intent().putExtra("googleSignInStatus", Status.RESULT_CANCELED));
        // A cancelled sign-in answers login with r false; it is the second login answer of this
        // test, hence 2.
        assertFalse(s.await("login", 2).getBoolean("r"));
    }

    /** What the browser asks the web view's client when a page sends it to the URL. */
    static WebResourceRequest navigation(String url) {
        // Every property other than the URL is fixed (a main-frame GET redirect with no gesture
        // and no headers), so only the URL varies between calls.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return true; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void naverSignsInOnItsPageAndLogoutEndsTheWebSession() throws Exception {
        // This screen is built with the Naver login class, whose single instance then exposes the
        // web view it loads the sign-in page into.
        DeviceScreen s = new DeviceScreen(DevilLoginNaver.class);
        s.tap("login_naver");
        WebView page = DevilLoginNaver.getInstance().webView;
        // The web view's page load, as a browser does it: Naver's sign-in page sends it back with a code.
        HttpURLConnection authorize = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
        authorize.setInstanceFollowRedirects(false);
        assertEquals(302, authorize.getResponseCode());
        // In the WebViewClient contract, true from shouldOverrideUrlLoading means the client
        // handled the callback URL itself rather than letting the page load it.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, navigation(authorize.getHeaderField("Location"))));
        JSONObject login = s.await("login", 1);
        assertTrue(login.getBoolean("r"));
        assertEquals("naver", login.getString("type"));
        assertEquals("naver-0001", login.getString("identifier"));
        assertEquals("naver.tester@example.com", login.getString("email"));
        assertEquals("Naver Tester", login.getString("name"));
        assertFalse(login.getString("token").isEmpty());

        // Refused on Naver's page.
        s.tap("login_naver");
        // The web view is looked up again after the second tap rather than reused from the first
        // sign-in.
        page = DevilLoginNaver.getInstance().webView;
        // The plus in error_description decodes to a space, so the failed answer's msg reads
        // Canceled by user.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                navigation("https://localhost/devil/naver/callback?error=access_denied&error_description=Canceled+by+user"));
        JSONObject refused = s.await("login", 2);
        assertFalse(refused.getBoolean("r"));
        assertEquals("Canceled by user", refused.getString("msg"));

        s.tap("logout_naver");
        WebView logout = DevilLoginNaver.getInstance().webView;
        // Calling onPageFinished by hand stands for the logout page finishing; after it,
        // logoutNaver answers with r true.
        assertTrue(shadowOf(logout).getLastLoadedUrl().endsWith("/nidlogin.logout"));
        shadowOf(logout).getWebViewClient().onPageFinished(logout, shadowOf(logout).getLastLoadedUrl());
        assertTrue(s.await("logoutNaver", 1).getBoolean("r"));
    }

    @Test
    public void facebookAnswersWhatItsLoginScreenReturns() throws Exception {
        DeviceScreen s = new DeviceScreen();
        s.tap("login_facebook");
        // The SDK's login screen is not run here: the person backs out of it.
        Intent login = shadowOf(s.activity).peekNextStartedActivityForResult().intent;
        // The launch is checked to be the SDK's login activity before it is drained and answered
        // with a cancel and no data.
        assertEquals("com.facebook.FacebookActivity", login.getComponent().getClassName());
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        shadowOf(s.activity).receiveResult(login, Activity.RESULT_CANCELED, null);
        assertFalse(s.await("login", 1).getBoolean("r"));
    }
}
