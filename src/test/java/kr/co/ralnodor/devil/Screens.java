package kr.co.ralnodor.devil;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.start.Host;

/** Test helpers: the engine's test projects opened through the start, and what their layers show. */
public final class Screens {
    public static final File PROJECTS = new File("src/test/resources/projects");

    public static Host launch(String projectId) {
        Host host = new Host();
        host.launch(PROJECTS, projectId);
        return host;
    }

    /** Opens a screen of the loaded project as the app opens one: a DevilActivity with its screen_id. */
    public static Activity open(Host host, String screenId) {
        Activity from = host.current();
        from.startActivity(new Intent(from, DevilActivity.class).putExtra("screen_id", screenId));
        host.idleUntil(() -> host.current() != from);
        return host.current();
    }

    /** The layer of that name inside the view of that id on the screen. */
    public static View find(Activity screen, int id, String layer) {
        return find(screen.findViewById(id), layer);
    }

    public static View find(View view, String layer) {
        if (layer.equals(view.getTag(R.id.wcName))) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), layer);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The text the layer's first text view shows. */
    public static String text(Host host, String layer) {
        TextView view = textView(host.layer(layer));
        return view == null ? null : view.getText().toString().replace("\u200B", "");
    }

    public static TextView textView(View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = textView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Adds src/test/resources/assets to the app's assets, packed as an apk packs its assets folder. */
    public static void addAssets() throws Exception {
        File zip = new File("target/test-assets.zip");
        File root = new File("src/test/resources/assets");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (File file : Files.walk(root.toPath()).map(p -> p.toFile()).filter(File::isFile).toArray(File[]::new)) {
                out.putNextEntry(new ZipEntry("assets/" + root.toPath().relativize(file.toPath()).toString().replace('\\', '/')));
                out.write(Files.readAllBytes(file.toPath()));
            }
        }
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, zip.getAbsolutePath());
    }
}
