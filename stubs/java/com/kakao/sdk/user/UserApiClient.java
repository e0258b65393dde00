// Stand-in for the Kakao SDK's UserApiClient (library not served here): no Kakao service; signs in the account set in the app's string resources.
package com.kakao.sdk.user;

import android.app.Activity;
import android.content.Context;

import com.kakao.sdk.auth.model.OAuthToken;
import com.kakao.sdk.common.KakaoSdk;
import com.kakao.sdk.user.model.Account;
import com.kakao.sdk.user.model.Profile;
import com.kakao.sdk.user.model.User;

import java.util.UUID;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * The account comes from the string resources kakao_stub_account_id (a number; without it every
 * sign-in fails), kakao_stub_account_nickname, kakao_stub_account_profile_image_url,
 * kakao_stub_account_email, kakao_stub_account_gender and kakao_stub_account_age_range; a missing
 * or empty one is left out.
 */
public class UserApiClient {
    private static final UserApiClient instance = new UserApiClient();
    private User user;

    public static UserApiClient getInstance() {
        return instance;
    }

    /** True when the KakaoTalk app is installed. */
    public boolean isKakaoTalkLoginAvailable(Context context) {
        return context.getPackageManager().getLaunchIntentForPackage("com.kakao.talk") != null;
    }

    public void loginWithKakaoTalk(Activity activity, Function2<OAuthToken, Throwable, Unit> callback) {
        login(activity, callback);
    }

    public void loginWithKakaoAccount(Context context, Function2<OAuthToken, Throwable, Unit> callback) {
        login(context, callback);
    }

    /** Hands on the signed-in user, or an error when nobody signed in. */
    public void me(Function2<User, Throwable, Unit> callback) {
        if (user == null) callback.invoke(null, new IllegalStateException("Not signed in to Kakao"));
        else callback.invoke(user, null);
    }

    private void login(Context context, Function2<OAuthToken, Throwable, Unit> callback) {
        if (KakaoSdk.getAppKey() == null) {
            callback.invoke(null, new IllegalStateException("KakaoSdk.init was not called"));
            return;
        }
        String id = setting(context, "kakao_stub_account_id");
        Long userId;
        try {
            userId = Long.valueOf(id);
        } catch (NumberFormatException e) {
            callback.invoke(null, new IllegalStateException("No Kakao account is set in this app (kakao_stub_account_id)", e));
            return;
        }
        String nickname = setting(context, "kakao_stub_account_nickname");
        String image = setting(context, "kakao_stub_account_profile_image_url");
        Profile profile = nickname == null && image == null ? null : new Profile(nickname, image);
        user = new User(userId, new Account(profile, setting(context, "kakao_stub_account_email"),
                setting(context, "kakao_stub_account_gender"), setting(context, "kakao_stub_account_age_range")));
        callback.invoke(new OAuthToken(UUID.randomUUID().toString()), null);
    }

    private static String setting(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        String value = id == 0 ? null : context.getString(id);
        return value == null || value.isEmpty() ? null : value;
    }
}
