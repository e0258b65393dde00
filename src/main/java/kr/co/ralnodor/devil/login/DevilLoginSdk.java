/*
 * Sets up the login module: exposes JevilLogin to scripts through DevilSdk, then installs the
 * activity hooks of the Kakao, Facebook and Google logins.
 */
package kr.co.ralnodor.devil.login;

import android.content.Context;

import kr.co.ralnodor.devil.core.DevilSdk;
import kr.co.ralnodor.devil.login.javascript.JevilLogin;
import kr.co.ralnodor.devil.login.kakao.DevilLoginKakao;

public class DevilLoginSdk {
    public static void init(Context context){
        DevilSdk.addCustomJevil(JevilLogin.class);
        DevilLoginKakao.init(context);
        DevilLoginFacebook.init(context);
        DevilLoginGoogle.init(context);
    }
}
