/*
 * Keeps process-wide static settings and callback lists that screens read back through getters,
 * and starts a project. start sizes FlexScreen, sets WildCardConstructor's tablet flag and console
 * host, then loads the project online. When loading succeeds it opens activityClass with the first
 * screen id in the "screen_id" extra, and it reports the outcome to cb whether or not loading
 * succeeded. The shown methods only ever add to the registration lists and map.
 */
package kr.co.ralnodor.devil.core;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.WildCardUtil;
import kr.co.ralnodor.devil.core.view.DevilLoadingDialog;
import kr.co.ralnodor.devil.extra.FlexScreen;

import org.json.JSONObject;

/**
 * The SDK's static registry (launch class, screen classes, listeners, global activity callbacks,
 * script objects) and its start, which loads a project from the console and opens its first
 * screen.
 */
public class DevilSdk {

    public interface DevilSdkGAListener {
        void onScreen(String group_id, String class_name, String screen_name);
        void onEvent(String group_id, String class_name, String event_name, JSONObject props);
    }

    public interface DevilSdkGoogleAdsListener {
        View createBanner(String bannerId);
    }

    public interface DevilLoadingDialogCallback {
        DevilLoadingDialog getLoading(Activity activity);
    }

    public interface DevilSdkStartComplete {
        void onComplete(boolean success);
    }

    public interface OnActivityDestory {
        void onDestory(Activity activity);
    }

    /**
     * Returning true claims the result, and later handlers do not see it.
     */
    public interface OnActivityResult {
        boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
    }

    public static DevilSdkGAListener devilSdkGAListener;
    public static DevilSdkGoogleAdsListener devilSdkGoogleAdsListener;
    /**
     * Package-private with no setter here, so getDevilLoadingDialogCallback returns null until
     * code in this package assigns it.
     */
    static DevilLoadingDialogCallback devilLoadingDialogCallback;

    static Class firstActivity;
    /**
     * Stays 0 until init runs.
     */
    static int notificationIconResource;
    static boolean debug = false;
    /**
     * DevilUtil.getAndroidAdjustY returns 0 while this is true, since the status bar is then
     * hidden.
     */
    static boolean appFullScreen = false;
    static boolean autoChangeOrientation = false;

    static Map<String, Class<?>> screenActivityMap = new HashMap<>();
    static List<Class> customJevil = new ArrayList<>();
    /**
     * Kept in registration order; a callback added twice is stored twice.
     */
    static List<OnActivityResult> customActivityResult = new ArrayList<>();
    static List<OnActivityDestory> customActivityDestory = new ArrayList<>();

    /**
     * Notifications use the application's own icon.
     */
    public static void init(Application app) {
        notificationIconResource = app.getApplicationInfo().icon;
    }

    /**
     * Loads the project from host's console, sizes the screen and opens the project's first
     * (splash) screen in activityClass. cb gets whether the project could be loaded. The console
     * here takes no password, so virtualPassword is not sent.
     */
    public static void start(Activity activity, String host, String projectId, Class<? extends DevilActivity> activityClass, String virtualPassword, DevilSdkStartComplete cb) {
        // The cast requires an AppCompatActivity; a plain Activity throws ClassCastException here,
        // before any loading starts.
        FlexScreen.init((AppCompatActivity) activity);
        WildCardConstructor.IS_TABLET = WildCardUtil.isTablet(activity);
        WildCardConstructor.consoleHost = host;
        // Everything after loading happens in this completion callback, so start returns before
        // the screen opens.
        WildCardConstructor.getInstance(projectId).initWithOnLine(activity, projectId, new WildCardConstructor.InitComplete() {
            @Override
            public void onComplete(boolean success) {
                // On failure no screen is opened, but cb still receives false.
                if (success) {
                    Intent intent = new Intent(activity, activityClass);
                    intent.putExtra("screen_id", WildCardConstructor.getInstance().getFirstScreenId());
                    activity.startActivity(intent);
                }
                // cb is optional; a null cb skips the report but not the launch.
                if (cb != null) {
                    cb.onComplete(success);
                }
            }
        });
    }

    public static void setFirstActivity(Class firstActivityClass) {
        firstActivity = firstActivityClass;
    }

    public static Class getFirstActivity() {
        return firstActivity;
    }

    /**
     * Same value as getFirstActivity.
     */
    public static Class get_class() {
        return firstActivity;
    }

    public static void registScreenActivity(String screenName, Class<?> activityClass) {
        // A second registration under the same name replaces the first.
        screenActivityMap.put(screenName, activityClass);
    }

    /**
     * A name that was never registered falls back to DevilActivity. For example, after
     * registScreenActivity("a", X.class), the name "a" yields X and "b" yields DevilActivity.
     */
    public static Class<?> getRegisteredScreenClassOrDevil(String screenName) {
        Class<?> registered = screenActivityMap.get(screenName);
        return registered != null ? registered : DevilActivity.class;
    }

    public static void setDevilSdkGAListener(DevilSdkGAListener listener) {
        devilSdkGAListener = listener;
    }

    public static DevilLoadingDialogCallback getDevilLoadingDialogCallback() {
        return devilLoadingDialogCallback;
    }

    public static void addActivityResultCallback(OnActivityResult callback) {
        customActivityResult.add(callback);
    }

    /**
     * Returns the live list rather than a copy, so a caller that edits it changes the registry
     * itself.
     */
    public static List<OnActivityResult> getCustomActivityResult() {
        return customActivityResult;
    }

    public static void addActivityDestoryCallback(OnActivityDestory callback) {
        customActivityDestory.add(callback);
    }

    public static List<OnActivityDestory> getCustomActivityDestory() {
        return customActivityDestory;
    }

    /**
     * Each class is defined in the script scope of every screen created afterwards.
     */
    public static void addCustomJevil(Class jevilClass) {
        // Appending takes effect only for screens created after this call; existing screens are
        // not updated.
        customJevil.add(jevilClass);
    }

    public static List<Class> getCustomJevil() {
        // Like the other list getters, this hands out the stored list itself.
        return customJevil;
    }

    public static boolean getAppFullScreen() {
        return appFullScreen;
    }

    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    public static boolean isDebug() {
        return debug;
    }

    public static boolean isAutoChangeOrientation() {
        return autoChangeOrientation;
    }

    public static int getNotificationIconResource() {
        return notificationIconResource;
    }
}
