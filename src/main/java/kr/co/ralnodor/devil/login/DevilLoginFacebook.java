/*
 * Wraps the Facebook SDK's login so a caller gets one callback with a JSON profile. init hooks the
 * shared singleton into DevilSdk's activity-result and destroy callbacks. login registers a fresh
 * CallbackManager and starts the SDK's login, whose result comes back through onActivityResult and
 * is handed to that manager. On success, facebookGetMeAndLogin asks the Graph API for id, name and
 * email and answers with type, name, email, identifier, profile and token; cancel and error answer
 * false with an empty object. The manager field is the only state these steps share, and login
 * must run before any result can be routed.
 */
package kr.co.ralnodor.devil.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

import kr.co.ralnodor.devil.core.DevilSdk;

import org.json.JSONObject;

public class DevilLoginFacebook {

    private static DevilLoginFacebook instance;
    /**
     * Created on first call; the static hooks and JevilLogin all reach this one object, so the
     * manager set by login is the one that receives results.
     */
    public static DevilLoginFacebook getInstance () {
        if(instance == null) {
            instance = new DevilLoginFacebook();
        }
        return instance;
    }

    public interface DevilLoginFacebookCallback {
        void onComplete(boolean success, String msg, JSONObject obj);
    }

    /**
     * Set by login and cleared on activity destroy; while it is null, onActivityResult claims no
     * result.
     */
    CallbackManager facebookCallbackManager;

    /**
     * Only registers hooks; the context is not used here. It must run before login, or the SDK's
     * activity result never reaches the manager.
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
     * Returns the manager's answer so DevilSdk can tell whether this result was consumed; returns
     * false when no login is pending.
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if(facebookCallbackManager != null) {
            return facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
        return false;
    }

    /**
     * Unregisters and drops the manager, so a login started from a destroyed activity no longer
     * delivers to its callback.
     */
    public void onActivityDestory() {
        if(facebookCallbackManager != null) {
            LoginManager.getInstance().unregisterCallback(facebookCallbackManager);
            facebookCallbackManager = null;
        }
    }


    /**
     * Any earlier manager is unregistered first, so only the callback of the latest login stays
     * registered with LoginManager.
     */
    public void login(Activity activity, final DevilLoginFacebookCallback callback) {
        if(facebookCallbackManager != null) {
            LoginManager.getInstance().unregisterCallback(facebookCallbackManager);
        }
        facebookCallbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(facebookCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        facebookGetMeAndLogin(callback);
                    }

                    @Override
                    public void onCancel() {
                        callback.onComplete(false, null, new JSONObject());
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        callback.onComplete(false, exception.toString(), new JSONObject());
                    }
                });

        // Asks for the profile and email read permissions; the email field read later comes back
        // only when that permission is granted.
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "email"));
    }

    /**
     * Sends an asynchronous Graph "me" request with the token just granted, limited by the fields
     * set below; the callback runs when the response arrives.
     */
    public void facebookGetMeAndLogin(final DevilLoginFacebookCallback callback) {
        GraphRequest request = GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        try {
                            // Fields are read from the raw response, not from the object argument.
                            // A null body, as from a failed request, is answered as a failure.
                            JSONObject obj = response.getJSONObject();
                            if(obj == null) {
                                callback.onComplete(false, String.valueOf(response.getError()), new JSONObject());
                                return;
                            }
                            // optString gives an empty string for a missing field, so a user who
                            // shared no email still completes, with email "".
                            String sName = obj.optString("name");
                            String sEmail = obj.optString("email");
                            String sIdentifier = obj.optString("id");
                            // Builds the picture address from the id; for id 12345 the path ends
                            // in /12345/picture?type=square.
                            String sProfile = "http://graph.facebook.com/"+ sIdentifier +"/picture?type=square";
                            String sToken = AccessToken.getCurrentAccessToken().getToken();

                            JSONObject fbResult = new JSONObject()
                                    .put("type", "fb")
                                    .put("name", sName)
                                    .put("email", sEmail)
                                    .put("identifier", sIdentifier)
                                    .put("profile",sProfile)
                                    .put("token",sToken);

                            callback.onComplete(true, null, fbResult);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
        Bundle parameters = new Bundle();
        // Without this list the me request returns only default fields, and email would be missing
        // from the response.
        parameters.putString("fields", "id,name,email");
        request.setParameters(parameters);
        request.executeAsync();
    }
}
