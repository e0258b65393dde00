/*
 * main copies the optional project id and projects folder into system properties and runs session
 * as a single JUnit test, on Start or on LegacyGraphics, which differ only in graphics mode.
 * session launches the app through Host, lets a second pass, prints what came up, dumps the views
 * and writes a first PNG, then reads one command per line from standard input. After each command,
 * report prints a screen, toast or dialog it has not printed before, and the loop stops on quit,
 * at the end of input, or once the host has no activity left.
 */
package kr.co.ralnodor.start;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;

import kr.co.ralnodor.devil.R;

/**
 * The start: runs the app under Robolectric against the stub console and lets a person use it from standard input.
 * Usage (through ./start): Start [PROJECT_ID] [PROJECTS_DIR]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * The activity last printed by report, so an activity is announced only once; a null current
     * activity leaves it unchanged.
     */
    private Activity shown;
    /**
     * The toast last printed, compared by identity, so the same toast is not printed again after
     * later commands.
     */
    private Toast toast;
    /**
     * The dialog last printed, kept the same way as toast.
     */
    private Dialog dialog;

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // Robolectric runs session() in its own class loader: the arguments reach it as system properties.
        if (args.length > 0) {
            // Read back in session, which falls back to "sample" when it is absent.
            System.setProperty("start.project", args[0]);
        }
        if (args.length > 1) {
            // Read back in session, which falls back to "stubs/projects" when it is absent.
            System.setProperty("start.projects", args[1]);
        }
        // Robolectric's native graphics (real pixels in the PNG) has no Linux Arm library: there the PNG is blank.
        boolean nativeGraphics = !(System.getProperty("os.name").startsWith("Linux") && System.getProperty("os.arch").matches("aarch64|arm64"));
        // A failed or thrown session shows up here as a failure; its stack trace is printed below.
        Result result = new JUnitCore().run(nativeGraphics ? Start.class : LegacyGraphics.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit status is 0 only when the session test passed, so a wrapping script can check
        // it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The same session where native graphics can't load. */
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public static class LegacyGraphics extends Start {
    }

    @Test
    public void session() throws IOException {
        Host host = new Host();
        host.launch(new File(System.getProperty("start.projects", "stubs/projects")), System.getProperty("start.project", "sample"));
        // Host.advance sleeps in 10 ms steps and moves the main looper's clock by the real time
        // that passed, so replies and timers started at launch can land before the first report.
        host.advance(1000);
        report(host);
        show(host.current());
        shot(host, new File("target/screen.png"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        System.out.println("commands: tap NAME, type NAME TEXT, back, wait MS, show, shot FILE, quit");
        for (String line; (line = in.readLine()) != null; ) {
            // A limit of 3 keeps the spaces in TEXT: "type memo hello there" gives ["type",
            // "memo", "hello there"].
            String[] word = line.trim().split(" ", 3);
            Activity activity = host.current();
            // Looked up for every command that has a second word, including wait and shot, where
            // that word is a number or a file and the result goes unused.
            View layer = word.length > 1 ? host.layer(word[1]) : null;
            switch (word[0]) {
                case "tap":
                    if (layer == null) {
                        System.out.println("no layer " + (word.length > 1 ? word[1] : ""));
                    } else {
                        layer.performClick();
                    }
                    break;
                case "type":
                    // The named layer is often a container, so editText searches it depth first
                    // for the first EditText.
                    EditText edit = layer == null ? null : editText(layer);
                    if (edit == null) {
                        System.out.println("no input " + (word.length > 1 ? word[1] : ""));
                    } else {
                        // "type NAME" with no text clears the field.
                        edit.setText(word.length > 2 ? word[2] : "");
                    }
                    break;
                case "back":
                    if (activity != null) {
                        activity.onBackPressed();
                    }
                    break;
                case "wait":
                    host.advance(Long.parseLong(word[1]));
                    break;
                case "show":
                    show(activity);
                    break;
                case "shot":
                    shot(host, new File(word.length > 1 ? word[1] : "target/screen.png"));
                    break;
                case "quit":
                    return;
                default:
                    System.out.println("commands: tap NAME, type NAME TEXT, back, wait MS, show, shot FILE, quit");
            }
            // Every command, including an unknown one, is followed by a report and a check that an
            // activity is still on the host's stack.
            report(host);
            if (host.current() == null) {
                System.out.println("the app has closed");
                return;
            }
        }
    }

    /** Prints what came up since the last command: a new screen, a toast, a dialog. */
    private void report(Host host) {
        Activity activity = host.current();
        if (activity != shown && activity != null) {
            shown = activity;
            System.out.println("activity: " + activity.getClass().getName() + " " + activity.getIntent().getExtras());
        }
        Toast latest = ShadowToast.getLatestToast();
        if (latest != null && latest != toast) {
            toast = latest;
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        Dialog latestDialog = ShadowDialog.getLatestDialog();
        // A dialog that was shown and dismissed before this report runs is not printed.
        if (latestDialog != null && latestDialog != dialog && latestDialog.isShowing()) {
            dialog = latestDialog;
            StringBuilder text = new StringBuilder();
            texts(latestDialog.getWindow().getDecorView(), text);
            System.out.println("dialog:" + text);
        }
    }

    private static void texts(View view, StringBuilder out) {
        // Only the view's own visibility is checked; the children of a hidden group are still
        // walked below.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
            out.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Prints the screen's views: class, layer name, text and visibility. */
    static void show(Activity activity) {
        if (activity != null) {
            print(activity.getWindow().getDecorView(), 0);
        }
    }

    private static void print(View view, int depth) {
        Object name = view.getTag(R.id.wcName);
        boolean text = view instanceof TextView && ((TextView) view).getText().length() > 0;
        // The depth grows only for printed views, so unnamed, textless wrappers add no indentation
        // and the printed nesting stays compact.
        if (name != null || text) {
            String visibility = view.getVisibility() == View.VISIBLE ? "" : view.getVisibility() == View.GONE ? " (gone)" : " (invisible)";
            System.out.println("  ".repeat(depth) + view.getClass().getSimpleName() + (name != null ? " " + name : "")
                    + (text ? " \"" + ((TextView) view).getText() + "\"" : "") + visibility);
            depth++;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), depth);
            }
        }
    }

    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Writes a PNG of the screen's window, drawn as a phone draws it: a first frame starts the drawables' transitions. */
    static void shot(Host host, File file) throws IOException {
        Activity activity = host.current();
        if (activity == null) {
            return;
        }
        View root = activity.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a zero size, so a window not yet laid out (0 x 0) gets a 1 x
        // 1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The 300 ms advance lets the transitions started by the first draw run before the frame
        // that is saved.
        host.advance(300);
        // Clears the first frame's pixels so the second draw is not composited over them.
        bitmap.eraseColor(0);
        root.draw(new Canvas(bitmap));
        // Taken from the absolute file so that a bare name such as "out.png" still has a parent
        // folder to create.
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to " + file);
    }
}
