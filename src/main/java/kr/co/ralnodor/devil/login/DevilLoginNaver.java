package kr.co.ralnodor.devil.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import kr.co.ralnodor.devil.core.DevilSdk;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;

import org.json.JSONObject;

/**
 * Singleton whose only state is the logout callback, which MyWebViewClient reads.
 */
public class DevilLoginNaver {
    private static DevilLoginNaver instance;
    public static DevilLoginNaver getInstance () {
        if(instance == null) {
            instance = new DevilLoginNaver();
        }
        return instance;
    }

    public interface DevilLoginNaverCallback {
        void onComplete(boolean b, String msg, JSONObject obj);
    }

    public interface DevilLoginNaverLogoutCallback {
        void onComplete(boolean b);
    }

    DevilLoginNaverLogoutCallback callback;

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
     * Looks up a string resource by name in the activity's own package.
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
     * Always returns false, so this class never claims an activity result.
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void onActivityDestory() {

    }

    public void login(Activity activity, DevilLoginNaverCallback devilCallback) throws Exception {
    }

    public void logout(Activity activity, DevilLoginNaverLogoutCallback callback) {
        try {
            // Replaces any earlier logout callback; only the latest one is notified.
            this.callback = callback;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    class MyWebViewClient extends WebViewClient {
        public MyWebViewClient() { }
        @Override
        public void onPageFinished(WebView view, String url) {
            // The callback is not cleared after it fires, so every finished page load reports
            // success again.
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
