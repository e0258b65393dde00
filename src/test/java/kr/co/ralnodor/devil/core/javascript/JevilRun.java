package kr.co.ralnodor.devil.core.javascript;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.start.Host;

/** Test helper: starts the app on a test project and reads back what the screens' scripts showed. */
class JevilRun {
    static final File PROJECTS = new File("src/test/resources/projects");
    final Host host = new Host();

    JevilRun(String projectId) {
        host.launch(PROJECTS, projectId);
    }

    DevilActivity screen() {
        return (DevilActivity) host.current();
    }

    /** Taps the layer of that name on the current screen and lets the app run what follows. */
    void tap(String layer) {
        View view = host.layer(layer);
        assertNotNull("no layer " + layer, view);
        view.performClick();
        host.pump();
    }

    /** Lets the app's clock run on by ms, running what falls due, then pumps the host. */
    void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.pump();
    }

    /** The text a text layer shows, without the zero-width spaces of word wrap. */
    String textOf(String layer) {
        return ((TextView) ((ViewGroup) host.layer(layer)).getChildAt(0)).getText().toString().replace("\u200B", "");
    }

    /** Taps the layer and returns the first activity it asks for within 10 s, which the host does not start. */
    Intent startedBy(String layer) throws InterruptedException {
        host.layer(layer).performClick();
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            assertTrue("nothing started by " + layer, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Taps the layer and runs the app until the toast it ends with has shown. */
    void run(String layer, String toast) {
        ShadowToast.reset();
        tap(layer);
        waitFor(toast);
    }

    /** Sets a value of the screen's data (a JSONArray or JSONObject as its script object). */
    void put(String key, Object value) {
        Object js = value instanceof JSONArray ? RhinoUtil.toNativeArray((JSONArray) value)
                : value instanceof JSONObject ? RhinoUtil.toNativeObject((JSONObject) value) : value;
        JevilUtil.put(screen().data, key, js);
    }

    /** An object of the screen's data, as JSON. */
    JSONObject result(String key) {
        return RhinoUtil.toJsonObject((NativeObject) screen().data.get(key));
    }

    /** Runs the app until a toast with that text has shown (answers from the console come from other threads). */
    void waitFor(String toast) {
        host.idleUntil(() -> showed(toast));
    }

    /** The last request the stub console kept for that path: {method, path, headers, body}. */
    static JSONObject received(String path) throws Exception {
        String suffix = path.replaceAll("[^A-Za-z0-9]+", "_") + ".json";
        File[] kept = new File("target/console-inbox").listFiles((dir, name) -> name.endsWith(suffix));
        assertNotNull(kept);
        Arrays.sort(kept);
        assertTrue("nothing received at " + path, kept.length > 0);
        return new JSONObject(new String(Files.readAllBytes(kept[kept.length - 1].toPath()), StandardCharsets.UTF_8));
    }

    /** A header of a received request, by its name in any case. */
    static String header(JSONObject request, String name) {
        JSONObject headers = request.optJSONObject("headers");
        for (String key : headers.keySet()) {
            if (key.equalsIgnoreCase(name)) {
                return headers.optString(key);
            }
        }
        return null;
    }

    static boolean showed(String toast) {
        return ShadowToast.showedToast(toast);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The visible texts of a dialog, joined by "|", without the zero-width spaces of word wrap. */
    static String text(Dialog dialog) {
        StringBuilder out = new StringBuilder();
        texts(dialog.getWindow().getDecorView(), out);
        return out.toString().replace("\u200B", "");
    }

    /** The view of the layer with that name inside the view, or null. */
    static View find(View view, String name) {
        if (name.equals(view.getTag(R.id.wcName))) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(out.length() == 0 ? "" : "|").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
