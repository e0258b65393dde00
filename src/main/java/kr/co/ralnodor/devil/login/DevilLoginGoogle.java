/*
 * Signs in through Google Sign-In and reports a JSON profile to one pending callback. init hooks
 * the singleton into DevilSdk's activity-result and destroy callbacks, and reads the OAuth client
 * id from the manifest meta-data key devil.login.google.key. login stores the callback, builds
 * options asking for email, profile and an ID token for that client id, and launches the sign-in
 * intent under GOOGLE_SIGN_IN_REQUEST. onActivityResult matches that code, takes the account from
 * the returned intent, answers the callback and then clears it. init must run before login, or the
 * client id stays null and login stops.
 */
package kr.co.ralnodor.devil.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import kr.co.ralnodor.devil.core.DevilSdk;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;

import org.json.JSONObject;

public class DevilLoginGoogle {

    private static DevilLoginGoogle instance;
    public static DevilLoginGoogle getInstance () {
        if(instance == null) {
            instance = new DevilLoginGoogle();
        }
        return instance;
    }

    public interface DevilLoginGoogleCallback {
        void onComplete(boolean success, String msg, JSONObject obj);
    }

    /**
     * Callback of the sign-in under way; login sets it and each result clears it, so it is
     * answered at most once.
     */
    DevilLoginGoogleCallback callback;
    /**
     * Request code that tags the sign-in activity, so onActivityResult can pick its result out
     * from other modules' results.
     */
    final int GOOGLE_SIGN_IN_REQUEST = 8352;
    /**
     * Stays null until init finds the meta-data; login will not start while it is null.
     */
    String googleAuthClientId = null;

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
        try {
            // If the application has no meta-data at all, bundle is null; the exception then goes
            // to DevilExceptionHandler and the id stays null.
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;
            getInstance().googleAuthClientId = bundle.getString("devil.login.google.key");
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * Nothing to release here, because no listener is registered with the sign-in client.
     */
    public void onActivityDestory () {}

    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // For any other request code, the pending callback is cleared and false reports the result
        // as not handled.
        if(requestCode == GOOGLE_SIGN_IN_REQUEST) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // getResult throws ApiException when sign-in fails or is cancelled; the outer
                // catch then answers false with the exception text.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                // An account without a picture has no photo URL, so profile is null in that case;
                // the token is the ID token that requestIdToken asked for.
                String sIdentifier = account.getId(),
                        sProfile = account.getPhotoUrl() != null ? account.getPhotoUrl().toString() : null,
                        sToken = account.getIdToken(),
                        sEmail = account.getEmail(),
                        sName = account.getDisplayName();
                try {
                    // Gender and age are fixed empty strings, so the keys match the Naver result.
                    JSONObject result = new JSONObject()
                            .put("type", "google")
                            .put("email", sEmail)
                            .put("name", sName)
                            .put("gender", "")
                            .put("age", "")
                            .put("identifier", sIdentifier)
                            .put("profile", sProfile)
                            .put("token", sToken);
                    callback.onComplete(true, null, result);
                    callback = null;
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onComplete(false, e.toString(), new JSONObject());
                    callback = null;
                }
            } catch (ApiException e) {
                callback.onComplete(false, e.toString(), new JSONObject());
                callback = null;
            }
            // Returns true for this request code to mark the result as consumed, whether or not
            // sign-in succeeded.
            return true;
        }
        callback = null;
        return false;
    }

    public void login(Activity activity, DevilLoginGoogleCallback callback) {
        this.callback = callback;

        // With no client id, the error goes to DevilExceptionHandler and no sign-in starts; the
        // callback stored above is not called.
        if(googleAuthClientId == null) {
            DevilExceptionHandler.handle("Google Meta Key is Null. Please set meta-data 'devil.login.google.key' in AndroidManifest.xml");
            return;
        }

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(googleAuthClientId)
                .requestProfile()
                .build();
        GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(activity, gso);
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        // With no remembered account, the client is signed out before the intent is built, so
        // sign-in starts from a signed-out client.
        if(account == null) {mGoogleSignInClient.signOut();}
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        // The result comes back through DevilSdk's activity-result hook to onActivityResult with
        // this request code.
        activity.startActivityForResult(signInIntent, GOOGLE_SIGN_IN_REQUEST);
    }
}
