package kr.co.ralnodor.template.core;

import android.app.Application;
import android.widget.TextView;

import com.github.piasy.biv.BigImageViewer;
import com.github.piasy.biv.loader.glide.GlideImageLoader;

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
        // The image map's BigImageView loads its pictures through this loader.
        BigImageViewer.initialize(GlideImageLoader.with(application));
        // No ad service here: a banner is a plain stand-in that shows its banner id.
        DevilSdk.devilSdkGoogleAdsListener = bannerId -> {
            TextView banner = new TextView(application);
            banner.setText(bannerId);
            return banner;
        };
    }
}
