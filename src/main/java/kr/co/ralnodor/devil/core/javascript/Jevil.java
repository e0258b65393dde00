/*
 * Bridges script code running in Rhino to the Android app: each static function marked
 * @JSStaticFunction takes script values and acts on the activity of the current JevilInstance,
 * with the QR camera activity preferred for dialogs when it is open. Script objects and arrays
 * become org.json values through RhinoUtil before they reach Android APIs or the Devil helper
 * singletons. Asynchronous results reach the script by calling a Function back through
 * RhinoUtil.callbackFunction, most often after RhinoUtil.registFunction has been called on it.
 * Request URLs that start with "/" get the project's "host" (or "web_host" for web views) put in
 * front, and requests and responses are logged to DebugView. Shared state lives in the "pref"
 * SharedPreferences, in static upload counters and flags, and in the JevilInstance object map that
 * keeps named tick and timer handlers.
 */
package kr.co.ralnodor.devil.core.javascript;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ShareCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.RepeatRuleRecyclerViewAdapter;
import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.WildCardFrameLayout;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.WildCardUtil;
import kr.co.ralnodor.devil.animation.DevilAnimation;
import kr.co.ralnodor.devil.ble.DevilBle;
import kr.co.ralnodor.devil.camera.DevilAppClear;
import kr.co.ralnodor.devil.camera.DevilCamera;
import kr.co.ralnodor.devil.camera.DevilImageEditActivity;
import kr.co.ralnodor.devil.camera.DevilPhotoActivity;
import kr.co.ralnodor.devil.camera.DevilPlayerActivity;
import kr.co.ralnodor.devil.camera.DevilQrCameraActivity;
import kr.co.ralnodor.devil.camera.DevilRecord;
import kr.co.ralnodor.devil.camera.DevilSpeechRecognizer;
import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.devil.core.DevilBaseActivity;
import kr.co.ralnodor.devil.core.DevilSdk;
import kr.co.ralnodor.devil.core.DevilUtil;
import kr.co.ralnodor.devil.core.DevilWebView;
import kr.co.ralnodor.devil.core.JevilAction;
import kr.co.ralnodor.devil.core.beacon.DevilBeacon;
import kr.co.ralnodor.devil.core.contact.DevilContact;
import kr.co.ralnodor.devil.core.debug.DebugView;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.core.link.DevilLink;
import kr.co.ralnodor.devil.core.pdf.DevilPdf;
import kr.co.ralnodor.devil.core.permission.DevilPermission;
import kr.co.ralnodor.devil.core.review.DevilReview;
import kr.co.ralnodor.devil.core.view.DevilAlertDialog;
import kr.co.ralnodor.devil.core.view.DevilBlockDialog;
import kr.co.ralnodor.devil.core.view.DevilDateTimePopup;
import kr.co.ralnodor.devil.core.view.DevilDrawer;
import kr.co.ralnodor.devil.core.view.DevilSelectDialog;
import kr.co.ralnodor.devil.core.wifi.DevilWifi;
import kr.co.ralnodor.devil.gyroscope.DevilGyroscope;
import kr.co.ralnodor.devil.location.DevilLocation;
import kr.co.ralnodor.devil.market.blockdrawer.DevilBlockDrawerMarketComponent;
import kr.co.ralnodor.devil.market.imagemap.DevilImageMap;
import kr.co.ralnodor.devil.market.map.DevilGoogleMapMarketComponent;
import kr.co.ralnodor.devil.market.paint.DevilPaintMarketComponent;
import kr.co.ralnodor.devil.sound.DevilSound;
import kr.co.ralnodor.devil.trigger.Trigger;
import kr.co.ralnodor.devil.trigger.action.Action;
import kr.co.ralnodor.devil.trigger.action.CustomInstanceAction;
import kr.co.ralnodor.devil.view.WildCardEditText;
import kr.co.ralnodor.devil.view.WildCardTimer;
import kr.co.ralnodor.devil.view.WildCardVideoView;
import kr.co.ralnodor.devil.view.WildCardViewPager;
import kr.co.ralnodor.lang.Lang;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.annotations.JSStaticFunction;

public class Jevil extends ScriptableObject {

    /**
     * Rhino takes the class name it shows to script from this method, so it must stay in step with
     * the name script uses to reach these functions.
     */
    @Override
    public String getClassName() {
        return "Jevil";
    }

    /**
     * Opens a screen by name on top of the current one. The Activity class comes from
     * DevilSdk.getRegisteredScreenClassOrDevil and the screen id from WildCardConstructor; both
     * are looked up from the same name, but only a missing id stops the call.
     */
    @JSStaticFunction
    public static void go(String screenName, NativeObject meta) {
        Intent intent = new Intent(JevilInstance.getCurrentInstance().getActivity(), DevilSdk.getRegisteredScreenClassOrDevil(screenName));
        String id = WildCardConstructor.getInstance().getScreenIdByName(screenName);
        // An unknown name shows an alert on the current DevilActivity and returns before
        // startActivity, so no screen opens without a "screen_id" extra.
        if(id == null) {
            ((DevilActivity)JevilInstance.getCurrentInstance().getActivity()).showAlert("Screen name '" + screenName + "' is not exists");
            return;
        }
        intent.putExtra("screen_id", id);

        if (meta!=null) {
            // The whole meta object goes along as one JSON string in the "data" extra; the new
            // screen has to parse it back.
            intent.putExtra("data", RhinoUtil.toJsonObject(meta).toString());
        }
        JevilInstance.getCurrentInstance().getActivity().startActivity(intent);
        // The meta is converted a second time for the SCREEN log entry, and null is logged when no
        // meta was given.
        DebugView.log(DebugView.TYPE.SCREEN, screenName, meta == null ? null : RhinoUtil.toJsonObject(meta));
    }

    /**
     * Stores meta as callback data on the global instance, not the current one, because the
     * current screen is about to close and the value must outlive it. A null meta skips
     * setCallbackData entirely, and any failure goes to DevilExceptionHandler.
     */
    @JSStaticFunction
    public static void finish(NativeObject meta) {
        try {
            if (meta != null) {
                JevilInstance.getGlobalInstance().setCallbackData(RhinoUtil.toJsonObject(meta));
            }
            JevilInstance.getCurrentInstance().getActivity().finish();
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * Keeps only the name of a callback, as a string, on the global instance and then closes the
     * current screen; what runs under that name is decided wherever the global instance reads it.
     */
    @JSStaticFunction
    public static void finishThen(String callbackName) {
        try {
            JevilInstance.getGlobalInstance().setCallbackfunction(callbackName);
            JevilInstance.getCurrentInstance().getActivity().finish();
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    @JSStaticFunction
    public static void back() {
        DevilActivity devilActivity = (DevilActivity)JevilInstance.getCurrentInstance().getActivity();
        // The screen's own back-press callback runs first, and a true answer means it handled the
        // press, so the screen stays open; with no callback, or a false answer, the activity
        // finishes.
        if(devilActivity.getOnBackPressCallback() == null || !devilActivity.getOnBackPressCallback().onBackPress()) {
            JevilInstance.getCurrentInstance().getActivity().finish();
        }
    }

    /**
     * Works like go, but the current screen finishes once the new one is started, so the new
     * screen takes its place in the back stack.
     */
    @JSStaticFunction
    public static void replaceScreen(String screenName, NativeObject meta) {
        Intent intent = new Intent(JevilInstance.getCurrentInstance().getActivity(), DevilSdk.getRegisteredScreenClassOrDevil(screenName));
        if (meta!=null) {
            intent.putExtra("data", RhinoUtil.toJsonObject(meta).toString());
        }

        // Unlike go, an unknown name here goes to DevilExceptionHandler together with the current
        // data, instead of a plain alert.
        String id = WildCardConstructor.getInstance().getScreenIdByName(screenName);
        if(id == null) {
            DevilExceptionHandler.handle(JevilInstance.getCurrentInstance().getActivity(), JevilInstance.getCurrentInstance().getData(), new Exception("Screen name '" + screenName + "' is not exists"));
            return;
        }
        intent.putExtra("screen_id", id);
        JevilInstance.getCurrentInstance().getActivity().startActivity(intent);

        // finish comes after startActivity so that the launch is made from an activity that is
        // still alive.
        JevilInstance.getCurrentInstance().getActivity().finish();
        DebugView.log(DebugView.TYPE.SCREEN, screenName, meta == null ? null : RhinoUtil.toJsonObject(meta));
    }

    /**
     * Records the front activity, which is the QR camera screen if one is open, as the mark on the
     * current instance; backToMarkScreen relies on this mark.
     */
    @JSStaticFunction
    public static void markScreen() {
        JevilInstance.getCurrentInstance().setMarkActivity(getCurrentActivitIf());
    }

    /**
     * Sets the markFinish flag before finishing the front activity; the flag and the mark saved by
     * markScreen are the only state this call leaves behind.
     */
    @JSStaticFunction
    public static void backToMarkScreen() {
        JevilInstance.getCurrentInstance().setMarkFinish(true);
        getCurrentActivitIf().finish();
    }

    /**
     * Starts the named screen as the only activity in a new task, so earlier screens are removed
     * without finishing them one by one.
     */
    @JSStaticFunction
    public static void rootScreen(String screenName, NativeObject meta) {
        Intent intent = new Intent(JevilInstance.getCurrentInstance().getActivity(), DevilSdk.getRegisteredScreenClassOrDevil(screenName));
        String id = WildCardConstructor.getInstance().getScreenIdByName(screenName);
        if (meta!=null) {
            intent.putExtra("data", RhinoUtil.toJsonObject(meta).toString());
        }
        // The "data" extra is already set by now; an unknown name still returns before the task is
        // cleared.
        if(id == null) {
            ((DevilActivity)JevilInstance.getCurrentInstance().getActivity()).showAlert("Screen name '" + screenName + "' is not exists");
            return;
        }
        // CLEAR_TASK works only together with NEW_TASK, and together they clear the existing task
        // before the new activity starts.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("screen_id", id);
        JevilInstance.getCurrentInstance().getActivity().startActivity(intent);
        DebugView.log(DebugView.TYPE.SCREEN, screenName, meta == null ? null : RhinoUtil.toJsonObject(meta));
    }

    /**
     * Passes the message through Lang.trans, so a text with an entry for the current language is
     * shown translated, and shows it as a long toast.
     */
    @JSStaticFunction
    public static void toast(String msg) {
        Toast.makeText(JevilInstance.getCurrentInstance().getActivity(),
                Lang.trans(msg),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Returns DevilQrCameraActivity.instance whenever it is non-null, because that activity is
     * then in front; otherwise it returns the current instance's activity. Dialogs shown through
     * it therefore appear above the QR camera.
     */
    public static Activity getCurrentActivitIf() {
        return DevilQrCameraActivity.instance != null ? DevilQrCameraActivity.instance : JevilInstance.getCurrentInstance().getActivity();
    }

    @JSStaticFunction
    public static void alert(String msg) {
        // The message is translated with Lang.trans first, and the dialog goes to the QR camera
        // screen when that is open.
        DevilUtil.showAlert(getCurrentActivitIf(), Lang.trans(msg));
    }

    /**
     * The dialog is shown on the front activity, but the OK click finishes the current instance's
     * activity, which is a different activity while the QR camera is open.
     */
    @JSStaticFunction
    public static void alertFinish(String msg) {
        Activity activity = getCurrentActivitIf();
        DevilUtil.showAlert(activity, Lang.trans(msg), true, activity.getString(android.R.string.ok), true, new DevilUtil.AlertDialogCallback() {
            @Override
            public void onClick(boolean isOk) {
                JevilInstance.getCurrentInstance().getActivity().finish();
            }
        });
    }

    /**
     * Asks a yes/no question and passes true for the positive choice and false for the negative
     * one. DevilAlertDialog.showConfirmTemplate is tried first and returns true when it showed its
     * own dialog, which then reports through onSelect; only on false is a stock AlertDialog built.
     */
    @JSStaticFunction
    public static void confirm(String msg, String ok, String cancel, Function function) {
        RhinoUtil.registFunction(function);
        Activity activity = getCurrentActivitIf();

        // The template gets the raw msg, ok and cancel strings; only the stock dialog below
        // translates them with Lang.trans.
        if(DevilAlertDialog.showConfirmTemplate(activity, msg, ok, cancel, new DevilAlertDialog.SelectListener() {
            @Override
            public void onSelect(boolean toYes) {
                RhinoUtil.callbackFunction(function, toYes);
            }
        })) {
            // nothing
        } else {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Any button other than BUTTON_POSITIVE, so the negative one, becomes false.
                    boolean isOk = DialogInterface.BUTTON_POSITIVE == which;
                    try {
                        RhinoUtil.callbackFunction(function, isOk);
                    } catch (Exception e) {
                        DevilExceptionHandler.handle(e);
                    }
                }
            };

            // The dialog can be cancelled with back or an outside touch; that dismissal is not a
            // button click, so the script function is not called at all in that case.
            final AlertDialog alertDialog = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert)
                    .setMessage(Lang.trans(msg)).setPositiveButton(Lang.trans(ok), listener).setNegativeButton(Lang.trans(cancel), listener)
                    .setCancelable(true).create();

            alertDialog.show();
        }
    }

    /**
     * Shows a one-button alert built from meta: msg, cancelable and an optional yes label, which
     * falls back to a fixed label. meta must carry msg and a boolean cancelable, because msg is
     * read with toString and cancelable is cast straight to boolean.
     */
    @JSStaticFunction
    public static void alertThenOption(NativeObject meta, Function function) {
        RhinoUtil.registFunction(function);
        String msg = meta.get("msg").toString();
        boolean isCancelable = (boolean)meta.get("cancelable") == true;
        String ok = meta.get("yes") != null ? meta.get("yes").toString() : "확인";
        // DevilUtil.showAlert delivers the isOk value to the script function through onClick.
        DevilUtil.showAlert(getCurrentActivitIf(), msg, true, ok, isCancelable, new DevilUtil.AlertDialogCallback() {
            @Override
            public void onClick(boolean isOk) {
                RhinoUtil.callbackFunction(function, isOk);
            }
        });
    }

    /**
     * Same template-first order as confirm, but with one button; the message is passed
     * untranslated to both paths.
     */
    @JSStaticFunction
    public static void alertThen(String msg, Function function) {
        RhinoUtil.registFunction(function);
        // The template is hosted on the QR camera screen when one exists, while the stock fallback
        // below always uses the current instance's activity.
        if(DevilAlertDialog.showAlertTemplate(DevilQrCameraActivity.instance != null ? DevilQrCameraActivity.instance : JevilInstance.getCurrentInstance().getActivity(), msg, new DevilAlertDialog.SelectListener() {
            @Override
            public void onSelect(boolean toYes) {
                RhinoUtil.callbackFunction(function, toYes);
            }
        })) {
            // nothing
        } else {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    boolean isOk = DialogInterface.BUTTON_POSITIVE == which;
                    RhinoUtil.callbackFunction(function, isOk);
                }
            };

            // Not cancelable and with only an OK button, so the user must press OK and the
            // function then always gets true.
            final AlertDialog alertDialog = new AlertDialog.Builder(JevilInstance.getCurrentInstance().getActivity(), R.style.Theme_AppCompat_Light_Dialog_Alert)
                    .setMessage(msg).setPositiveButton(android.R.string.ok, listener)
                    .setCancelable(false).create();

            alertDialog.show();
        }
    }

    /**
     * A null value deletes the key through remove instead of storing null. Every key gets "_" and
     * WildCardConstructor.defaultProjectId appended, so projects sharing the "pref" file don't
     * overwrite each other, e.g. key "token" with project id 7 is stored as "token_7".
     */
    @JSStaticFunction
    public static void save(String key, String value) {
        if (value == null) {
            remove(key);
        } else {
            SharedPreferences pref = JevilInstance.getCurrentInstance().getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
            String projectKey = key + "_" + WildCardConstructor.defaultProjectId;
            // commit writes to disk before it returns, so the value is persisted by the time the
            // script goes on.
            pref.edit().putString(projectKey, value).commit();
        }
    }

    /**
     * Uses the same suffixed key as save and get; a key that isn't there is simply not present
     * after the commit.
     */
    @JSStaticFunction
    public static void remove(String key) {
        SharedPreferences pref = JevilInstance.getCurrentInstance().getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
        String projectKey = key + "_" + WildCardConstructor.defaultProjectId;
        pref.edit().remove(projectKey).commit();
    }

    /**
     * Reads the project-suffixed key and returns null, which the script sees as null, when nothing
     * was saved.
     */
    @JSStaticFunction
    public static String get(String key) {
        SharedPreferences pref = JevilInstance.getCurrentInstance().getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
        String projectKey = key + "_" + WildCardConstructor.defaultProjectId;
        return pref.getString(projectKey, null);
    }

    /**
     * Casts the current activity to DevilActivity to show its loading indicator; with no activity
     * it does nothing, and failures such as a wrong activity type are only printed.
     */
    @JSStaticFunction
    public static void startLoading() {
        try {
            if(JevilInstance.getCurrentInstance().getActivity() != null) {
                DevilActivity activity = (DevilActivity) JevilInstance.getCurrentInstance().getActivity();
                activity.showIndicator();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirror of startLoading with the same guards and silent failure handling.
     */
    @JSStaticFunction
    public static void stopLoading() {
        try {
            if(JevilInstance.getCurrentInstance().getActivity() != null) {
                DevilActivity activity = (DevilActivity) JevilInstance.getCurrentInstance().getActivity();
                activity.hideIndicator();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-renders the whole screen from the current data and then refreshes the instance's open
     * dialogs, plus the QR camera overlay when that activity exists.
     */
    @JSStaticFunction
    public static void update() {
        try {
            NativeObject JobjData = (NativeObject) JevilInstance.getCurrentInstance().getJevilCtx().scope.get("data", JevilInstance.getCurrentInstance().getJevilCtx().scope);
            // Both checks are needed: the QR camera must exist and be the current activity; in
            // that case the parent DevilActivity behind it is the one re-rendered.
            if (DevilQrCameraActivity.instance != null && JevilInstance.getCurrentInstance().getActivity() instanceof DevilQrCameraActivity) {
                DevilQrCameraActivity.instance.getDevilParent().updateMeta();
            } else {
                ((DevilActivity)JevilInstance.getCurrentInstance().getActivity()).updateMeta();
            }
            // Dialogs are refreshed after the screen, so they see the same data.
            JevilInstance.getCurrentInstance().updateDialogs();

            // This runs even when the current activity is a normal screen, as long as a QR camera
            // activity instance is still alive, so its overlay stays in step with the data.
            if (DevilQrCameraActivity.instance != null) {
                DevilQrCameraActivity.instance.updateMeta(JevilInstance.getCurrentInstance().data);
            }
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * Re-renders only the meta bound to the current instance, not the whole activity; with no meta
     * it returns quietly.
     */
    @JSStaticFunction
    public static void updateThis() {
        try {
            if(JevilInstance.getCurrentInstance().getMeta() == null) {
                return;
            }
            JevilInstance.getCurrentInstance().getMeta().update(JevilInstance.getCurrentInstance().getActivity());
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * Focuses the input of a node and opens the soft keyboard. The work is posted to the main
     * looper, with no delay, so it runs on the UI thread after the current script call returns.
     */
    @JSStaticFunction
    public static void focus(String nodeName) {
        try {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        final WildCardFrameLayout wc = JevilInstance.getCurrentInstance().findView(nodeName);
                        // The editable view is taken to be child 0 of the node's
                        // WildCardFrameLayout.
                        wc.getChildAt(0).requestFocus();
                        InputMethodManager imm = (InputMethodManager) JevilInstance.getCurrentInstance().getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(wc.getChildAt(0), 1);
                    } catch (Exception e) {
                        DevilExceptionHandler.handle(e);
                    }
                }
            }, 0);
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * Looks the node up through the current meta's getView, and child 0 must be a TextView; any
     * failure, such as a missing node, goes to DevilExceptionHandler.
     */
    @JSStaticFunction
    public static void setText(String nodeName, String text) {
        try {
            WildCardFrameLayout wc = (WildCardFrameLayout) JevilInstance.getCurrentInstance().getMeta().getView(nodeName);
            ((TextView)wc.getChildAt(0)).setText(text);
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * Helpers that reach views through the activity's mainWc call this first; mainWc is null in
     * the cases the message names, and then a RuntimeException is thrown before any cast or tag
     * lookup.
     */
    public static void checkOneBlockAndReady() {
        if(((DevilActivity)JevilInstance.getCurrentInstance().getActivity()).mainWc == null) {
            throw new RuntimeException("This function can use only one block screen or should be called after first load");
        }
    }

    /**
     * Installs the back-press handler that back() and the activity consult. The script's return
     * value is cast to Boolean, and true keeps the screen open; a script error, or a result that
     * isn't a Boolean, gives false, so back goes ahead as usual.
     */
    @JSStaticFunction
    public static void setOnBackPressedCallback(Function completeCb) {
        ((DevilActivity)JevilInstance.getCurrentInstance().getActivity()).setOnBackPress(new DevilBaseActivity.OnBackPressCallback() {
            @Override
            public boolean onBackPress() {
                boolean result = false;
                try {
                    // The overload with a leading true is the one whose return value is read here;
                    // the plain overloads elsewhere ignore it.
                    result = (Boolean) RhinoUtil.callbackFunction(true, completeCb);
                } catch (Exception e) {
                    DevilExceptionHandler.handle(e);
                    return false;
                }

                if(result) {
                    return true;
                } else {
                    return false;
                }
            }
        });

    }

    /**
     * For every URL the web view is about to load, the script's answer decides what shouldLoad
     * returns to DevilWebView. An exception or a non-Boolean answer counts as false.
     */
    @JSStaticFunction
    public static void webLoad(String nodeName, Function shouldLoadCb) {
        try {
            RhinoUtil.registFunction(shouldLoadCb);
            getDevilWebView(nodeName).setDevilWebViewListener(new DevilWebView.DevilWebViewListener() {
                @Override
                public boolean shouldLoad(String uri) {
                    boolean result = false;
                    try {
                        result = (Boolean) RhinoUtil.callbackFunction(true, shouldLoadCb, uri);
                    } catch (Exception e) {
                        DevilExceptionHandler.handle(e);
                        return false;
                    }

                    if(result) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    @JSStaticFunction
    public static void webForward(String nodeName) {
        try {
            getDevilWebView(nodeName).goForward();
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * Returns null when the lookup or getUrl fails, after the failure is reported.
     */
    @JSStaticFunction
    public static String webCurrentUrl(String nodeName) {
        try {
            return getDevilWebView(nodeName).getUrl();
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
        return null;
    }

    @JSStaticFunction
    public static void webRefresh(String nodeName) {
        try {
            getDevilWebView(nodeName).reload();
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * Resolves a leading "/" against the project's "web_host", not the "host" used by the HTTP
     * functions: with web_host H, "/a" becomes H followed by "/a".
     */
    @JSStaticFunction
    public static void webLoadUrl(String nodeName, String url) {
        try {
            if(url.startsWith("/")) {
                url = WildCardConstructor.getInstance().getProject().optString("web_host") + url;
            }
            getDevilWebView(nodeName).loadUrl(url);
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * Finds a web view inside the activity's root block only. The root WildCardFrameLayout keeps
     * its WildCardMeta in the R.id.wcMeta tag, getView returns the node's frame layout, and the
     * DevilWebView is its child 0.
     */
    public static DevilWebView getDevilWebView(String nodeName) {
        checkOneBlockAndReady();
        WildCardMeta wcMeta = (WildCardMeta) ((DevilActivity)JevilInstance.getCurrentInstance().getActivity()).mainWc.getTag(R.id.wcMeta);
        WildCardFrameLayout wc = (WildCardFrameLayout) wcMeta.getView(nodeName);
        return ((DevilWebView)wc.getChildAt(0));
    }

    /**
     * The script text goes straight to loadUrl on the node's web view, and completeCb is called as
     * soon as loadUrl returns, with no value from the page.
     */
    @JSStaticFunction
    public static void webScript(String nodeName, String script, Function completeCb) {
        try {
            RhinoUtil.registFunction(completeCb);
            checkOneBlockAndReady();
            WildCardMeta wcMeta = (WildCardMeta) ((DevilActivity)JevilInstance.getCurrentInstance().getActivity()).mainWc.getTag(R.id.wcMeta);
            WildCardFrameLayout wc = (WildCardFrameLayout) wcMeta.getView(nodeName);
            ((DevilWebView)wc.getChildAt(0)).loadUrl(script);
            RhinoUtil.callbackFunction(true, completeCb);
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * Registers completeCb to run, with no arguments, when a drag ends in the list node's
     * RepeatRuleRecyclerViewAdapter; calling it again replaces the adapter's dragged callback.
     */
    @JSStaticFunction
    public static void scrollDragged(String nodeName, Function completeCb) {
        try {
            RhinoUtil.registFunction(completeCb);
            DevilActivity activity = (DevilActivity) JevilInstance.getCurrentInstance().getActivity();
            checkOneBlockAndReady();
            WildCardMeta wcMeta = (WildCardMeta) activity.mainWc.getTag(R.id.wcMeta);
            // The adapter is found through the root block's meta, so the list must be part of the
            // main block.
            RepeatRuleRecyclerViewAdapter adapter = wcMeta.getListViewAdapter(nodeName);
            adapter.setDraggedCallback(new RepeatRuleRecyclerViewAdapter.DraggedCallback() {
                @Override
                public void endDrag() {
                    RhinoUtil.callbackFunction(completeCb);
                }
            });
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * Calls completeCb, with no arguments, whenever the list's adapter reports its last item
     * through LastItemCallback.update.
     */
    @JSStaticFunction
    public static void scrollEnd(String nodeName, Function completeCb) {
        try {
            RhinoUtil.registFunction(completeCb);
            DevilActivity activity = (DevilActivity) JevilInstance.getCurrentInstance().getActivity();
            checkOneBlockAndReady();
            WildCardMeta wcMeta = (WildCardMeta) activity.mainWc.getTag(R.id.wcMeta);
            RepeatRuleRecyclerViewAdapter adapter = wcMeta.getListViewAdapter(nodeName);
            adapter.setLastItemCallback(new RepeatRuleRecyclerViewAdapter.LastItemCallback() {
                @Override
                public void update() {
                    try {
                        RhinoUtil.callbackFunction(completeCb);
                    } catch (Exception e) {
                        // Errors from the script here are only printed and not sent to
                        // DevilExceptionHandler.
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * Each text change in the node's WildCardEditText calls completeCb with the whole current
     * text, not only the change.
     */
    @JSStaticFunction
    public static void textChanged(String nodeName, Function completeCb) {
        try {
            RhinoUtil.registFunction(completeCb);
            checkOneBlockAndReady();
            WildCardFrameLayout layout = JevilInstance.getCurrentInstance().findView(nodeName);
            WildCardEditText editText = (WildCardEditText) layout.getChildAt(0);
            editText.setTextChangeCallback(new WildCardEditText.TextChangeCallback() {
                @Override
                public void onChange(String text) {
                    RhinoUtil.callbackFunction(completeCb, text);
                }
            });
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * Reports focus gain (true) and loss (false) of the node's WildCardEditText to the script.
     */
    @JSStaticFunction
    public static void textFocusChanged(String nodeName, Function completeCb) {
        try {
            RhinoUtil.registFunction(completeCb);
            checkOneBlockAndReady();
            DevilActivity activity = (DevilActivity) JevilInstance.getCurrentInstance().getActivity();
            WildCardFrameLayout layout = JevilInstance.getCurrentInstance().findView(nodeName);
            WildCardEditText editText = (WildCardEditText) layout.getChildAt(0);
            editText.setTextFocusCallback(new WildCardEditText.TextFocusCallback() {
                @Override
                public void onFocus(boolean isOn) {
                    // The answer is posted to the main looper and delivered 20 ms after the focus
                    // change.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run () {
                            try {
                                RhinoUtil.callbackFunction(completeCb, isOn);
                            } catch (Exception e) {
                                DevilExceptionHandler.handle(e);
                            }
                        }
                    }, 20);
                }
            });
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * Calls the static WildCardVideoView.autoplay twice, at 100 ms and at 700 ms, on the main
     * looper; it is not tied to one node.
     */
    @JSStaticFunction
    public static void videoViewAutoPlay() {
        try {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run () {
                    WildCardVideoView.autoplay();
                }
            }, 100);

            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run () {
                    WildCardVideoView.autoplay();
                }
            }, 700);
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * Binds onViewStart to one tagged event of the node's WildCardVideoView; the event's JSON data
     * is passed on as is.
     */
    @JSStaticFunction
    public static void videoCallback(String nodeName, String tag, Function onViewStart) {
        WildCardFrameLayout layout = JevilInstance.getCurrentInstance().findView(nodeName);

        WildCardVideoView videoView = (WildCardVideoView) layout.getChildAt(0);
        RhinoUtil.registFunction(onViewStart);
        videoView.setCallback(tag, new WildCardVideoView.WildCardVideoCallback() {
            @Override
            public void callback(JSONObject data) {
                RhinoUtil.callbackFunction(onViewStart, data);
            }
        });
    }

    /**
     * Answers at once, inside this call, with whether Wi-Fi is on; wifiIsOn returns the same value
     * directly.
     */
    @JSStaticFunction
    public static void isWifi(Function function) {
        RhinoUtil.registFunction(function);
        RhinoUtil.callbackFunction(function, Boolean.valueOf(DevilWifi.wifiIsOn(JevilInstance.getCurrentInstance().getActivity())));
    }

    /**
     * Picks the window token to hide the keyboard from, in this order: an open block dialog, then
     * the root decor view when nothing has focus, then the focused view.
     */
    @JSStaticFunction
    public static void hideKeyboard() {
        DevilActivity act = (DevilActivity) JevilInstance.getCurrentInstance().getActivity();
        InputMethodManager imm = (InputMethodManager) act.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = act.getCurrentFocus();

        DevilBlockDialog currentDialog = JevilInstance.getCurrentInstance().dialog;
        // The dialog comes first because while it is open the keyboard belongs to its window, not
        // to the activity's.
        if(currentDialog != null) {
            imm.hideSoftInputFromWindow(currentDialog.getWindow().getDecorView().getWindowToken(), 0);
        } else if (view == null) {
            imm.hideSoftInputFromWindow(act.getWindow().getDecorView().getRootView().getWindowToken(), 0);
        } else {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Scrolls the list node's RecyclerView, whose layout manager must be a LinearLayoutManager, to
     * a position.
     */
    @JSStaticFunction
    public static void scrollTo(String nodeName, int position, NativeObject meta) {
        try {
            WildCardFrameLayout wc = JevilInstance.getCurrentInstance().findView(nodeName);
            RecyclerView rv = (RecyclerView) wc.getChildAt(0);
            LinearLayoutManager layoutManager = (LinearLayoutManager) rv.getLayoutManager();
            int offset = 0;
            boolean animation = true;
            if(meta != null && meta.get("offset") != null) {
                // Script numbers come in as Double; the offset is cut to an int and later turned
                // from sketch units to pixels, e.g. 12.7 becomes 12 before convertSketchToPixel.
                offset = (int) ((Double)meta.get("offset")).doubleValue();
            }
            // animation is turned off only when meta holds the Boolean.FALSE object itself, since
            // this compares references.
            if(meta != null && meta.get("animation") == Boolean.FALSE) {
                animation = false;
            }

            // A positive offset always scrolls with an offset, whatever animation says.
            if(offset > 0) {
                layoutManager.setSmoothScrollbarEnabled(true);
                layoutManager.scrollToPositionWithOffset(position,
                        WildCardUtil.convertSketchToPixel(JevilInstance.getCurrentInstance().getActivity(), offset));
            } else if(animation) {
                layoutManager.setSmoothScrollbarEnabled(true);
                layoutManager.scrollToPositionWithOffset(position,
                        WildCardUtil.convertSketchToPixel(JevilInstance.getCurrentInstance().getActivity(), offset));
            } else {
                // Only animation false with no positive offset ends here, which uses the
                // RecyclerView's own scrollToPosition.
                rv.scrollToPosition(position);
            }
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * Jumps the list node's RecyclerView to position 0 with no options and no error handling.
     */
    @JSStaticFunction
    public static void scrollUp(String nodeName) {
        WildCardFrameLayout wc = JevilInstance.getCurrentInstance().findView(nodeName);
        RecyclerView rv = (RecyclerView) wc.getChildAt(0);
        rv.scrollToPosition(0);
    }

    @JSStaticFunction
    public static void tab(String screenName) {
        try {
            // Posted to the main looper, so the activity and meta are read when the runnable runs,
            // not when tab is called.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Passes the work to JevilAction with the action name "Jevil.tab" and the
                        // screen name as its only argument.
                        JevilAction.act("Jevil.tab", Arrays.asList(screenName),
                                JevilInstance.getCurrentInstance().getActivity(), JevilInstance.getCurrentInstance().getMeta());
                    } catch (Exception e) {
                        DevilExceptionHandler.handle(e);
                    }
                }
            });
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * Sends one GET per path at the same time and calls completeCb once, after all of them have
     * answered, with {"r": ..., "res": [...]} in path order. With no paths nothing is sent and
     * completeCb is never called.
     */
    @JSStaticFunction
    public static void getManyThen(NativeArray paths, Function completeCb) {
        RhinoUtil.registFunction(completeCb);


        final JSONArray pathsJson = RhinoUtil.toJsonArray(paths);
        // Both arrays are sized from the script array's length, and their slots line up with the
        // index into pathsJson.
        final JSONObject[] responses = new JSONObject[(int) paths.getLength()];
        final boolean[] isDone = new boolean[(int)paths.getLength()];
        for (int i = 0; i< isDone.length; i++) {
            isDone[i] = false;
        }
        for (int i = 0; i< pathsJson.length(); i++) {
            final int findex = i;
            String url = pathsJson.optString(i);
            // A leading "/" is resolved against the project "host"; other strings are used as full
            // URLs.
            if (url.startsWith("/")) {
                url = WildCardConstructor.getInstance().getProject().optString("host") + url;
            }

            // Every request carries the project headers from JevilUtil.getHttpProjectHeader.
            Map<String, String> header = JevilUtil.getHttpProjectHeader();
            // The log shows the path as given, before the host is put in front.
            DebugView.log(DebugView.TYPE.REQUEST, "GET " + pathsJson.optString(i), new JSONObject());

            final String path = pathsJson.optString(i);
            WildCardConstructor.networkImageLoader.onHttpGet(url, header, new WildCardConstructor.WildCardHttpResponse() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        DebugView.log(DebugView.TYPE.RESPONSE, path, response);

                        // Each answer fills its own slot, so the order of answers doesn't matter:
                        // if "/b" answers before "/a", res still lists "/a" first.
                        responses[findex] = response;
                        isDone[findex] = true;

                        // The batch is complete only when every isDone flag is set, so only the
                        // last answer to arrive goes past this check.
                        boolean ok = true;
                        for (int j = 0; j< isDone.length; j++) {
                            if (!isDone[j]) {
                                ok = false;
                                break;
                            }
                        }

                        if (ok) {
                            // r is true only when every slot holds a non-null response; a null
                            // response still counts as answered.
                            boolean resultR = true;
                            for (int k = 0; k<responses.length; k++) {
                                if (responses[k] == null) {
                                    resultR = false;
                                    break;
                                }
                            }

                            JSONObject result = new JSONObject();
                            result.put("r", resultR);
                            result.put("res", new JSONArray());
                            for (int k = 0; k<responses.length; k++) {
                                result.optJSONArray("res").put(responses[k]);
                            }
                            RhinoUtil.callbackFunction(completeCb, result);
                        }
                    } catch (Exception e) {
                        DevilExceptionHandler.handle(e);
                    }
                }
            });
        }
    }

    /**
     * Uploads one file as multipart form data. The form needs name, filename and path;
     * showProgress is optional and, when present, must be a boolean that turns on a spinner.
     * progressCb receives each progress JSON and completeCb the final answer.
     */
    @JSStaticFunction
    public static void httpWithMultipartPost(String url, Object header, NativeObject form, Function progressCb, Function completeCb) {
        try {
            RhinoUtil.registFunction(progressCb);
            RhinoUtil.registFunction(completeCb);

            // The script header object is copied to a map of strings; each value is read with
            // optString.
            JSONObject jsHeader = RhinoUtil.toJsonObject((NativeObject) header);

            final String path = url;
            if (url.startsWith("/")) {
                url = WildCardConstructor.getInstance().getProject().optString("host") + url;
            }
            final Map<String, String> headers = new HashMap();
            Iterator<String> keys = jsHeader.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                headers.put(key, jsHeader.optString(key));
            }

            final boolean useSpinner = form.get("showProgress") != null ? (boolean)form.get("showProgress") : false;
            DebugView.log(DebugView.TYPE.REQUEST, "multipart " + path, RhinoUtil.toJsonObject(form));

            // The application context is passed, not the activity.
            DevilUtil.multiPartUpload(JevilInstance.getCurrentInstance().getActivity().getApplicationContext(), useSpinner, url, headers,
                    form.get("name").toString(), form.get("filename").toString(), form.get("path").toString(),
                    new WildCardConstructor.WildCardHttpResponse() {
                @Override
                public void onResponse(JSONObject progress) {
                    try {
                        RhinoUtil.callbackFunction(progressCb, progress);
                    } catch (Exception e) {
                        DevilExceptionHandler.handle(e);
                    }
                }
            }, new WildCardConstructor.WildCardHttpResponse() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // A null response becomes {"r": false}, so completeCb always gets an
                        // object.
                        if(response == null) {
                            response = new JSONObject().put("r", false);
                        }
                        DebugView.log(DebugView.TYPE.RESPONSE, path, response);

                        RhinoUtil.callbackFunction(completeCb, response);
                    } catch (Exception e) {
                        DevilExceptionHandler.handle(e);
                    }
                }
            });
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * Sends the file at path as the raw request body, using the given method, to a URL resolved
     * against "host".
     */
    @JSStaticFunction
    public static void httpWithPath(String method, String url, Object header, String path, Function completeCb) {
        try {
            RhinoUtil.registFunction(completeCb);

            JSONObject jsHeader = RhinoUtil.toJsonObject((NativeObject) header);

            final String requestPath = url;
            if (url.startsWith("/")) {
                url = WildCardConstructor.getInstance().getProject().optString("host") + url;
            }
            final Map<String, String> headers = new HashMap();
            Iterator<String> keys = jsHeader.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                headers.put(key, jsHeader.optString(key));
            }
            // Set after the script headers are copied, so it replaces a script "Content-Type" with
            // this exact spelling; a lowercase "content-type" key would remain as well.
            headers.put("Content-Type", "application/octet-stream");

            // The log records only the file path, not its content.
            DebugView.log(DebugView.TYPE.REQUEST, method + " " + requestPath, new JSONObject().put("file", path));

            DevilUtil.http(url, method, headers, path, new WildCardConstructor.WildCardHttpResponse() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // A null response becomes {"r": false} before logging and the callback.
                        if(response == null) {
                            response = new JSONObject().put("r", false);
                        }
                        DebugView.log(DebugView.TYPE.RESPONSE, requestPath, response);

                        RhinoUtil.callbackFunction(completeCb, response);
                    } catch (Exception e) {
                        DevilExceptionHandler.handle(e);
                    }
                }
            });
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * General request with a JSON body and script headers only, no project headers. It has no try
     * block, so a bad header or body object throws back into the script, and the response is
     * passed on without a null check.
     */
    @JSStaticFunction
    public static void http(String method, String url, Object header, Object body, Function completeCb) {
        RhinoUtil.registFunction(completeCb);

        JSONObject jsHeader = RhinoUtil.toJsonObject((NativeObject) header);

        final String path = url;
        if (url.startsWith("/")) {
            url = WildCardConstructor.getInstance().getProject().optString("host") + url;
        }
        final Map<String, String> headers = new HashMap();
        Iterator<String> keys = jsHeader.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            headers.put(key, jsHeader.optString(key));
        }

        // body must be a script object, since it is cast to NativeObject before conversion.
        JSONObject jsBody = RhinoUtil.toJsonObject((NativeObject) body);

        DebugView.log(DebugView.TYPE.REQUEST, method + " " + path, null);

        WildCardConstructor.networkImageLoader.onHttp(method, url, headers, jsBody, new WildCardConstructor.WildCardHttpResponse() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    DebugView.log(DebugView.TYPE.RESPONSE, path, response);

                    RhinoUtil.callbackFunction(completeCb, response);
                } catch (Exception e) {
                    DevilExceptionHandler.handle(e);
                }
            }
        });
    }

    /**
     * GET with the project headers; the response is logged under the path as given and passed to
     * completeCb as is.
     */
    @JSStaticFunction
    public static void getThen(String url, Function completeCb) {
        RhinoUtil.registFunction(completeCb);

        final String path = url;
        if (url.startsWith("/")) {
            url = WildCardConstructor.getInstance().getProject().optString("host") + url;
        }
        Map<String, String> header = JevilUtil.getHttpProjectHeader();
        DebugView.log(DebugView.TYPE.REQUEST, "GET " + path, new JSONObject());

        WildCardConstructor.networkImageLoader.onHttpGet(url, header, new WildCardConstructor.WildCardHttpResponse() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    DebugView.log(DebugView.TYPE.RESPONSE, path, response);

                    RhinoUtil.callbackFunction(completeCb, response);
                } catch (Exception e) {
                    DevilExceptionHandler.handle(e);
                }
            }
        });
    }

    /**
     * PUT with the project headers. data may be a JSON string, which is parsed, or a script
     * object, which is converted; anything else leaves the body null. An unparsable string goes to
     * DevilExceptionHandler and sends nothing.
     */
    @JSStaticFunction
    public static void putThen(String url, Object data, Function completeCb) {
        try {
            RhinoUtil.registFunction(completeCb);

            JSONObject json = null;
            if(data instanceof String) {
                json = new JSONObject((String)data);
            } else if(data instanceof NativeObject) {
                json = RhinoUtil.toJsonObject((NativeObject)data);
            }

            final String path = url;
            if (url.startsWith("/")) {
                url = WildCardConstructor.getInstance().getProject().optString("host") + url;
            }
            Map<String, String> header = JevilUtil.getHttpProjectHeader();
            DebugView.log(DebugView.TYPE.REQUEST, "PUT " + path, json);

            WildCardConstructor.networkImageLoader.onHttpPut(url, header, json, new WildCardConstructor.WildCardHttpResponse() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        DebugView.log(DebugView.TYPE.RESPONSE, path, response);

                        RhinoUtil.callbackFunction(completeCb, response);
                    } catch (Exception e) {
                        DevilExceptionHandler.handle(e);
                    }
                }
            });
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * Same as putThen but sends POST through onHttpPost.
     */
    @JSStaticFunction
    public static void postThen(String url, Object data, Function completeCb) {
        try {
            RhinoUtil.registFunction(completeCb);

            JSONObject json = null;
            if(data instanceof String) {
                json = new JSONObject((String)data);
            } else if(data instanceof NativeObject) {
                json = RhinoUtil.toJsonObject((NativeObject)data);
            }

            final String path = url;
            if (url.startsWith("/")) {
                url = WildCardConstructor.getInstance().getProject().optString("host") + url;
            }
            Map<String, String> header = JevilUtil.getHttpProjectHeader();
            DebugView.log(DebugView.TYPE.REQUEST, "POST " + path, json);

            WildCardConstructor.networkImageLoader.onHttpPost(url, header, json, new WildCardConstructor.WildCardHttpResponse() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        DebugView.log(DebugView.TYPE.RESPONSE, path, response);

                        RhinoUtil.callbackFunction(completeCb, response);
                    } catch (Exception e) {
                        DevilExceptionHandler.handle(e);
                    }
                }
            });
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * Uploads the files through uploadS3Core, which asks the server for upload URLs at the fixed
     * path "/api/media/url/put" and sends each file with PUT.
     */
    @JSStaticFunction
    public static void uploadS3(NativeArray files, Function completeCb) {
        uploadS3Core(files, "/api/media/url/put", "PUT", completeCb);
    }

    /**
     * Same upload as uploadS3, but the upload URLs come from the secure path.
     */
    @JSStaticFunction
    public static void uploadS3Secure(NativeArray files, Function completeCb) {
        uploadS3Core(files, "/api/media/url/secure/put", "PUT", completeCb);
    }

    /**
     * One flag shared by every upload. The progress popup's cancel button sets it, each new
     * uploadS3Core call clears it, and each asynchronous step checks it and drops its work once it
     * is set.
     */
    static boolean uploadCancel = false;
    /**
     * The upload runs in steps: DevilCamera.changeGalleryImages prepares the files, a POST to host
     * plus path_url sends their extensions and gets back one upload_url and key per file, and then
     * each file is sent to its upload_url with the given method. completeCb runs once, with either
     * an error or the final list of results.
     */
    @JSStaticFunction
    public static void uploadS3Core(NativeArray files, String path_url, String method, Function completeCb) {
        try {
            // Empties DevilUtil's HTTP queue before this batch starts.
            DevilUtil.httpQueueClear();
            RhinoUtil.registFunction(completeCb);

            JSONArray filesJson = RhinoUtil.toJsonArray(files);
            // An empty array completes at once with r true and an empty uploadedFile list, without
            // touching the camera or the server.
            if (filesJson.length() == 0) {
                RhinoUtil.callbackFunction(completeCb, new JSONObject().put("r", true).put("uploadedFile", new JSONArray()));
                return;
            }

            Activity activity = getCurrentActivitIf();

            // Six or more files get a popup that shows progress and can be cancelled; up to five
            // upload without it.
            boolean showUploadingPopup = files.getLength() > 5 ? true : false;
            if (showUploadingPopup) {
                DevilUtil.showAlert(activity, "파일을 압축 중 입니다", true, "취소", true, new DevilUtil.AlertDialogCallback() {
                    @Override
                    public void onClick(boolean isOk) {
                        try {
                            // Cancel reports {"r": false} with a message right away; requests
                            // already sent go on, but their callbacks return early because of the
                            // flag.
                            uploadCancel = true;
                            RhinoUtil.callbackFunction(completeCb, new JSONObject().put("r", false).put("msg", "취소되었습니다"));
                        } catch (Exception e) {
                            DevilExceptionHandler.handle(e);
                        }
                    }
                });
            }

            // Cleared after the popup is built and before any callback can run, so only a cancel
            // pressed after this point counts.
            uploadCancel = false;

            DevilCamera.DevilCameraCallback devilCameraCallback = new DevilCamera.DevilCameraCallback() {
                @Override
                public void onComplete(boolean success, String msg, JSONObject data) {
                    // When the files can't be prepared, data gets the code CODE_FILE_NOT_FOUND and
                    // a matching message, the popup closes, and the upload ends there.
                    if (!success) {
                        try {
                            data.put("code", "CODE_FILE_NOT_FOUND");
                            data.put("msg", "File not found");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (showUploadingPopup) {
                            ((DevilActivity)activity).closeActiveAlert();
                        }
                        RhinoUtil.callbackFunction(completeCb, data);
                        return;
                    }

                    // The total shown is the number of files passed in, as in 0/N.
                    if (showUploadingPopup) {
                        ((DevilActivity)activity).setActiveAlertMessage(String.format("업로드 중입니다 0/%d", files.getLength()));
                    }

                    // data.list holds the local paths of the prepared files, and its order fixes
                    // the order of everything that follows.
                    JSONArray list = data.optJSONArray("list");

                    Map<String, String> header = JevilUtil.getHttpProjectHeader();
                    // The counters are static and reset for each batch.
                    uploadS3Index = 0;
                    uploadS3Todo = list.length();
                    // These arrays are indexed by file position, so results keep the list order
                    // whatever order the uploads finish in.
                    String[] uploadedFile = new String[uploadS3Todo];
                    boolean[] uploadedFileSuccess = new boolean[uploadS3Todo];
                    String[] uploadedFileMessage = new String[uploadS3Todo];

                    // The server gets only one extension per file, in list order, and answers with
                    // as many upload targets.
                    JSONArray path_ext_list = new JSONArray();
                    for (int i = 0; i< list.length(); i++) {
                        path_ext_list.put(DevilUtil.getExtension(list.optString(i)));
                    }

                    JSONObject body = new JSONObject();
                    try {
                        body.put("ext_list", path_ext_list);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The upload-URL request always uses the project "host", even when a full
                    // path_url is given.
                    String url = WildCardConstructor.getInstance().getProject().optString("host");
                    WildCardConstructor.networkImageLoader.onHttpPost(url + path_url, header, body, new WildCardConstructor.WildCardHttpResponse() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // A cancel that came while this request was running drops its
                                // answer without calling completeCb again.
                                if (uploadCancel) { return; }
                                // A missing response or an r that isn't true ends the batch with r
                                // false; the message is "Internet Network Error" for a missing
                                // response, otherwise the server's msg.
                                if(response == null || !response.optBoolean("r")) {
                                    if (showUploadingPopup) {
                                        ((DevilActivity)activity).closeActiveAlert();
                                    }
                                    JSONObject error = new JSONObject();
                                    error.put("r", false);
                                    error.put("msg", response == null ? "Internet Network Error" : response.optString("msg"));
                                    RhinoUtil.callbackFunction(completeCb, error);

                                    return;
                                }

                                // Entry i of the server list is taken to belong to file i of the
                                // local list.
                                JSONArray responseList = response.optJSONArray("list");
                                for (int i = 0; i< responseList.length(); i++) {
                                    JSONObject fileData = responseList.optJSONObject(i);
                                    String upload_url = fileData.optString("upload_url");
                                    uploadedFile[i] = fileData.optString("key");
                                    // Each file gets its own copy of the project headers, with
                                    // Content-Type set from the mime type of its path.
                                    Map<String, String> fileHeaders = new HashMap<>(header);
                                    String path = list.optString(i);
                                    String mime = DevilUtil.pathToMime(path);
                                    fileHeaders.put("Content-Type", mime);
                                    final int index = i;
                                    DevilUtil.http(upload_url, method, fileHeaders, path, new WildCardConstructor.WildCardHttpResponse() {
                                        @Override
                                        public void onResponse(JSONObject data) {
                                            try {
                                                if (uploadCancel) { return; }

                                                // Every answer counts, success or failure, so the
                                                // batch ends once each file has answered.
                                                uploadS3Index++;
                                                if (showUploadingPopup) {
                                                    ((DevilActivity)activity).setActiveAlertMessage(String.format("업로드 중입니다 %d/%d", uploadS3Index, files.getLength()));
                                                }

                                                // A file's success is the r field of its own answer,
                                                // and its message defaults to "".
                                                uploadedFileSuccess[index] = data.optBoolean("r");
                                                uploadedFileMessage[index] = data.optString("msg","");

                                                // When the count reaches the total, the result lists
                                                // every file with original, key, success and msg.
                                                // Example: three files where only the second fails
                                                // with "m" gives r false and msg "m"; when several
                                                // fail, msg comes from the failing file with the
                                                // highest index.
                                                if (uploadS3Index == uploadS3Todo) {
                                                    JSONObject result = new JSONObject();
                                                    result.put("r", true);

                                                    result.put("uploadedFile", new JSONArray());

                                                    for (int j = 0; j< uploadedFile.length; j++) {
                                                        result.optJSONArray("uploadedFile").put(
                                                                new JSONObject()
                                                                        .put("original", list.optString(j))
                                                                        .put("key", uploadedFile[j])
                                                                        .put("success", uploadedFileSuccess[j])
                                                                        .put("msg", uploadedFileMessage[j])
                                                        );

                                                        if (!uploadedFileSuccess[j]) {
                                                            result.put("r", false);
                                                            result.put("msg", uploadedFileMessage[j]);
                                                        }
                                                    }

                                                    // The popup closes only after the script has been
                                                    // called.
                                                    RhinoUtil.callbackFunction(completeCb, result);
                                                    if (showUploadingPopup) {
                                                        ((DevilActivity)activity).closeActiveAlert();
                                                    }
                                                }
                                            } catch (Exception e) {
                                                DevilExceptionHandler.handle(e);
                                            }
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                DevilExceptionHandler.handle(e);
                            }
                        }
                    });
                }
            };

            DevilCamera.changeGalleryImages(JevilInstance.getCurrentInstance().getActivity(), filesJson, devilCameraCallback);
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }

    }

    /**
     * Number of per-file uploads in the current batch that have answered.
     */
    static int uploadS3Index = 0;
    /**
     * Number of files the current batch waits for, set from the prepared list's length.
     */
    static int uploadS3Todo;

    /**
     * Registers the device's push key with the project server: a GET to "/push/key" with the
     * stored "FCM" value, the secure Android id, the OS and the package name. The response is only
     * logged.
     */
    @JSStaticFunction
    public static void sendPushKeyWithDevilServer() {
        try {
            String servletContextPath = JevilInstance.getCurrentInstance().getActivity().getPackageName();
            String udid = Settings.Secure.getString(JevilInstance.getCurrentInstance().getActivity().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // Reads the plain key "FCM" from "pref", without the project suffix that save and get
            // add.
            String fcm = JevilInstance.getCurrentInstance().getActivity().getSharedPreferences("pref",Context.MODE_PRIVATE).getString("FCM", null);
            // With no stored value nothing is sent.
            if(fcm == null) { return; }
            // Only the fcm value is URL-encoded; the Android id and the package name are inserted
            // as they are.
            String url = "/push/key?fcm=" + URLEncoder.encode(fcm,"utf-8") + "&udid=" +udid + "&os=Android&package=" + servletContextPath;

            final String path = url;
            if (url.startsWith("/")) {
                url = WildCardConstructor.getInstance().getProject().optString("host") + url;
            }
            Map<String, String> header = JevilUtil.getHttpProjectHeader();
            DebugView.log(DebugView.TYPE.REQUEST, "GET " + path, new JSONObject());

            WildCardConstructor.networkImageLoader.onHttpGet(url, header, new WildCardConstructor.WildCardHttpResponse() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        DebugView.log(DebugView.TYPE.RESPONSE, path, response);
                    } catch (Exception e) {
                        DevilExceptionHandler.handle(e);
                    }
                }
            });
            Log.i("js", url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * GET that sends only the script's headers; unlike getThen it doesn't add the project headers.
     */
    @JSStaticFunction
    public static void getThenWithHeader(String url, Object header, Function completeCb) {
        try {
            RhinoUtil.registFunction(completeCb);

            JSONObject jsHeader = RhinoUtil.toJsonObject((NativeObject) header);

            final String path = url;
            if (url.startsWith("/")) {
                url = WildCardConstructor.getInstance().getProject().optString("host") + url;
            }
            final Map<String, String> headers = new HashMap();
            Iterator<String> keys = jsHeader.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                headers.put(key, jsHeader.optString(key));
            }
            // The request is logged with a null body.
            DebugView.log(DebugView.TYPE.REQUEST, "GET " + path, null);

            WildCardConstructor.networkImageLoader.onHttpGet(url, headers, new WildCardConstructor.WildCardHttpResponse() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        DebugView.log(DebugView.TYPE.RESPONSE, path, response);

                        RhinoUtil.callbackFunction(completeCb, response);
                    } catch (Exception e) {
                        DevilExceptionHandler.handle(e);
                    }
                }
            });
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * POST with the script's headers. When the content type is form-urlencoded the body is sent as
     * form text; otherwise it is sent as JSON. data and header must both be script objects.
     */
    @JSStaticFunction
    public static void postThenWithHeader(String url, Object header, Object data, Function completeCb) {
        try {
            RhinoUtil.registFunction(completeCb);

            JSONObject json = RhinoUtil.toJsonObject((NativeObject) data);
            JSONObject jsHeader = RhinoUtil.toJsonObject((NativeObject) header);

            final String path = url;
            if (url.startsWith("/")) {
                url = WildCardConstructor.getInstance().getProject().optString("host") + url;
            }
            Map<String, String> headers = new HashMap<>();
            Iterator<String> keys = jsHeader.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                headers.put(key, jsHeader.optString(key));
            }
            DebugView.log(DebugView.TYPE.REQUEST, "POST " + path, json);

            // Only the two exact spellings "content-type" and "Content-Type" are recognised.
            if("application/x-www-form-urlencoded".equals(headers.get("content-type")) || "application/x-www-form-urlencoded".equals(headers.get("Content-Type"))) {
                String objectToAdd = "";
                Iterator<String> iterator = json.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    final String val = json.optString(key);

                    // An "&" goes before every pair except the first.
                    if(!objectToAdd.isEmpty()) { objectToAdd = objectToAdd + "&"; }
                    // Values are URL-encoded as UTF-8 but keys are not, e.g. {"a": "x y", "b":
                    // "1"} becomes "a=x+y&b=1", in the order json.keys returns.
                    objectToAdd = objectToAdd + key + "=" + URLEncoder.encode(val, "utf-8");
                }

                // The form text goes as UTF-8 bytes, so the JSON overload isn't used on this path.
                WildCardConstructor.networkImageLoader.onHttpPost(url, headers, objectToAdd.getBytes(StandardCharsets.UTF_8), new WildCardConstructor.WildCardHttpResponse() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            DebugView.log(DebugView.TYPE.RESPONSE, path, response);
                            RhinoUtil.callbackFunction(completeCb, response);
                        } catch (Exception e) {
                            DevilExceptionHandler.handle(e);
                        }
                    }
                });
            } else {
                WildCardConstructor.networkImageLoader.onHttpPost(url, headers, json, new WildCardConstructor.WildCardHttpResponse() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            DebugView.log(DebugView.TYPE.RESPONSE, path, response);

                            RhinoUtil.callbackFunction(completeCb, response);
                        } catch (Exception e) {
                            DevilExceptionHandler.handle(e);
                        }
                    }
                });
            }
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * Direct, synchronous form of isWifi.
     */
    @JSStaticFunction
    public static boolean wifiIsOn() {
        return DevilWifi.wifiIsOn(JevilInstance.getCurrentInstance().getActivity());
    }

    /**
     * Gets the nearby Wi-Fi list from a new DevilWifi and passes the data JSON on success.
     */
    @JSStaticFunction
    public static void wifiList(Function function) {
        RhinoUtil.registFunction(function);

        new DevilWifi().getList(JevilInstance.getCurrentInstance().getActivity(), new DevilWifi.WifiCallback() {
            @Override
            public void onComplete(boolean success, String message, JSONObject data) {
                if(success) {
                    RhinoUtil.callbackFunction(function, data);
                } else {
                    // On failure the handler shows the message, and function is never called.
                    DevilExceptionHandler.handle(JevilInstance.getCurrentInstance().getActivity(), null, new Exception(message));
                }
            }
        });
    }

    /**
     * Reports only whether the connection succeeded; the message and data from DevilWifi are
     * dropped.
     */
    @JSStaticFunction
    public static void wifiConnect(String ssid, String password, Function function) {
        RhinoUtil.registFunction(function);
        new DevilWifi().connect(JevilInstance.getCurrentInstance().getActivity(), ssid, password, new DevilWifi.WifiCallback() {
            @Override
            public void onComplete(boolean success, String message, JSONObject data) {
                if(success) {
                    RhinoUtil.callbackFunction(function, true);
                } else {
                    RhinoUtil.callbackFunction(function, false);
                }
            }
        });
    }

    /**
     * Opens a block dialog built from the block named nodeName and bound to the current data.
     * title, yes, no and show are optional strings that become null when missing, and the function
     * gets the yes or no choice.
     */
    @JSStaticFunction
    public static void popup(String nodeName, NativeObject meta, Function function) {
        RhinoUtil.registFunction(function);

        String title = meta.get("title") != null ? meta.get("title").toString() : null;
        String ok = meta.get("yes") != null ? meta.get("yes").toString() : null;
        String no = meta.get("no") != null ? meta.get("no").toString() : null;
        String show = meta.get("show") != null ? meta.get("show").toString() : null;
        // cancelable defaults to true; when given it must be a boolean, because it is cast
        // directly.
        boolean cancelable = meta.get("cancelable") != null ? (boolean)meta.get("cancelable") : true;

        DevilBlockDialog dialog = new DevilBlockDialog(JevilInstance.getCurrentInstance().getActivity(),
                nodeName, JevilInstance.getCurrentInstance().getData(), title, ok, no, show, new DevilBlockDialog.SelectListener() {
            @Override
            public void onSelect(boolean toYes) {
                RhinoUtil.callbackFunction(function, toYes);
            }
        });
        // Applied before the optional settings and before show.
        dialog.setCancelable(cancelable);

        // yes_node and no_node must be strings, and auto_dismiss must be a boolean, when present.
        if (meta.get("yes_node") != null) {
            dialog.setYesNodeNameInBlock((String) meta.get("yes_node"));
        }
        if (meta.get("no_node") != null) {
            dialog.setNoNodeNameInBlock((String) meta.get("no_node"));
        }
        if (meta.get("auto_dismiss") != null) {
            dialog.setAutoDismiss((boolean) meta.get("auto_dismiss"));
        }

        dialog.show();
    }

    /**
     * Resets the address fields in the current data before the dialog opens, so the block starts
     * at step "1" with empty inputs, an empty list and no "no result" text. The dialog is shown at
     * "bottom".
     */
    @JSStaticFunction
    public static void popupAddress(String nodeName, NativeObject meta, Function function) {
        RhinoUtil.registFunction(function);
        JevilUtil.put(JevilInstance.getCurrentInstance().getData(), "address_step", "1");
        JevilUtil.put(JevilInstance.getCurrentInstance().getData(), "address_input1", "");
        JevilUtil.put(JevilInstance.getCurrentInstance().getData(), "address_input2", "");
        JevilUtil.put(JevilInstance.getCurrentInstance().getData(), "address_list", new NativeArray(0));
        JevilUtil.put(JevilInstance.getCurrentInstance().getData(), "address_no_result", "");

        DevilBlockDialog dialog = new DevilBlockDialog(JevilInstance.getCurrentInstance().getActivity(),
                nodeName, JevilInstance.getCurrentInstance().getData(), null, null, null, "bottom", new DevilBlockDialog.SelectListener() {
            @Override
            public void onSelect(boolean toYes) {
                // Only a yes choice calls the function, and then always with true; a no choice is
                // ignored.
                if(toYes) {
                    RhinoUtil.callbackFunction(function, toYes);
                }
            }
        });
        dialog.show();
    }

    /**
     * Closes the top dialog of the current instance. Calling it with no argument passes null; any
     * other argument is cast to Boolean, so it must be a boolean.
     */
    @JSStaticFunction
    public static void popupClose(Object isYes) {
        if (Undefined.isUndefined(isYes))
        {
            JevilInstance.getCurrentInstance().closeTopDialog(null);
        } else {
            JevilInstance.getCurrentInstance().closeTopDialog((Boolean) isYes);
        }
    }

    /**
     * Shows a list of options and passes the chosen value string to the function; the position is
     * dropped.
     */
    @JSStaticFunction
    public static void popupSelect(NativeArray options, NativeObject meta, Function function) {
        try {
            RhinoUtil.registFunction(function);

            JSONArray jsonArray = RhinoUtil.toJsonArray(options);
            JSONObject jsonObject = RhinoUtil.toJsonObject(meta);

            // When the current meta has a last clicked view, it is added to the dialog's settings
            // under "view".
            if(JevilInstance.getCurrentInstance().getMeta() != null && JevilInstance.getCurrentInstance().getMeta().lastClick != null) {
                jsonObject.put("view", JevilInstance.getCurrentInstance().getMeta().lastClick);
            }

            DevilSelectDialog dialog = new DevilSelectDialog(JevilInstance.getCurrentInstance().getActivity(),
                    jsonArray, jsonObject, new DevilSelectDialog.SelectListener() {
                @Override
                public void onSelect(int position, String value) {
                    try {
                        RhinoUtil.callbackFunction(function, value);
                    } catch (Exception e) {
                        DevilExceptionHandler.handle(e);
                    }
                }
            });
            dialog.show();
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * Shows a date picker set up from meta and returns the date as one string: the year unpadded,
     * then the month and day, each two digits.
     */
    @JSStaticFunction
    public static void popupDate(NativeObject meta, Function function) {
        try {
            RhinoUtil.registFunction(function);
            JSONObject jsonObject = RhinoUtil.toJsonObject(meta);

            DevilDateTimePopup.popupDate(jsonObject, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                    String y = String.format("%d", year);
                    // DatePicker months start at 0, so 1 is added: a month index of 8 becomes
                    // "09".
                    String mo = String.format("%02d", month + 1);
                    String d = String.format("%02d", day);
                    String date = y+mo+d;

                    RhinoUtil.callbackFunction(function, date);
                }
            });
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * Returns the chosen time as a four-digit HHmm string, e.g. 9:05 becomes "0905".
     */
    @JSStaticFunction
    public static void popupTime(NativeObject meta, Function function) {
        try {
            RhinoUtil.registFunction(function);
            JSONObject jsonObject = RhinoUtil.toJsonObject(meta);

            DevilDateTimePopup.popupTime(jsonObject, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hour, int minute) {
                    String h = String.format("%02d", hour);
                    String m = String.format("%02d", minute);
                    String time = h+m;

                    RhinoUtil.callbackFunction(function, time);
                }
            });
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * The node's WildCardTimer is kept in its layout's R.id.wcTimer tag; resetTimer and timerReset
     * do the same thing.
     */
    @JSStaticFunction
    public static void resetTimer(String nodeName) {
        WildCardFrameLayout wc = JevilInstance.getCurrentInstance().findView(nodeName);
        WildCardTimer timer = (WildCardTimer) wc.getTag(R.id.wcTimer);
        timer.reset();
    }

    /**
     * Same action as resetTimer under a second name.
     */
    @JSStaticFunction
    public static void timerReset(String nodeName) {
        WildCardFrameLayout wc = JevilInstance.getCurrentInstance().findView(nodeName);
        WildCardTimer timer = (WildCardTimer) wc.getTag(R.id.wcTimer);
        timer.reset();
    }

    /**
     * Pauses the timer kept in the node's R.id.wcTimer tag.
     */
    @JSStaticFunction
    public static void timerPause(String nodeName) {
        WildCardFrameLayout wc = JevilInstance.getCurrentInstance().findView(nodeName);
        WildCardTimer timer = (WildCardTimer) wc.getTag(R.id.wcTimer);
        timer.pause();
    }

    /**
     * Resumes the timer kept in the node's R.id.wcTimer tag.
     */
    @JSStaticFunction
    public static void timerResume(String nodeName) {
        WildCardFrameLayout wc = JevilInstance.getCurrentInstance().findView(nodeName);
        WildCardTimer timer = (WildCardTimer) wc.getTag(R.id.wcTimer);
        timer.resume();
    }

    /**
     * Reads the current page of a ViewPager node found through the activity's root block only.
     */
    @JSStaticFunction
    public static int getViewPagerSelectedIndex(String nodeName) {
        WildCardMeta wcMeta = (WildCardMeta) ((DevilActivity)JevilInstance.getCurrentInstance().getActivity()).mainWc.getTag(R.id.wcMeta);
        WildCardFrameLayout wc = (WildCardFrameLayout) wcMeta.getView(nodeName);
        ViewPager vp = (ViewPager) wc.getChildAt(0);
        return vp.getCurrentItem();
    }

    /**
     * When the pager node isn't built yet, the index is stored in viewPagerReserveSelectedIndex
     * under the node name instead; an existing pager moves to the page with smooth scrolling.
     */
    @JSStaticFunction
    public static void setViewPagerSelectedIndex(String nodeName, int selectedIdx) {
        WildCardMeta wcMeta = (WildCardMeta) ((DevilActivity)JevilInstance.getCurrentInstance().getActivity()).mainWc.getTag(R.id.wcMeta);
        WildCardFrameLayout wc = (WildCardFrameLayout) wcMeta.getView(nodeName);

        if (wc == null) {
            JevilInstance.getCurrentInstance().viewPagerReserveSelectedIndex.put(nodeName, selectedIdx);
            return;
        }

        WildCardViewPager vp = (WildCardViewPager) wc.getChildAt(0);
        vp.setCurrentItem(selectedIdx, true);
    }

    /**
     * Calls the function with the node name and the new index on each page change of the pager
     * node.
     */
    @JSStaticFunction
    public static void viewPagerSelectedCallback(String nodeName, Function function) {
        DevilActivity activity = (DevilActivity) JevilInstance.getCurrentInstance().getActivity();
        // Unlike the two functions above, a missing mainWc is allowed here and is treated like a
        // missing node.
        WildCardMeta wcMeta = activity.mainWc != null ? (WildCardMeta) activity.mainWc.getTag(R.id.wcMeta) : null;

        WildCardFrameLayout wc = wcMeta != null ? (WildCardFrameLayout) wcMeta.getView(nodeName) : null;
        RhinoUtil.registFunction(function);
        // With no view yet, the callback is reserved on the current instance under the node name
        // and attached there later.
        if (wc == null) {
            JevilInstance.getCurrentInstance().reserveViewPagerSelected(nodeName, new WildCardViewPager.ViewPagerSelectedCallback() {
                @Override
                public void onSelected(String nodeName, int selectedIdx) {
                    RhinoUtil.callbackFunction(function, nodeName, selectedIdx);
                }
            });
            return;
        }
        WildCardViewPager vp = (WildCardViewPager) wc.getChildAt(0);
        vp.setOnViewPagerCallback(nodeName, new WildCardViewPager.ViewPagerSelectedCallback() {
            @Override
            public void onSelected(String nodeName, int selectedIdx) {
                RhinoUtil.callbackFunction(function, nodeName, selectedIdx);
            }
        });
    }

    /**
     * Each camera and gallery call below follows one pattern: meta is converted to JSON, the
     * current activity must be a DevilActivity, and the function gets DevilCamera's data, or
     * {"msg": msg} when data is null.
     */
    @JSStaticFunction
    public static void gallery(NativeObject meta, Function complete) {
        RhinoUtil.registFunction(complete);
        JSONObject jsMeta = RhinoUtil.toJsonObject(meta);
        DevilCamera.gallery((DevilActivity) JevilInstance.getCurrentInstance().getActivity(), jsMeta, new DevilCamera.DevilCameraCallback() {
            @Override
            public void onComplete(boolean success, String msg, JSONObject data) {
                try {
                    RhinoUtil.callbackFunction(complete, data == null ? new JSONObject().put("msg", msg) : data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Same pattern as gallery, delegating to DevilCamera.galleryList.
     */
    @JSStaticFunction
    public static void galleryList(NativeObject meta, Function complete) {
        RhinoUtil.registFunction(complete);
        JSONObject jsMeta = RhinoUtil.toJsonObject(meta);

        DevilCamera.galleryList((DevilActivity) JevilInstance.getCurrentInstance().getActivity(), jsMeta, new DevilCamera.DevilCameraCallback() {
            @Override
            public void onComplete(boolean success, String msg, JSONObject data) {
                try {
                    RhinoUtil.callbackFunction(complete, data == null ? new JSONObject().put("msg", msg) : data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Same pattern as gallery, delegating to DevilCamera.gallerySystem.
     */
    @JSStaticFunction
    public static void gallerySystem(NativeObject meta, Function complete) {
        RhinoUtil.registFunction(complete);
        JSONObject jsMeta = RhinoUtil.toJsonObject(meta);
        DevilCamera.gallerySystem((DevilActivity) JevilInstance.getCurrentInstance().getActivity(), jsMeta, new DevilCamera.DevilCameraCallback() {
            @Override
            public void onComplete(boolean success, String msg, JSONObject data) {
                try {
                    RhinoUtil.callbackFunction(complete, data == null ? new JSONObject().put("msg", msg) : data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Same pattern as gallery, delegating to DevilCamera.cameraSystem.
     */
    @JSStaticFunction
    public static void cameraSystem(NativeObject meta, Function complete) {
        RhinoUtil.registFunction(complete);
        JSONObject jsMeta = RhinoUtil.toJsonObject(meta);
        DevilCamera.cameraSystem((DevilActivity) JevilInstance.getCurrentInstance().getActivity(), jsMeta, new DevilCamera.DevilCameraCallback() {
            @Override
            public void onComplete(boolean success, String msg, JSONObject data) {
                try {
                    RhinoUtil.callbackFunction(complete, data == null ? new JSONObject().put("msg", msg) : data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Same pattern as gallery, delegating to DevilCamera.camera.
     */
    @JSStaticFunction
    public static void camera(NativeObject meta, Function complete) {
        RhinoUtil.registFunction(complete);
        JSONObject jsMeta = RhinoUtil.toJsonObject(meta);
        DevilCamera.camera((DevilActivity) JevilInstance.getCurrentInstance().getActivity(), jsMeta, new DevilCamera.DevilCameraCallback() {
            @Override
            public void onComplete(boolean success, String msg, JSONObject data) {
                try {
                    RhinoUtil.callbackFunction(complete, data == null ? new JSONObject().put("msg", msg) : data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Opens DevilImageEditActivity with meta as a JSON "param" extra and waits for its result
     * through the activity's OnActivityResult hook.
     */
    @JSStaticFunction
    public static void goCropScreen(NativeObject meta, Function complete) {
        RhinoUtil.registFunction(complete);
        JSONObject jsMeta = RhinoUtil.toJsonObject(meta);

        DevilActivity activity = (DevilActivity) JevilInstance.getCurrentInstance().getActivity();
        Intent i = new Intent(JevilInstance.getCurrentInstance().getActivity(), DevilImageEditActivity.class);
        i.putExtra("param", jsMeta.toString());
        JevilInstance.getCurrentInstance().getActivity().startActivityForResult(i, DevilImageEditActivity.DEVIL_REQUEST_IMAGE_EDIT);
        // The hook is set right after the activity starts; the result can't come back before this
        // method returns, since it arrives later on the main thread.
        activity.setOnActivityResult(new DevilSdk.OnActivityResult() {
            @Override
            public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                // The hook claims its request code whatever the result code, but the function is
                // called only on DEVIL_RESULT_COMPLETE, with the "result" extra parsed as JSON.
                if (requestCode == DevilImageEditActivity.DEVIL_REQUEST_IMAGE_EDIT) {
                    if (resultCode == DevilImageEditActivity.DEVIL_RESULT_COMPLETE) {
                        try {
                            String resultStr = data.getStringExtra("result");
                            JSONObject success = new JSONObject(resultStr);
                            RhinoUtil.callbackFunction(complete, success);
                        } catch (Exception e) {
                            DevilExceptionHandler.handle(e);
                        }
                    }
                    // Returning true tells the activity this result was handled; other request
                    // codes get false and are left to it.
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Opens the QR camera and forwards each DevilCamera result, or {"msg": msg} when data is null.
     */
    @JSStaticFunction
    public static void cameraQr(NativeObject meta, Function complete) {
        RhinoUtil.registFunction(complete);
        JSONObject jsMeta = RhinoUtil.toJsonObject(meta);
        DevilCamera.cameraQr((DevilActivity) JevilInstance.getCurrentInstance().getActivity(), jsMeta, new DevilCamera.DevilCameraCallback() {
            @Override
            public void onComplete(boolean success, String msg, JSONObject data) {
                try {
                    RhinoUtil.callbackFunction(complete, data == null ? new JSONObject().put("msg", msg) : data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Closes the QR camera screen if one exists; after it is gone, getCurrentActivitIf goes back
     * to the current instance's activity.
     */
    @JSStaticFunction
    public static void cameraQrClose() {
        if(DevilQrCameraActivity.instance != null) {
            DevilQrCameraActivity.instance.finish();
        }
    }

    /**
     * Opens the system chooser with the text as plain-text content and "Share" as its title.
     */
    @JSStaticFunction
    public static void share(String text) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        JevilInstance.getCurrentInstance().getActivity().startActivity(Intent.createChooser(shareIntent, "Share"));
    }

    /**
     * Opens a URL with ACTION_VIEW; a URL ending in "zip" is also given the application/zip type.
     */
    @JSStaticFunction
    public static void out(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if(url.endsWith("zip")) {
                intent.setDataAndType(Uri.parse(url), "application/zip");
            }
            JevilInstance.getCurrentInstance().getActivity().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no app handles the typed intent, it tries again with the URL alone, and this
            // retry has no catch.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            JevilInstance.getCurrentInstance().getActivity().startActivity(intent);
        }
    }

    /**
     * Downloads meta.url into a file named meta.destFileName, with an optional boolean
     * showProgress spinner, and passes the resulting JSON to the function.
     */
    @JSStaticFunction
    public static void saveFileFromUrl(NativeObject meta, Function complete) {
        Activity activity = getCurrentActivitIf();
        RhinoUtil.registFunction(complete);

        // showProgress defaults to false and, when given, must be a boolean.
        final boolean useSpinner = meta.get("showProgress") != null ? (boolean)meta.get("showProgress") : false;
        try {
            DevilUtil.saveFileFromUrl(activity, meta.get("url").toString(), meta.get("destFileName").toString(), useSpinner,
                    new DevilUtil.DevilUtilCallback() {
                @Override
                public void complete(JSONObject json) {
                    RhinoUtil.callbackFunction(complete, json);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads the URL and, on success, opens it in a viewer app; failure does nothing and
     * reports nothing.
     */
    @JSStaticFunction
    public static void downloadAndView(String url) {
        DevilUtil.download(JevilInstance.getCurrentInstance().getActivity(), url, new DevilUtil.DownloadCallback() {
            @Override
            public void complete(boolean success, String mime, Uri uri, String fileName) {
                if(success) {
                    Activity activity = JevilInstance.getCurrentInstance().getActivity();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    // The type comes from the content resolver for the URI, not from the mime
                    // value the download reports.
                    intent.setDataAndType(uri, activity.getContentResolver().getType(uri));
                    activity.startActivity(intent);
                }
            }
        });
    }

    /**
     * Same as downloadAndView, but meta.url is required and meta.name optionally gives the file
     * name.
     */
    @JSStaticFunction
    public static void downloadAndViewWithOption(NativeObject meta) {
        String url = meta.get("url").toString();
        String fileName = JevilUtil.getString(meta, "name", null);
        DevilUtil.download(JevilInstance.getCurrentInstance().getActivity(), url, fileName, true, new DevilUtil.DownloadCallback() {
            @Override
            public void complete(boolean success, String mime, Uri uri, String fineName) {
                if(success) {
                    Activity activity = JevilInstance.getCurrentInstance().getActivity();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intent.setDataAndType(uri, activity.getContentResolver().getType(uri));
                    activity.startActivity(intent);
                }
            }
        });
    }

    /**
     * Downloads the URL and opens a share chooser for the file, using the mime type the download
     * reports.
     */
    @JSStaticFunction
    public static void downloadAndShare(String url) {
        DevilUtil.download(JevilInstance.getCurrentInstance().getActivity(), url, new DevilUtil.DownloadCallback() {
            @Override
            public void complete(boolean success, String mime, Uri uri, String fileName) {
                if(success) {
                    try {
                        Activity activity = JevilInstance.getCurrentInstance().getActivity();

                        Intent intent = ShareCompat.IntentBuilder.from(JevilInstance.getCurrentInstance().getActivity())
                                .setStream(uri)
                                .setType(mime)
                                .createChooserIntent()
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        // Besides the grant flags on the intent, read access to the URI is granted
                        // explicitly to every package found for the chooser intent.
                        List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

                        for (ResolveInfo resolveInfo : resInfoList) {
                            String packageName = resolveInfo.activityInfo.packageName;
                            activity.getApplicationContext().grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }

                        activity.startActivity(intent);
                    } catch (Exception e) {
                        DevilExceptionHandler.handle(e);
                    }
                }
            }
        });
    }

    /**
     * Passes meta, as JSON, to the shared DevilSound player to start or change playback.
     */
    @JSStaticFunction
    public static void sound(NativeObject meta) {
        try {
            DevilSound.getInstance().sound(JevilInstance.getCurrentInstance().getActivity(), RhinoUtil.toJsonObject(meta));
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * Returns the player's current info as a script object, or null when there is none or the
     * conversion fails.
     */
    @JSStaticFunction
    public static NativeObject soundCurrentInfo() {
        try {
            JSONObject info = DevilSound.getInstance().getCurrentInfo();
            if(info == null) {
                return null;
            }

            return RhinoUtil.toNativeObject(info);
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
        return null;
    }

    /**
     * Replaces the player's completion callback; the function gets the string "complete".
     */
    @JSStaticFunction
    public static void soundCallback(Function complete) {
        RhinoUtil.registFunction(complete);
        DevilSound.getInstance().setCallback(new DevilSound.DevilSoundCallback() {
            @Override
            public void onComplete() {
                RhinoUtil.callbackFunction(complete, "complete");
            }
        });
    }

    /**
     * Sends each control event to one function as a string: "prev", "next", "resume", "pause",
     * "stop" or "complete".
     */
    @JSStaticFunction
    public static void soundControlCallback(Function complete) {
        RhinoUtil.registFunction(complete);
        DevilSound.getInstance().setSoundControlCallback(new DevilSound.DevilSoundControlCallback() {
            @Override
            public void prev() {
                RhinoUtil.callbackFunction(complete, "prev");
            }
            @Override
            public void next() {
                RhinoUtil.callbackFunction(complete, "next");
            }
            @Override
            public void resume() {
                RhinoUtil.callbackFunction(complete, "resume");
            }
            @Override
            public void pause() {
                RhinoUtil.callbackFunction(complete, "pause");
            }
            @Override
            public void stop() {
                RhinoUtil.callbackFunction(complete, "stop");
            }
            @Override
            public void complete() {
                RhinoUtil.callbackFunction(complete, "complete");
            }
        });
    }

    /**
     * Calls the function with the position and the duration on each tick reported by the player.
     */
    @JSStaticFunction
    public static void soundTick(Function complete) {
        RhinoUtil.registFunction(complete);
        DevilSound.getInstance().setTickCallback(new DevilSound.DevilSoundTickCallback() {
            @Override
            public void onTick(int position, int duration) {
                RhinoUtil.callbackFunction(complete, position, duration);
            }
        });
    }

    /**
     * Pauses both the player itself and the sound service, so the two stay in step; soundStop and
     * soundResume do the same for stop and resume.
     */
    @JSStaticFunction
    public static void soundPause() {
        DevilSound.getInstance().pause();
        DevilSound.getInstance().sendIntentToService("pause");
    }

    /**
     * Releases the player and tells the service to stop.
     */
    @JSStaticFunction
    public static void soundStop() {
        DevilSound.getInstance().release();
        DevilSound.getInstance().sendIntentToService("stop");
    }

    /**
     * Resumes the player and tells the service to resume.
     */
    @JSStaticFunction
    public static void soundResume() {
        DevilSound.getInstance().resume();
        DevilSound.getInstance().sendIntentToService("resume");
    }

    /**
     * Passes the value straight to DevilSound.seek.
     */
    @JSStaticFunction
    public static void soundSeek(int second) {
        DevilSound.getInstance().seek(second);
    }

    /**
     * Passes the value straight to DevilSound.move.
     */
    @JSStaticFunction
    public static void soundMove(int position) {
        DevilSound.getInstance().move(position);
    }

    /**
     * The rate comes as text and is parsed as a float, e.g. "1.5" becomes 1.5f; text that isn't a
     * number throws NumberFormatException back into the script.
     */
    @JSStaticFunction
    public static void soundSpeed(String rate) {
        DevilSound.getInstance().speed(Float.parseFloat(rate));
    }

    /**
     * Starts the shared speech recognizer with meta as JSON and passes its result JSON to the
     * function.
     */
    @JSStaticFunction
    public static void speechRecognizer(NativeObject meta, Function complete) {
        RhinoUtil.registFunction(complete);

        DevilSpeechRecognizer.getInstance().listen(JevilInstance.getCurrentInstance().getActivity(), RhinoUtil.toJsonObject(meta),
                new DevilSpeechRecognizer.DevilSpeechRecognizerCallback() {
            @Override
            public void onComplete(JSONObject result) {
                RhinoUtil.callbackFunction(complete, result);
            }
        });
    }

    /**
     * Stops the shared speech recognizer.
     */
    @JSStaticFunction
    public static void stopSpeechRecognizer() {
        DevilSpeechRecognizer.getInstance().stop();
    }

    /**
     * Returns the shared recorder's status string.
     */
    @JSStaticFunction
    public static String recordStatus() {
        return DevilRecord.getInstance().getStatus();
    }

    /**
     * Starts the shared recorder with meta as JSON; the function receives the JSON the recorder
     * passes to onComplete.
     */
    @JSStaticFunction
    public static void recordStart(NativeObject meta, Function complete) {
        RhinoUtil.registFunction(complete);

        DevilRecord.getInstance().start(JevilInstance.getCurrentInstance().getActivity(), RhinoUtil.toJsonObject(meta),
                new DevilRecord.DevilRecordCallback() {
            @Override
            public void onComplete(JSONObject result) {
                RhinoUtil.callbackFunction(complete, result);
            }
        });
    }

    /**
     * Calls the function with the elapsed seconds on each recorder tick.
     */
    @JSStaticFunction
    public static void recordTick(Function complete) {
        RhinoUtil.registFunction(complete);
        DevilRecord.getInstance().setTickCallback(new DevilRecord.DevilRecordTickCallback() {
            @Override
            public void onTick(int sec) {
                RhinoUtil.callbackFunction(complete, sec);
            }
        });
    }

    /**
     * Calls the function, with no arguments, when the recorder reports a cancel.
     */
    @JSStaticFunction
    public static void recordCancelCallback(Function complete) {
        RhinoUtil.registFunction(complete);
        DevilRecord.getInstance().setDevilRecordCancelCallback(new DevilRecord.DevilRecordCancelCallback() {
            @Override
            public void onCancel() {
                RhinoUtil.callbackFunction(complete);
            }
        });
    }

    /**
     * Stops recording using the application context and passes the recorder's final JSON to the
     * function.
     */
    @JSStaticFunction
    public static void recordStop(Function complete) {
        RhinoUtil.registFunction(complete);
        DevilRecord.getInstance().stop(JevilInstance.getCurrentInstance().getActivity().getApplicationContext(),
                new DevilRecord.DevilRecordCallback() {
            @Override
            public void onComplete(JSONObject result) {
                RhinoUtil.callbackFunction(complete, result);
            }
        });
    }

    /**
     * Gets the device location from the shared DevilLocation and passes its result JSON on; note
     * that this call takes meta before the activity.
     */
    @JSStaticFunction
    public static void getCurrentLocation(NativeObject meta, Function complete) {
        RhinoUtil.registFunction(complete);
        DevilLocation.getInstance().getCurrentLocation(RhinoUtil.toJsonObject(meta), JevilInstance.getCurrentInstance().getActivity(),
                new DevilLocation.DevilLocationCallback() {
            @Override
            public void onComplete(JSONObject result) {
                RhinoUtil.callbackFunction(complete, result);
            }
        });
    }

    /**
     * Gets the current place, with the activity passed before meta.
     */
    @JSStaticFunction
    public static void getCurrentPlace(NativeObject meta, Function complete) {
        RhinoUtil.registFunction(complete);

        DevilLocation.getInstance().getCurrentPlace(JevilInstance.getCurrentInstance().getActivity(), RhinoUtil.toJsonObject(meta),
                new DevilLocation.DevilLocationCallback() {
            @Override
            public void onComplete(JSONObject result) {
                RhinoUtil.callbackFunction(complete, result);
            }
        });
    }

    /**
     * Looks up places matching meta.keyword through DevilLocation and passes the result on.
     */
    @JSStaticFunction
    public static void searchPlace(NativeObject meta, Function complete) {
        RhinoUtil.registFunction(complete);
        JSONObject jsMeta = RhinoUtil.toJsonObject(meta);

        // optString gives "" for a missing keyword, so both a missing and an empty keyword answer
        // {"r": false} without any search.
        if(jsMeta.optString("keyword").isEmpty()) {
            try {
                RhinoUtil.callbackFunction(complete, new JSONObject().put("r", false));
            } catch (Exception e) {
                DevilExceptionHandler.handle(e);
            }
            return;
        }
        DevilLocation.getInstance().searchKoreanDongWithKakao(JevilInstance.getCurrentInstance().getActivity(),
                jsMeta.optString("keyword"), new DevilLocation.DevilLocationCallback() {
            @Override
            public void onComplete(JSONObject result) {
                RhinoUtil.callbackFunction(complete, result);
            }
        });
    }

    /**
     * Splits the URL's query into a script object of parameters; returns null, after reporting,
     * when parsing fails.
     */
    @JSStaticFunction
    public static NativeObject parseUrl(String url) {
        try {
            return RhinoUtil.toNativeObject(DevilUtil.splitQuery(url));
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
        return null;
    }

    /**
     * Prepares a drawer menu; a null meta is replaced by an empty JSON object.
     */
    @JSStaticFunction
    public static void menuReady(String menu, NativeObject meta) {
        try {
            JSONObject param = new JSONObject();
            DevilDrawer.menuReady(menu, meta != null ? RhinoUtil.toJsonObject(meta) : param);
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * Opens the named drawer menu; failures go to DevilExceptionHandler.
     */
    @JSStaticFunction
    public static void menuOpen(String menu) {
        try {
            DevilDrawer.menuOpen(menu);
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * Closes the drawer menu; failures go to DevilExceptionHandler.
     */
    @JSStaticFunction
    public static void menuClose() {
        try {
            DevilDrawer.menuClose();
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * The node must be a DevilBlockDrawerMarketComponent; a different component type makes the
     * cast throw.
     */
    @JSStaticFunction
    public static void drawerOpen(String nodeName, NativeObject meta) {
        DevilBlockDrawerMarketComponent component = (DevilBlockDrawerMarketComponent) JevilInstance.getCurrentInstance().findViewMarketComponent(nodeName);
        component.naviUp();
    }

    /**
     * Closes the drawer component of the node through naviDown.
     */
    @JSStaticFunction
    public static void drawerClose(String nodeName) {
        DevilBlockDrawerMarketComponent component = (DevilBlockDrawerMarketComponent) JevilInstance.getCurrentInstance().findViewMarketComponent(nodeName);
        component.naviDown();
    }

    /**
     * x is in sketch units and is turned into pixels before naviUpPreview gets it.
     */
    @JSStaticFunction
    public static void drawerMove(String nodeName, int x) {
        DevilBlockDrawerMarketComponent wc = (DevilBlockDrawerMarketComponent) JevilInstance.getCurrentInstance().findViewMarketComponent(nodeName);
        wc.naviUpPreview(WildCardUtil.convertSketchToPixel(getCurrentActivitIf().getApplicationContext(), x));
    }

    /**
     * Binds the function to one event type of the drawer component.
     */
    @JSStaticFunction
    public static void drawerCallback(String nodeName, String type, Function complete) {
        DevilBlockDrawerMarketComponent wc = (DevilBlockDrawerMarketComponent) JevilInstance.getCurrentInstance().findViewMarketComponent(nodeName);
        RhinoUtil.registFunction(complete);
        wc.setCallback(type, new DevilBlockDrawerMarketComponent.DevilBlockDrawerCallback() {
            @Override
            public void onComplete(JSONObject result) {
                // The component's result JSON isn't passed on; the function is called with no
                // arguments.
                RhinoUtil.callbackFunction(complete);
            }
        });
    }

    /**
     * Starts a repeating tick under a name. Its Handler and Runnable are stored in the current
     * instance's object map as "htick_" and "rtick_" plus the name, and a tick already running
     * under the same name is cancelled first. The first call comes after milli_sec.
     */
    @JSStaticFunction
    public static void setTick(String name, final int milli_sec, Function tickCallback) {
        final String rkeystring = "rtick_" + name;
        final String hkeystring = "htick_" + name;

        // Only the queued run of the old tick is removed; its map entries are overwritten below.
        if(JevilInstance.getCurrentInstance().getObject(hkeystring) != null) {
            Handler handler = (Handler) JevilInstance.getCurrentInstance().getObject(hkeystring);
            Runnable runnable = (Runnable)JevilInstance.getCurrentInstance().getObject(rkeystring);
            handler.removeCallbacks(runnable);
        }

        RhinoUtil.registFunction(tickCallback);
        Handler handler = new Handler(Looper.getMainLooper());
        // Created once per setTick call and shared by every run of this runnable.
        Map<String, String> checkCrash = new HashMap<>();
        Runnable runnable = new Runnable() {
            @Override
            public void run () {
                try {
                    RhinoUtil.callbackFunction(tickCallback);

                    // Each run looks up the stored pair and posts that one again, so a later
                    // setTick with the same name takes over the chain.
                    Handler handler = (Handler) JevilInstance.getCurrentInstance().getObject(hkeystring);
                    Runnable runnable = (Runnable)JevilInstance.getCurrentInstance().getObject(rkeystring);
                    if(handler != null && runnable != null) {
                        handler.postDelayed(runnable, milli_sec);
                    }
                } catch (Exception e) {
                    // A script error skips the re-post, so the tick stops; only the first error of
                    // this tick is reported.
                    if(checkCrash.get(hkeystring) == null) {
                        DevilExceptionHandler.handle(e);
                    }
                    checkCrash.put(hkeystring, hkeystring);
                }
            }
        };
        // Posted before storing, which is fine: the run can't start before this method returns on
        // the main thread.
        handler.postDelayed(runnable, milli_sec);

        JevilInstance.getCurrentInstance().putObject(hkeystring, handler);
        JevilInstance.getCurrentInstance().putObject(rkeystring, runnable);
    }

    /**
     * One-shot counterpart of setTick, stored as "htimer_" and "rtimer_" plus the name; a pending
     * timer with the same name is cancelled and replaced.
     */
    @JSStaticFunction
    public static void setTimer(String name, final int milli_sec, Function complete) {
        final String rkeystring = "rtimer_" + name;
        final String hkeystring = "htimer_" + name;

        if(JevilInstance.getCurrentInstance().getObject(hkeystring) != null) {
            Handler handler = (Handler) JevilInstance.getCurrentInstance().getObject(hkeystring);
            Runnable runnable = (Runnable)JevilInstance.getCurrentInstance().getObject(rkeystring);
            handler.removeCallbacks(runnable);
        }

        RhinoUtil.registFunction(complete);

        Handler handler = new Handler(Looper.getMainLooper());
        Runnable runnable = new Runnable() {
            @Override
            public void run () {
                try {
                    RhinoUtil.callbackFunction(complete);
                } catch (Exception e) {
                    DevilExceptionHandler.handle(e);
                }
            }
        };
        // Calls complete once after milli_sec; errors go to DevilExceptionHandler.
        handler.postDelayed(runnable, milli_sec);

        JevilInstance.getCurrentInstance().putObject(hkeystring, handler);
        JevilInstance.getCurrentInstance().putObject(rkeystring, runnable);
    }

    /**
     * Cancels the pending timer with this name, if any; the map entries stay, so a later setTimer
     * finds and cancels them again, which does no harm.
     */
    @JSStaticFunction
    public static void removeTimer(String name) {
        final String rkeystring = "rtimer_" + name;
        final String hkeystring = "htimer_" + name;

        if(JevilInstance.getCurrentInstance().getObject(hkeystring) != null) {
            Handler handler = (Handler) JevilInstance.getCurrentInstance().getObject(hkeystring);
            Runnable runnable = (Runnable)JevilInstance.getCurrentInstance().getObject(rkeystring);
            handler.removeCallbacks(runnable);
        }
    }

    /**
     * Scans for beacons as set in meta: complete gets the final result once, and beacon is called
     * for each one found.
     */
    @JSStaticFunction
    public static void beaconScan(NativeObject meta, Function complete, Function beacon) {
        RhinoUtil.registFunction(complete);
        DevilBeacon.getInstance().scan((DevilActivity) JevilInstance.getCurrentInstance().getActivity(), RhinoUtil.toJsonObject(meta),
                new DevilBeacon.DevilBeaconCallback() {
            @Override
            public void onComplete(boolean success, JSONObject result) {
                RhinoUtil.callbackFunction(complete, result);
            }

            @Override
            public void onFound(JSONObject beaconJson) {
                // Uses the overload with a leading true, as other callbacks here that fire many
                // times do.
                RhinoUtil.callbackFunction(true, beacon, beaconJson);
            }
        });
    }

    @JSStaticFunction
    public static void beaconStop() {
        DevilBeacon.getInstance().stopScanning();
    }

    /**
     * Creates a deep link from meta as JSON and passes the result JSON to the function.
     */
    @JSStaticFunction
    public static void createDeepLink(NativeObject meta, Function complete) {
        RhinoUtil.registFunction(complete);
        DevilLink.getInstance().create(JevilInstance.getCurrentInstance().getActivity(), RhinoUtil.toJsonObject(meta),
                new DevilLink.DevilLinkCallback() {
            @Override
            public void onComplete(JSONObject result) {
                RhinoUtil.callbackFunction(complete, result);
            }
        });
    }

    /**
     * Pass-through to DevilLink with the current activity; the reserve URL calls below follow the
     * same form.
     */
    @JSStaticFunction
    public static String getReserveUrl() {
        return DevilLink.getInstance().getReserveUrl(JevilInstance.getCurrentInstance().getActivity());
    }

    /**
     * Pass-through to DevilLink.popReserveUrl with the current activity.
     */
    @JSStaticFunction
    public static String popReserveUrl() {
        return DevilLink.getInstance().popReserveUrl(JevilInstance.getCurrentInstance().getActivity());
    }

    /**
     * Pass-through to DevilLink.consumeStandardReserveUrl with the current activity.
     */
    @JSStaticFunction
    public static boolean consumeStandardReserveUrl() {
        return DevilLink.getInstance().consumeStandardReserveUrl(JevilInstance.getCurrentInstance().getActivity());
    }

    /**
     * Pass-through to DevilLink.standardUrlProcess; no activity is needed.
     */
    @JSStaticFunction
    public static boolean standardUrlProcess(String deepLinkUrl) {
        return DevilLink.getInstance().standardUrlProcess(deepLinkUrl);
    }

    /**
     * Passes meta, as JSON, to DevilLink.localPush.
     */
    @JSStaticFunction
    public static void localPush(NativeObject meta) {
        DevilLink.getInstance().localPush(JevilInstance.getCurrentInstance().getActivity(), RhinoUtil.toJsonObject(meta));
    }

    /**
     * Saves an image of the node's view to the album and passes DevilCamera's data, which may be
     * null, to the function.
     */
    @JSStaticFunction
    public static void toJpg(String nodeName, Function complete) {
        RhinoUtil.registFunction(complete);
        WildCardFrameLayout wc = JevilInstance.getCurrentInstance().findView(nodeName);
        DevilCamera.viewImageToAlbum(JevilInstance.getCurrentInstance().getActivity(), wc, new DevilCamera.DevilCameraCallback() {
            @Override
            public void onComplete(boolean success, String msg, JSONObject data) {
                RhinoUtil.callbackFunction(complete, data);
            }
        });
    }

    /**
     * Asks the user to exempt the app from battery optimisation, using the given message and
     * button labels.
     */
    @JSStaticFunction
    public static void androidEscapeDozeModeIf(String msg, String yesMsg, String noMsg) {
        // isIgnoringBatteryOptimizations exists only from API 23, so older devices skip the whole
        // prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final Activity activity = getCurrentActivitIf();
            // When the app is already exempt, no dialog is shown.
            if(!((PowerManager) activity.getSystemService(Context.POWER_SERVICE)).isIgnoringBatteryOptimizations(activity.getPackageName())) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        boolean isOk = DialogInterface.BUTTON_POSITIVE == which;
                        if (isOk) {
                            try {
                                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                                        Uri.parse("package:" + activity.getPackageName()));
                                // Yes opens the system request screen for this package; its result
                                // isn't handled, and no answers anything.
                                activity.startActivityForResult(intent, 0);
                            } catch (Exception e) {
                                DevilExceptionHandler.handle(e);
                            }
                        }
                    }
                };

                final AlertDialog alertDialog = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert)
                        .setMessage(msg).setPositiveButton(yesMsg, listener).setNegativeButton(noMsg, listener)
                        .setCancelable(true).create();

                alertDialog.show();
            }
        }
    }

    /**
     * Sets the brightness of this window only, as a fraction: 40 gives 0.4f. System brightness is
     * not changed.
     */
    @JSStaticFunction
    public static void setBright(int percent) {
        Activity activity = JevilInstance.getCurrentInstance().getActivity();
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.screenBrightness = percent / 100.0f;
        activity.getWindow().setAttributes(lp);
    }

    /**
     * Returns the window brightness times 100, cut to an int. While no value is set the window
     * holds BRIGHTNESS_OVERRIDE_NONE, which is -1.0f, so this returns -100.
     */
    @JSStaticFunction
    public static int getBright() {
        try {
            float brightness = JevilInstance.getCurrentInstance().getActivity().getWindow().getAttributes().screenBrightness;
            return (int)(brightness * 100f);
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
            return 0;
        }
    }

    /**
     * Brings the home screen to the front instead of finishing activities, so the app keeps
     * running in the background.
     */
    @JSStaticFunction
    public static void exit() {
        JevilInstance.getCurrentInstance().getActivity().startActivity(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Opens DevilPlayerActivity with meta as a JSON "param" extra.
     */
    @JSStaticFunction
    public static void video(NativeObject meta) {
        Intent i = new Intent(JevilInstance.getCurrentInstance().getActivity(), DevilPlayerActivity.class);
        i.putExtra("param", RhinoUtil.toJsonObject(meta).toString());
        JevilInstance.getCurrentInstance().getActivity().startActivity(i);
    }

    /**
     * Opens DevilPhotoActivity with meta as a JSON "param" extra.
     */
    @JSStaticFunction
    public static void photo(NativeObject meta) {
        Intent i = new Intent(JevilInstance.getCurrentInstance().getActivity(), DevilPhotoActivity.class);
        i.putExtra("param", RhinoUtil.toJsonObject(meta).toString());
        JevilInstance.getCurrentInstance().getActivity().startActivity(i);
    }

    /**
     * Starts the node's WildCardTimer counting from the given number of seconds.
     */
    @JSStaticFunction
    public static void timer(String nodeName, int remainSeconds) {
        WildCardFrameLayout wc = JevilInstance.getCurrentInstance().findView(nodeName);
        WildCardTimer timer = (WildCardTimer) wc.getTag(R.id.wcTimer);
        timer.startTimeFrom(remainSeconds);
    }

    /**
     * Parses actionName into an Action for the current meta and runs it as if a node had been
     * clicked; the parsed action must be a CustomInstanceAction or the cast throws.
     */
    @JSStaticFunction
    public static void custom(String actionName) {
        DevilActivity act = (DevilActivity) JevilInstance.getCurrentInstance().getActivity();
        Action action = Action.parse(act.getApplicationContext(), JevilInstance.getCurrentInstance().getMeta(), actionName);
        ((CustomInstanceAction)action).act(new Trigger(act.getApplicationContext(), JevilInstance.getCurrentInstance().getMeta(),"nodeClicked", null, null));
    }

    /**
     * Passes the application context to DevilAppClear.clearApp.
     */
    @JSStaticFunction
    public static void clearApp() {
        DevilAppClear app = DevilAppClear.getInstance();
        app.clearApp(JevilInstance.getCurrentInstance().getActivity().getApplicationContext());
    }

    /**
     * Asks the shared DevilBle for devices, with meta as JSON options, and passes the result JSON
     * on.
     */
    @JSStaticFunction
    public static void bleList(NativeObject meta, Function complete) {
        RhinoUtil.registFunction(complete);
        DevilBle ble = DevilBle.getInstance();
        ble.getList(RhinoUtil.toJsonObject(meta), new DevilBle.DevilBleCallback() {
            @Override
            public void onComplete(JSONObject result) {
                RhinoUtil.callbackFunction(complete, result);
            }
        });
    }

    /**
     * Connects to a device by its id through the shared DevilBle.
     */
    @JSStaticFunction
    public static void bleConnect(String deviceId, NativeObject option) {
        DevilBle.getInstance().connect(deviceId);
    }

    /**
     * Disconnects the device with this id.
     */
    @JSStaticFunction
    public static void bleDisconnect(String deviceId) {
        DevilBle.getInstance().disconnect(deviceId);
    }

    /**
     * Releases the shared DevilBle.
     */
    @JSStaticFunction
    public static void bleRelease() {
        DevilBle.getInstance().release();
    }

    /**
     * Binds the function to one DevilBle event key; each event's JSON is passed on.
     */
    @JSStaticFunction
    public static void bleCallback(String key, Function complete) {
        RhinoUtil.registFunction(complete);
        DevilBle ble = DevilBle.getInstance();
        ble.callback(key, new DevilBle.DevilBleCallback() {
            @Override
            public void onComplete(JSONObject result) {
                RhinoUtil.callbackFunction(complete, result);
            }
        });
    }

    /**
     * Sends a write described by meta and passes DevilBle's result JSON to the function; the read
     * and descriptor calls below follow the same form.
     */
    @JSStaticFunction
    public static void bleWrite(NativeObject meta, Function complete) {
        RhinoUtil.registFunction(complete);
        DevilBle ble = DevilBle.getInstance();
        ble.send(RhinoUtil.toJsonObject(meta), new DevilBle.DevilBleCallback() {
            @Override
            public void onComplete(JSONObject result) {
                RhinoUtil.callbackFunction(complete, result);
            }
        });
    }

    /**
     * Reads as described by meta and passes DevilBle's result JSON to the function.
     */
    @JSStaticFunction
    public static void bleRead(NativeObject meta, Function complete) {
        RhinoUtil.registFunction(complete);
        DevilBle ble = DevilBle.getInstance();
        ble.read(RhinoUtil.toJsonObject(meta), new DevilBle.DevilBleCallback() {
            @Override
            public void onComplete(JSONObject result) {
                RhinoUtil.callbackFunction(complete, result);
            }
        });
    }

    /**
     * Writes a descriptor as described by meta and passes DevilBle's result JSON on.
     */
    @JSStaticFunction
    public static void bleWriteDescriptor(NativeObject meta, Function complete) {
        RhinoUtil.registFunction(complete);
        DevilBle ble = DevilBle.getInstance();
        ble.writeDescriptor(RhinoUtil.toJsonObject(meta), new DevilBle.DevilBleCallback() {
            @Override
            public void onComplete(JSONObject result) {
                RhinoUtil.callbackFunction(complete, result);
            }
        });
    }

    /**
     * Reads a descriptor as described by meta and passes DevilBle's result JSON on.
     */
    @JSStaticFunction
    public static void bleReadDescriptor(NativeObject meta, Function complete) {
        RhinoUtil.registFunction(complete);
        DevilBle ble = DevilBle.getInstance();
        ble.readDescriptor(RhinoUtil.toJsonObject(meta), new DevilBle.DevilBleCallback() {
            @Override
            public void onComplete(JSONObject result) {
                RhinoUtil.callbackFunction(complete, result);
            }
        });
    }

    /**
     * Asks for storage read permission and then opens a file picker; the chosen file comes back as
     * {"r": true, "file": absolute path}.
     */
    @JSStaticFunction
    public static void fileChooser(NativeObject meta, Function complete) {
        DevilActivity activity = (DevilActivity) JevilInstance.getCurrentInstance().getActivity();

        String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
        DevilPermission.getInstance().request(activity, permissions, new DevilPermission.PermissionCallback() {
            @Override
            public void onComplete(boolean success) {
                // On API 33 (TIRAMISU) and later the picker opens even when the request fails.
                if(success || Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    RhinoUtil.registFunction(complete);
                    Intent chooseFile = new Intent(Intent.ACTION_GET_CONTENT);
                    JSONObject param = RhinoUtil.toJsonObject(meta);
                    String mime = param.optString("mime", "*/*");
                    chooseFile.setType(mime);
                    chooseFile.addCategory(Intent.CATEGORY_OPENABLE);
                    Intent intent = Intent.createChooser(chooseFile, "Select a File to Upload");
                    // Request code 4423 is what links the picker's result to the hook set just
                    // below.
                    activity.startActivityForResult(intent, 4423);

                    activity.setOnActivityResult(new DevilSdk.OnActivityResult() {
                        @Override
                        public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                            // Only an OK result for 4423 is handled; a cancelled pick returns
                            // false and the script isn't called.
                            if (requestCode == 4423 && resultCode == Activity.RESULT_OK) {
                                try {
                                    Uri fileUri = data.getData();
                                    // The content URI is turned into an absolute file path; any
                                    // failure instead reports r false with the exception text.
                                    String path = DevilUtil.contentUriToAbsolutePath(activity.getApplicationContext(), fileUri);
                                    RhinoUtil.callbackFunction(complete, new JSONObject().put("r", true).put("file", path));
                                } catch (Exception e2) {
                                    try {
                                        RhinoUtil.callbackFunction(complete, new JSONObject().put("r", false).put("msg", e2.toString()));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                return true;
                            }
                            return false;
                        }
                    });
                }
            }
        });
    }

    /**
     * Passes the file path to DevilPdf.getInfo and forwards the result JSON.
     */
    @JSStaticFunction
    public static void pdfInfo(String path, Function complete) {
        RhinoUtil.registFunction(complete);
        DevilPdf.getInfo(path, new DevilPdf.DevilPdfCallback() {
            @Override
            public void onComplete(JSONObject result) {
                RhinoUtil.callbackFunction(complete, result);
            }
        });
    }

    /**
     * meta goes to DevilPdf as a script object, without conversion to JSON.
     */
    @JSStaticFunction
    public static void pdfToImage(String path, NativeObject meta, Function complete) {
        RhinoUtil.registFunction(complete);
        DevilPdf.pdfToImage(JevilInstance.getCurrentInstance().getActivity().getApplicationContext(), path, meta, new DevilPdf.DevilPdfCallback() {
            @Override
            public void onComplete(JSONObject result) {
                RhinoUtil.callbackFunction(complete, result);
            }
        });
    }

    /**
     * The image map functions all take child 0 of the node as a DevilImageMap; this one binds the
     * function to one event key.
     */
    @JSStaticFunction
    public static void imageMapCallback(String nodeName, String key, Function complete) {
        ViewGroup wc = JevilInstance.getCurrentInstance().findView(nodeName);
        DevilImageMap imageMap = (DevilImageMap) wc.getChildAt(0);
        RhinoUtil.registFunction(complete);
        imageMap.setCallback(key, new DevilImageMap.DevilImageMapCallback() {
            @Override
            public void onComplete(JSONObject result) {
                RhinoUtil.callbackFunction(complete, result);
            }
        });
    }

    /**
     * Passes the location string to the map's relocation.
     */
    @JSStaticFunction
    public static void imageMapLocation(String nodeName, String location, Function complete) {
        ViewGroup wc = JevilInstance.getCurrentInstance().findView(nodeName);
        DevilImageMap imageMap = (DevilImageMap) wc.getChildAt(0);
        imageMap.relocation(location);
    }

    /**
     * Focuses the map item with the given id.
     */
    @JSStaticFunction
    public static void imageMapFocus(String nodeName, String focusId) {
        ViewGroup wc = JevilInstance.getCurrentInstance().findView(nodeName);
        DevilImageMap imageMap = (DevilImageMap) wc.getChildAt(0);
        imageMap.focus(focusId);
    }

    /**
     * Switches the map's mode, with meta as JSON options.
     */
    @JSStaticFunction
    public static void imageMapMode(String nodeName, String mode, NativeObject meta) {
        ViewGroup wc = JevilInstance.getCurrentInstance().findView(nodeName);
        DevilImageMap imageMap = (DevilImageMap) wc.getChildAt(0);
        imageMap.setMode(mode, RhinoUtil.toJsonObject(meta));
    }

    /**
     * Applies config, as JSON, to the node's DevilImageMap.
     */
    @JSStaticFunction
    public static void imageMapConfig(String nodeName, NativeObject config) {
        ViewGroup wc = JevilInstance.getCurrentInstance().findView(nodeName);
        DevilImageMap imageMap = (DevilImageMap) wc.getChildAt(0);
        imageMap.config(RhinoUtil.toJsonObject(config));
    }

    /**
     * Returns WildCardConstructor.IS_TABLET as it is.
     */
    @JSStaticFunction
    public static boolean isTablet() {
        return WildCardConstructor.IS_TABLET;
    }

    /**
     * The current activity must be a DevilActivity.
     */
    @JSStaticFunction
    public static boolean isScreenOrientationLandscape() {
        DevilActivity activity = (DevilActivity) JevilInstance.getCurrentInstance().getActivity();
        return activity.isLandscape();
    }

    /**
     * Asks the current DevilActivity to change its screen orientation.
     */
    @JSStaticFunction
    public static void changeScreenOrientation() {
        DevilActivity activity = (DevilActivity) JevilInstance.getCurrentInstance().getActivity();
        activity.changeScreenOrientation();
    }

    /**
     * Encodes the text as UTF-8 before the hex conversion, so characters outside ASCII take more
     * than one byte each, e.g. "é" is two bytes.
     */
    @JSStaticFunction
    public static String getByte(String text) {
        return DevilUtil.byteArrayToHex(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Replaces "host" in the project object, so every later request whose URL starts with "/" goes
     * to the new host.
     */
    @JSStaticFunction
    public static void configHost(String host) {
        try {
            WildCardConstructor.getInstance().getProject().put("host", host);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the project "host", or null when it isn't set.
     */
    @JSStaticFunction
    public static String getConfigHost() {
        return WildCardConstructor.getInstance().getProject().optString("host", null);
    }

    /**
     * Writes a CUSTOM entry to DebugView with the data as JSON.
     */
    @JSStaticFunction
    public static void log(String title, NativeObject data) {
        DebugView.log(DebugView.TYPE.CUSTOM, title, RhinoUtil.toJsonObject(data));
    }

    /**
     * Pass-through to DevilUtil.sha256; the three functions below pass through in the same way.
     */
    @JSStaticFunction
    public static String sha256(String message) {
        return DevilUtil.sha256(message);
    }

    /**
     * Pass-through to DevilUtil.sha256ToHex.
     */
    @JSStaticFunction
    public static String sha256ToHex(String message) {
        return DevilUtil.sha256ToHex(message);
    }

    /**
     * Pass-through to DevilUtil.sha256ToHash.
     */
    @JSStaticFunction
    public static String sha256ToHash(String message) {
        return DevilUtil.sha256ToHash(message);
    }

    /**
     * Pass-through to DevilUtil.sha512ToHash.
     */
    @JSStaticFunction
    public static String sha512ToHash(String message) {
        return DevilUtil.sha512ToHash(message);
    }

    /**
     * Sends a "custom" event named by meta.event, keyed by the default project id; nothing happens
     * when no listener is set in DevilSdk.
     */
    @JSStaticFunction
    public static void gaEvent(NativeObject meta) {
        if(DevilSdk.devilSdkGAListener != null) {
            String key = WildCardConstructor.getDefaultProjectId();
            DevilSdk.devilSdkGAListener.onEvent(key, "custom", meta.get("event").toString(), null);
        }
    }

    /**
     * Animates the node's frame layout as described by meta, converted to JSON.
     */
    @JSStaticFunction
    public static void animation(String nodeName, NativeObject meta) {
        final WildCardFrameLayout wc = JevilInstance.getCurrentInstance().findView(nodeName);
        DevilAnimation.animate(wc, RhinoUtil.toJsonObject(meta));
    }

    /**
     * Passes the raw script object to DevilContact.add.
     */
    @JSStaticFunction
    public static void contactAdd(NativeObject meta) {
        DevilContact.getInstance().add(meta);
    }

    /**
     * Passes the raw script object and the function to DevilContact.select, which is then in
     * charge of calling back.
     */
    @JSStaticFunction
    public static void contactSelect(NativeObject meta, Function completeCb) {
        DevilContact.getInstance().select(meta, completeCb);
    }

    /**
     * Starts the SDK again for another host and project, with DevilActivity as the screen class;
     * the completion callback does nothing.
     */
    @JSStaticFunction
    public static void previewProject(String host, String projectId, String virtualPassword) {
        final DevilSdk.DevilSdkStartComplete cb = new DevilSdk.DevilSdkStartComplete() {
            @Override
            public void onComplete(boolean ok) {
            }
        };

        DevilSdk.start(JevilInstance.getCurrentInstance().getActivity(), host, projectId, DevilActivity.class, virtualPassword, cb);
    }

    /** 지도에 마커를 추가하는 function 입니다.<br>
     *
     * @param mapName 지도 이름
     * @param meta 마커 정보
     * @param callback 콜백
     */
    @JSStaticFunction
    public static void mapAddMarker(String mapName, NativeObject meta, Function callback) {
        // The node must be a DevilGoogleMapMarketComponent, and the marker object is passed
        // unconverted.
        DevilGoogleMapMarketComponent menu = (DevilGoogleMapMarketComponent) JevilInstance.getCurrentInstance().findViewMarketComponent(mapName);
        menu.addMarker(meta);
    }

    /**
     * Adds the markers one at a time; every element must be a script object, because each one is
     * cast to NativeObject.
     */
    @JSStaticFunction
    public static void mapAddMarkers(String mapName, NativeArray meta, Function callback) {
        DevilGoogleMapMarketComponent menu = (DevilGoogleMapMarketComponent) JevilInstance.getCurrentInstance().findViewMarketComponent(mapName);

        for (int i = 0; i < meta.getLength(); i++) {
            NativeObject markerInfo = (NativeObject) meta.get(i);
            menu.addMarker(markerInfo);
        }
    }

    /** 기존 마커를 갱신하는 function 입니다.<br>
     * @param mapName 지도 이름
     * @param meta 마커 정보
     * @param callback 콜백
     */
    @JSStaticFunction
    public static void mapUpdateMarker(String mapName, NativeObject meta, Function callback) {
        // The marker object is passed unconverted to updateMarker.
        DevilGoogleMapMarketComponent menu = (DevilGoogleMapMarketComponent) JevilInstance.getCurrentInstance().findViewMarketComponent(mapName);
        menu.updateMarker(meta);
    }


    /**
     * Updates the markers one at a time; every element must be a script object.
     */
    @JSStaticFunction
    public static void mapUpdateMarkers(String mapName, NativeArray meta, Function callback) {
        DevilGoogleMapMarketComponent menu = (DevilGoogleMapMarketComponent) JevilInstance.getCurrentInstance().findViewMarketComponent(mapName);
        for (int i = 0; i < meta.getLength(); i++) {
            NativeObject markerInfo = (NativeObject) meta.get(i);
            menu.updateMarker(markerInfo);
        }

    }

    /** 기존 마커를 제거하는 function 입니다.<br>
     *
     * @param mapName 지도 이름
     * @param meta 마커 정보
     */
    @JSStaticFunction
    public static void mapRemoveMarker(String mapName, String meta) {
        // The marker is identified by a string, not by an object.
        DevilGoogleMapMarketComponent menu = (DevilGoogleMapMarketComponent) JevilInstance.getCurrentInstance().findViewMarketComponent(mapName);
        menu.removeMarker(meta);
    }

    /**
     * Passes the circle object unconverted to addCircle.
     */
    @JSStaticFunction
    public static void mapAddCircle(String mapName, NativeObject meta, Function callback) {
        DevilGoogleMapMarketComponent menu = (DevilGoogleMapMarketComponent) JevilInstance.getCurrentInstance().findViewMarketComponent(mapName);
        menu.addCircle(meta);
    }

    /**
     * Removes the circle named by the string.
     */
    @JSStaticFunction
    public static void mapRemoveCircle(String mapName, String meta) {
        DevilGoogleMapMarketComponent menu = (DevilGoogleMapMarketComponent) JevilInstance.getCurrentInstance().findViewMarketComponent(mapName);
        menu.removeCircle(meta);
    }

    /**
     * Passes the camera settings unconverted to the map component.
     */
    @JSStaticFunction
    public static void mapCamera(String mapName, NativeObject meta, Function callback) {
        DevilGoogleMapMarketComponent menu = (DevilGoogleMapMarketComponent) JevilInstance.getCurrentInstance().findViewMarketComponent(mapName);
        menu.camera(meta);
    }

    /**
     * Binds the function to one named map event; each event's JSON is passed on.
     */
    @JSStaticFunction
    public static void mapCallback(String nodeName, String callbackName, Function complete) {
        DevilGoogleMapMarketComponent wc = (DevilGoogleMapMarketComponent) JevilInstance.getCurrentInstance().findViewMarketComponent(nodeName);
        RhinoUtil.registFunction(complete);
        wc.setMapViewListener(callbackName, new DevilGoogleMapMarketComponent.MapViewListener() {
            @Override
            public void onEvent(JSONObject result) {
                RhinoUtil.callbackFunction(complete, result);
            }
        });
    }

    /**
     * Returns whatever DevilReview.review reports for the current activity.
     */
    @JSStaticFunction
    public static boolean review() {
        return DevilReview.getInstance().review(JevilInstance.getCurrentInstance().getActivity());
    }

    /**
     * Changes the language that Lang.trans, used by toast, alert and confirm, translates into.
     */
    @JSStaticFunction
    public static void setLanguage(String language) {
        Lang.setCurrentLang(language);
    }

    /**
     * Returns the language currently set in Lang.
     */
    @JSStaticFunction
    public static String getLanguage() {
        return Lang.getCurrentLang();
    }

    /**
     * Gives script the same translation that toast and alert apply.
     */
    @JSStaticFunction
    public static String languageTrans(String text) {
        return Lang.trans(text);
    }

    /**
     * Saves the paint component's image and passes the result JSON to the function.
     */
    @JSStaticFunction
    public static void paintSave(String nodeName, Function callback) {
        DevilPaintMarketComponent paintComp = (DevilPaintMarketComponent) JevilInstance.getCurrentInstance().findViewMarketComponent(nodeName);
        RhinoUtil.registFunction(callback);
        paintComp.saveImage(new DevilPaintMarketComponent.DevilPaintMarketComponentListener() {
            @Override
            public void onSave(JSONObject result) {
                RhinoUtil.callbackFunction(callback, result);
            }
        });
    }

    /**
     * Returns whether the paint component's drawing is empty.
     */
    @JSStaticFunction
    public static boolean paintIsEmpty(String nodeName) {
        DevilPaintMarketComponent paintComp = (DevilPaintMarketComponent) JevilInstance.getCurrentInstance().findViewMarketComponent(nodeName);
        return paintComp.isEmpty();
    }

    /**
     * Clears the paint component's drawing.
     */
    @JSStaticFunction
    public static void paintClear(String nodeName) {
        DevilPaintMarketComponent paintComp = (DevilPaintMarketComponent) JevilInstance.getCurrentInstance().findViewMarketComponent(nodeName);
        paintComp.clear();
    }

    /**
     * Starts the shared gyroscope with meta unconverted; each reading goes to the callback through
     * the leading-true overload.
     */
    @JSStaticFunction
    public static void gyroscopeStart(NativeObject meta, Function callback) {
        DevilGyroscope.getInstance().startGyroscope(JevilInstance.getCurrentInstance().getActivity(), meta, new DevilGyroscope.DevilGyroscopeCallback() {
            @Override
            public void onCallback(JSONObject gyroscope) {
                RhinoUtil.callbackFunction(true, callback, gyroscope);
            }
        });
    }

    /**
     * Stops the shared gyroscope.
     */
    @JSStaticFunction
    public static void gyroscopeStop() {
        DevilGyroscope.getInstance().stopGyroscope();
    }

    /**
     * Returns the collected readings as a script array, or null when there are none.
     */
    @JSStaticFunction
    public static NativeArray gyroscopeData(NativeObject meta) {
        JSONArray data = DevilGyroscope.getInstance().getData(meta);
        return data == null ? null : RhinoUtil.toNativeArray(data);
    }

    /**
     * Asks the gyroscope for its zipped data and passes the resulting JSON to the function.
     */
    @JSStaticFunction
    public static void gyroscopeZipData(NativeObject meta, Function callback) {
        RhinoUtil.registFunction(callback);
        DevilGyroscope.getInstance().getZipData(meta, new DevilGyroscope.DevilGyroscopeCallback() {

            @Override
            public void onCallback(JSONObject zip) {
                RhinoUtil.callbackFunction(callback, zip);
            }
        });
    }
}
