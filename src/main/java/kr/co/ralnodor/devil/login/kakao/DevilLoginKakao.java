/*
 * Signs a user in with the Kakao SDK and reports the result as one JSON object. init reads the app
 * key from the string resource "KakaoAppKey", starts the SDK and stores the context. Because
 * loginKakao reads that stored context, init must run first. loginKakao uses KakaoTalk login when
 * the app is available and account login otherwise. Both paths pass the token to afterLogin, which
 * fetches the user's profile and hands a flat JSON summary to the callback. Every SDK error ends
 * as onComplete(false, message, empty JSON).
 */
package kr.co.ralnodor.devil.login.kakao;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import com.kakao.sdk.auth.model.OAuthToken;
import com.kakao.sdk.common.KakaoSdk;
import com.kakao.sdk.user.UserApiClient;
import com.kakao.sdk.user.model.Profile;
import com.kakao.sdk.user.model.User;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.json.JSONObject;

public class DevilLoginKakao {
    /**
     * Set only by init; loginKakao passes it to isKakaoTalkLoginAvailable, so it is null until
     * init has been called.
     */
    private static Context context;

    private static DevilLoginKakao instance;
    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call.
     */
    public static DevilLoginKakao getInstance()
    {
        if( instance == null ) instance = new DevilLoginKakao();
        return instance;
    }


    public static void init( Context context )
    {
        DevilLoginKakao.context = context;

        Resources resources = context.getResources();
        // getIdentifier looks the key up by name at runtime and returns 0 when no such string
        // exists, in which case getString throws Resources.NotFoundException before the SDK is
        // initialised.
        int appKeyId = resources.getIdentifier( "KakaoAppKey", "string", DevilLoginKakao.context.getPackageName());
        String key = resources.getString(appKeyId);

        KakaoSdk.init(context, key);
    }

    public interface DevilLoginKakaoCallback
    {
        /**
         * On success msg is null and j holds the profile fields; on failure msg is the error's
         * localized message and j is an empty object.
         */
        public void onComplete( boolean success, String msg, JSONObject j );
    }


    /**
     * The token is not sent by this method; it is only copied into the result under "token" so the
     * caller receives it together with the profile.
     */
    public void afterLogin( String accessToken, DevilLoginKakaoCallback callback )
    {
        Function2<User, Throwable, Unit> userInfoCallback = new Function2<User, Throwable, Unit>() {
            @Override
            public Unit invoke(User user, Throwable error) {
                if( error == null )
                {
                    String identifier = String.valueOf( user.getId() );
                    // Missing fields default to empty strings, but email starts as null, and
                    // JSONObject.put with a null value removes the key, so "email" is absent from
                    // the result when there is no account or no email.
                    String name = "";
                    String profile = "";
                    String email = null;
                    String gender = "";

                    String age = "";

                    // Each field checks getKakaoAccount for null on its own, so a partly filled
                    // account still yields whatever fields it has.
                    if( user.getKakaoAccount() != null && user.getKakaoAccount().getProfile() != null )
                    {
                        Profile kakaoProfile = user.getKakaoAccount().getProfile();
                        profile = kakaoProfile.getProfileImageUrl();
                        name = kakaoProfile.getNickname();
                    }

                    if( user.getKakaoAccount() != null )
                        email = user.getKakaoAccount().getEmail();

                    // Gender and age range are stored as the text their toString returns, not as
                    // structured values.
                    if( user.getKakaoAccount() != null && user.getKakaoAccount().getGender() != null )
                        gender = user.getKakaoAccount().getGender().toString();

                    if( user.getKakaoAccount() != null && user.getKakaoAccount().getAgeRange() != null  )
                        age = user.getKakaoAccount().getAgeRange().toString();

                    // put throws the checked JSONException; if that happens, the stack trace is
                    // printed and the callback is not called at all.
                    try {
                        JSONObject res = new JSONObject().put("type", "kakao").put("email", email).put("name", name).put("gender", gender).put("age", age ).put("identifier", identifier).put("profile", profile).put("token", accessToken);
                        callback.onComplete( true, null, res );
                    }
                    catch ( Exception e )
                    {
                        e.printStackTrace();
                    }
                }
                else
                {
                    callback.onComplete( false, error.getLocalizedMessage(), new JSONObject() );
                }

                return null;
            }
        };

        // Asks the SDK for the signed-in user's details; the answer, or the error, arrives in
        // userInfoCallback.
        UserApiClient.getInstance().me( userInfoCallback );
    }

    public void loginKakao(Activity activity, DevilLoginKakaoCallback callback)
    {

        if(UserApiClient.getInstance().isKakaoTalkLoginAvailable(context)) {

            // On success the access token goes to afterLogin, which makes the second request and
            // completes the callback; on failure the callback completes at once.
            Function2<OAuthToken, Throwable, Unit> loginCallback = new Function2<OAuthToken, Throwable, Unit>() {
                @Override
                public Unit invoke(OAuthToken oAuthToken, Throwable error) {

                    if( error == null )
                    {
                        afterLogin( oAuthToken.getAccessToken(), callback );
                    }else
                    {
                        callback.onComplete( false, error.getLocalizedMessage(), new JSONObject() );
                    }
                    return null;
                }
            };

            // KakaoTalk login needs the Activity so the SDK can start the KakaoTalk app.
            UserApiClient.getInstance().loginWithKakaoTalk(activity, loginCallback);

        }
        else
        {
            // This handler matches the KakaoTalk branch, so both login routes report results the
            // same way.
            Function2<OAuthToken, Throwable, Unit> loginCallback = new Function2<OAuthToken, Throwable, Unit>() {
                @Override
                public Unit invoke(OAuthToken oAuthToken, Throwable error) {

                    if( error == null )
                    {
                        afterLogin( oAuthToken.getAccessToken(), callback );
                    }else
                    {
                        callback.onComplete( false, error.getLocalizedMessage(), new JSONObject() );
                    }
                    return null;
                }
            };

            // Account login is given the application context rather than the activity.
            UserApiClient.getInstance().loginWithKakaoAccount(activity.getApplicationContext(), loginCallback);
        }
    }

}
