/*
 * Runs Naver sign-in and logout inside a WebView. login reads the client id and secret from string
 * resources, shows the authorize page in a dialog and catches the redirect to REDIRECT_URI. After
 * the state check it trades the code for an access token and then reads the profile, each with a
 * GET through networkImageLoader, before answering the caller. logout loads the logout page in a
 * new WebView, and MyWebViewClient reports back through the stored logout callback. Each new call
 * overwrites the webView and callback fields.
 */
package kr.co.ralnodor.devil.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.UUID;

import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.core.DevilSdk;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;

import org.json.JSONObject;

/**
 * Singleton for Naver sign-in in a web view: holds the web view under way and the logout
 * callback, which MyWebViewClient reads.
 */
public class DevilLoginNaver {
    private static DevilLoginNaver instance;
    /**
     * Created on first call, so login, logout and the web view clients all share one set of
     * fields.
     */
    public static DevilLoginNaver getInstance () {
        if(instance == null) {
            instance = new DevilLoginNaver();
        }
        return instance;
    }

    public interface DevilLoginNaverCallback {
        void onComplete(boolean success, String msg, JSONObject obj);
    }

    public interface DevilLoginNaverLogoutCallback {
        void onComplete(boolean success);
    }

    /**
     * Read by MyWebViewClient whenever a page finishes loading; only logout sets it, because
     * login's web view has its own client.
     */
    DevilLoginNaverLogoutCallback callback;
    /** Naver's sign-in and profile hosts; a run may point them at another server. */
    public static String NAVER_HOST = "https://nid.naver.com";
    public static String NAVER_API = "https://openapi.naver.com";
    /** The web view of the sign-in or logout under way. */
    WebView webView;
    /** Where Naver's page sends the answer; the web view catches it. */
    static final String REDIRECT_URI = "https://localhost/devil/naver/callback";

    /**
     * Registers hooks whose handlers below do nothing; DevilLoginSdk.init does not call this
     * method.
     */
    public static void init(Context context) {
        DevilSdk.addActivityDestoryCallback(new DevilSdk.OnActivityDestory() {
            @Override
            public void onDestory(Activity activity) {
                getInstance().onActivityDestory();
            }
        });
        DevilSdk.addActivityResultCallback(new DevilSdk.OnActivityResult() {
            @Override
            public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                return getInstance().onActivityResult(activity, requestCode, resultCode, data);
            }
        });
    }

    /**
     * Looks up a string resource by name at run time. A missing name is reported to
     * DevilExceptionHandler, after which getString with id 0 throws Resources.NotFoundException,
     * and login's throws clause passes that exception up.
     */
    public String getString(Activity act, String name) throws Exception {
        int stringId = act.getResources().getIdentifier(name, "string", act.getPackageName());
        // getIdentifier returns 0 when the resource does not exist
        if (stringId == 0) {
            DevilExceptionHandler.handle(new Exception("No google_place_api_key in string.xml"));
        }
        return act.getResources().getString(stringId);
    }

    /**
     * Sign-in returns through the web view, not through an activity result, so no result is
     * claimed.
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void onActivityDestory() {

    }

    /**
     * Signs in on Naver's page in a web view (OAuth 2.0: authorize, then token), reads the profile
     * and answers like the other logins: {type "naver", email, name, gender, age, identifier,
     * profile, token}. The client comes from the naver_client_id and naver_client_secret strings.
     */
    public void login(Activity activity, DevilLoginNaverCallback devilCallback) throws Exception {
        String clientId = getString(activity, "naver_client_id");
        String clientSecret = getString(activity, "naver_client_secret");
        // A random state ties the redirect to this request; the redirect is refused unless it
        // carries the same value back.
        String state = UUID.randomUUID().toString();
        Dialog dialog = new Dialog(activity);
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // Any other URL, such as the sign-in page's own navigation, loads as usual because
                // false is returned.
                if (!uri.toString().startsWith(REDIRECT_URI))
                    return false;
                // The dialog closes on the redirect whatever the outcome. dismiss does not fire
                // the cancel listener, so each path answers the callback only once.
                dialog.dismiss();
                // A missing code or a state different from the one sent ends with false and
                // Naver's error_description, which may be null. A missing code happens, for
                // example, when the user refuses and Naver sends error fields instead.
                if (uri.getQueryParameter("code") == null || !state.equals(uri.getQueryParameter("state"))) {
                    devilCallback.onComplete(false, uri.getQueryParameter("error_description"), new JSONObject());
                    return true;
                }
                // Trades the code at the token endpoint with a GET; every value put into the query
                // is URL-encoded.
                String tokenUrl = NAVER_HOST + "/oauth2.0/token?grant_type=authorization_code&client_id=" + Uri.encode(clientId)
                        + "&client_secret=" + Uri.encode(clientSecret) + "&code=" + Uri.encode(uri.getQueryParameter("code")) + "&state=" + Uri.encode(state);
                WildCardConstructor.networkImageLoader.onHttpGet(tokenUrl, new HashMap<>(), token -> {
                    // A null reply and a reply without access_token both give an empty string, so
                    // either case ends with false.
                    String accessToken = token == null ? "" : token.optString("access_token");
                    if (accessToken.isEmpty()) {
                        devilCallback.onComplete(false, token == null ? null : token.optString("error_description", null), new JSONObject());
                        return;
                    }
                    HashMap<String, String> header = new HashMap<>();
                    header.put("Authorization", "Bearer " + accessToken);
                    // The profile call authenticates with the bearer token; the reply wraps the
                    // fields under "response".
                    WildCardConstructor.networkImageLoader.onHttpGet(NAVER_API + "/v1/nid/me", header, me -> {
                        try {
                            JSONObject profile = me == null ? null : me.optJSONObject("response");
                            if (profile == null) {
                                devilCallback.onComplete(false, me == null ? null : me.optString("message", null), new JSONObject());
                                return;
                            }
                            // optString turns missing fields into empty strings, so a user who
                            // shared no age gets age "". The token is the access token, not an ID
                            // token.
                            devilCallback.onComplete(true, null, new JSONObject().put("type", "naver")
                                    .put("email", profile.optString("email")).put("name", profile.optString("name"))
                                    .put("gender", profile.optString("gender")).put("age", profile.optString("age"))
                                    .put("identifier", profile.optString("id")).put("profile", profile.optString("profile_image"))
                                    .put("token", accessToken));
                        } catch (Exception e) {
                            DevilExceptionHandler.handle(e);
                        }
                    });
                });
                // Returning true keeps the web view from loading the localhost redirect itself.
                return true;
            }
        });
        webView.setWebChromeClient(new MyWebChromeClient());
        dialog.setContentView(webView);
        // A back press cancels the dialog, which reports false with "Canceled".
        dialog.setOnCancelListener(d -> devilCallback.onComplete(false, "Canceled", new JSONObject()));
        dialog.show();
        // The state is sent unencoded here but encoded in the token request. A UUID holds only hex
        // digits and hyphens, so both forms are the same.
        webView.loadUrl(NAVER_HOST + "/oauth2.0/authorize?response_type=code&client_id=" + Uri.encode(clientId)
                + "&redirect_uri=" + Uri.encode(REDIRECT_URI) + "&state=" + state);
    }

    /**
     * Ends the Naver web session by opening its logout page out of sight; the callback is told
     * when the page has loaded.
     */
    public void logout(Activity activity, DevilLoginNaverLogoutCallback callback) {
        try {
            this.callback = callback;
            // Each call replaces the shared web view, and the client set below answers the
            // callback stored just above.
            webView = new WebView(activity);
            webView.setWebViewClient(new MyWebViewClient());
            webView.setWebChromeClient(new MyWebChromeClient());
            webView.loadUrl(NAVER_HOST + "/nidlogin.logout");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Answers the logout callback with true for every page that finishes loading, whatever that
     * page's status.
     */
    class MyWebViewClient extends WebViewClient {
        public MyWebViewClient() { }
        @Override
        public void onPageFinished(WebView view, String url) {
            if(callback != null) {
                callback.onComplete(true);
            }
        }
    }
    class MyWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
        }
    }
}
