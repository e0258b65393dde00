package kr.co.ralnodor.template.core;

import android.app.Application;

import kr.co.ralnodor.devil.core.DevilSdk;
import kr.co.ralnodor.devil.core.javascript.JevilNfc;
import kr.co.ralnodor.devil.login.DevilLoginSdk;

/**
 * App start-up: the login providers (with their script object JevilLogin) and the NFC script
 * object are made available to every screen's script.
 */
public class App {
    public static void init(Application application) {
        DevilLoginSdk.init(application);
        DevilSdk.addCustomJevil(JevilNfc.class);
    }
}
