package kr.co.ralnodor.template;

import android.util.Log;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import java.io.File;
import kr.co.ralnodor.devil.core.DevilSdk;
import kr.co.ralnodor.start.Host;

@RunWith(RobolectricTestRunner.class)
public class ExploreTest {
    @Test
    public void explore() throws Exception {
        ShadowLog.setLoggable("FA", Log.VERBOSE);
        ShadowLog.setLoggable("FA-SVC", Log.VERBOSE);
        Host host = new Host();
        host.launch(new File("src/test/resources/projects"), "s13_util");
        com.google.android.gms.measurement.api.AppMeasurementSdk.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).registerOnMeasurementEventListener((origin, name, params, ts) -> System.out.println("LOG EVENT " + origin + " " + name + " " + params));
        DevilSdk.devilSdkGAListener.onEvent("g1", "custom", "bought_thing", null);
        for (int i = 0; i < 200; i++) { host.pump(); Thread.sleep(10); }
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.startsWith("FA")) System.out.println("LOG " + item.tag + " " + item.msg);
        }
    }
}
