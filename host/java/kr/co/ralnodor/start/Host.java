package kr.co.ralnodor.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import console.ConsoleServer;
import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.location.DevilLocation;
import kr.co.ralnodor.devil.login.DevilLoginNaver;
import kr.co.ralnodor.template.FirstActivity;
import kr.co.ralnodor.template.core.Config;

/**
 * The host's part, as a phone does it under Robolectric: points the settings at the stub console, launches the
 * launcher, starts each activity the app asks for, finishes and resumes them, and hands results back.
 */
public class Host {
    private static final Map<File, ConsoleServer> consoles = new HashMap<>();
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

    /** The stub console on this machine serving the project files of the folder (one per folder and run). */
    public static ConsoleServer console(File projects) {
        return consoles.computeIfAbsent(projects.getAbsoluteFile(), folder -> ConsoleServer.start(0, folder, new File("target/console-inbox")));
    }

    /** Launches FirstActivity for the project and waits until it has opened the first screen. */
    public Activity launch(File projects, String projectId) {
        Config.HOST_API = console(projects).host();
        // The place APIs and Naver's sign-in the app calls are answered by the console too.
        DevilLocation.KAKAO_API = DevilLocation.GOOGLE_API = Config.HOST_API;
        DevilLoginNaver.NAVER_HOST = DevilLoginNaver.NAVER_API = Config.HOST_API;
        Config.PROJECT_ID = projectId;
        startProviders();
        stack.push(Robolectric.buildActivity(FirstActivity.class).setup());
        idleUntil(() -> current() != null && !(current() instanceof FirstActivity));
        return current();
    }

    /** Starts the content providers of the app's manifest, as a phone does with the app (SDKs start themselves from one). */
    private static void startProviders() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers) {
                Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public Activity current() {
        pump();
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /** Runs what is due on the main looper, then starts the activities asked for and closes the finished ones. */
    public void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        boolean changed = true;
        while (changed) {
            changed = false;
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null && isActivity(intent)) {
                if (!stack.isEmpty()) {
                    stack.peek().pause().stop();
                }
                stack.push(Robolectric.buildActivity(activityClass(intent), intent).setup());
                changed = true;
            }
            if (!stack.isEmpty() && stack.peek().get().isFinishing()) {
                ActivityController<? extends Activity> done = stack.pop();
                done.pause().stop().destroy();
                if (!stack.isEmpty()) {
                    Activity previous = stack.peek().get();
                    try {
                        shadowOf(previous).receiveResult(done.getIntent(), shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
                    } catch (RuntimeException notStartedForResult) {
                        // started without a request code: nothing to hand back
                    }
                    stack.peek().restart().start().resume();
                }
                changed = true;
            }
            for (ActivityController<? extends Activity> below : stack.toArray(new ActivityController[0])) {
                if (below != stack.peek() && below.get().isFinishing()) {
                    stack.remove(below);
                    below.destroy();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static boolean isActivity(Intent intent) {
        try {
            return Activity.class.isAssignableFrom(Class.forName(intent.getComponent().getClassName()));
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Pumps the app until the condition holds (HTTP replies come from other threads), for up to 10 s. */
    public void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            pump();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets ms pass as on a phone: the app's clock moves with real time (animations, timers) while replies come in. */
    public void advance(long ms) {
        long start = System.currentTimeMillis();
        for (long moved = 0; moved < ms; ) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            long now = Math.min(ms, System.currentTimeMillis() - start);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - moved));
            moved = now;
            pump();
        }
    }

    /** The view of the current screen's layer with that name, or null. */
    public View layer(String name) {
        Activity activity = current();
        return activity == null ? null : find(activity.getWindow().getDecorView(), name);
    }

    public static View find(View view, String name) {
        if (name.equals(view.getTag(R.id.wcName))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
