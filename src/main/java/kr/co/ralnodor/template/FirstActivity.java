package kr.co.ralnodor.template;

import android.os.Bundle;

import kr.co.ralnodor.devil.core.DevilBaseActivity;
import kr.co.ralnodor.devil.core.DevilSdk;
import kr.co.ralnodor.template.core.Config;

/**
 * The launcher. It loads the project named by Config (or by a notification's project_id) from
 * Config.HOST_API and opens its first screen. A notification's url is kept by DevilLink when this
 * screen resumes, for the project's script to consume.
 */
public class FirstActivity extends DevilBaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DevilSdk.setDebug(Config.debug);

        String projectId = getIntent().getStringExtra("project_id");
        if (projectId == null) {
            projectId = Config.PROJECT_ID;
        }

        showIndicator();
        DevilSdk.start(this, Config.HOST_API, projectId, MyDevilActivity.class, null, new DevilSdk.DevilSdkStartComplete() {
            @Override
            public void onComplete(boolean success) {
                hideIndicator();
                if (success) {
                    finish();
                } else {
                    showAlertWithFinish("The project could not be loaded.");
                }
            }
        });
    }
}
