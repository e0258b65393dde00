package kr.co.ralnodor.devil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Toast;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kr.co.ralnodor.start.Host;

/** The test project d_device started through the host: a layer per device job, each reporting by a toast "tag json". */
public class DeviceScreen {
    public final Host host = new Host();
    public final Activity activity;

    /** Starts the app on d_device with fresh device singletons. */
    public DeviceScreen(Class<?>... singletons) {
        for (Class<?> singleton : singletons) {
            ReflectionHelpers.setStaticField(singleton, "instance", null);
        }
        activity = host.launch(new File("src/test/resources/projects"), "d_device");
    }

    public void tap(String layer) {
        host.layer(layer).performClick();
    }

    /** What the script reported under the tag so far, oldest first. */
    public List<JSONObject> said(String tag) {
        List<JSONObject> results = new ArrayList<>();
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            String text = ReflectionHelpers.getField(Shadow.extract(toast), "text");
            if (text != null && text.startsWith(tag + " ")) {
                try {
                    results.add(new JSONObject(text.substring(tag.length() + 1)));
                } catch (Exception e) {
                    throw new AssertionError(text, e);
                }
            }
        }
        return results;
    }

    /** Waits until the script has reported the tag count times and gives that report. */
    public JSONObject await(String tag, int count) {
        host.idleUntil(() -> said(tag).size() >= count);
        return said(tag).get(count - 1);
    }
}
