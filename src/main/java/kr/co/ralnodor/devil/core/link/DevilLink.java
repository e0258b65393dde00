/*
 * Creates shareable app links, stores an incoming link until the app is ready for it, and turns
 * push payloads into system notifications or in-app messages. create fills in the host and project
 * id, checks the required fields, then passes the data to a handler supplied by the host
 * application. parseIntent and setReserveUrl save a "url" extra in shared preferences under one
 * key. consumeStandardReserveUrl later removes it and sends it to standardUrlProcess, which maps
 * the path to a screen navigation call. remotePush either posts a notification whose tap intent
 * carries the url back, or shows a toast, alert, confirm or block dialog on the main thread; an
 * accepted dialog runs a script in the current JavaScript context.
 */
package kr.co.ralnodor.devil.core.link;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Iterator;
import java.util.Map;

import kr.co.ralnodor.devil.MappingSyntaxInterpreter;
import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.camera.DevilQrCameraActivity;
import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.devil.core.DevilSdk;
import kr.co.ralnodor.devil.core.DevilUtil;
import kr.co.ralnodor.devil.core.ani.DevilAlphaAnimation;
import kr.co.ralnodor.devil.core.ani.YMoveAnimation;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.core.javascript.Jevil;
import kr.co.ralnodor.devil.core.javascript.JevilCtx;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;
import kr.co.ralnodor.devil.core.javascript.JevilUtil;
import kr.co.ralnodor.devil.core.javascript.RhinoUtil;
import kr.co.ralnodor.devil.core.view.DevilAlertDialog;
import kr.co.ralnodor.devil.core.view.DevilBlockDialog;
import kr.co.ralnodor.lang.Lang;

import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;

public class DevilLink {
    /**
     * Preference key for the pending link URL; the set, get and pop methods all use it inside the
     * preference file named "pref", so at most one URL is pending at a time.
     */
    private final String DEVIL_LINK = "DEVIL_LINK";

    /**
     * Implemented by the host application to build the actual dynamic link; create calls it only
     * after every required field is present.
     */
    public interface DevilLinkApplicationHandler{
        void createFirebaseDynamicLink(JSONObject data, DevilLinkCallback callback);
    }
    /**
     * Receives the result; failures built in this class carry "r" false and a "msg" text.
     */
    public interface DevilLinkCallback{
        void onComplete(JSONObject data);
    }

    /**
     * Stays null until setDevilLinkApplicationHandler is called; while it is null, create reports
     * an error through the callback instead of building a link.
     */
    DevilLinkApplicationHandler devilLinkApplicationHandler;

    private static DevilLink instance;
    /**
     * Creates the shared instance on the first call and returns the same one afterwards; the
     * public constructor still allows separate instances, but these have no handler set.
     */
    public static DevilLink getInstance() {
        if (instance == null) {
            instance = new DevilLink();
        }
        return instance;
    }
    public DevilLink () {

    }

    /**
     * Normalizes data in place before validating it, so the handler and the caller both see the
     * rewritten "url". Any exception is passed to DevilExceptionHandler, and on that path the
     * callback is not called.
     */
    public void create(Context context, JSONObject data, DevilLinkCallback callback) {
        try {
            String url = data.optString("url");
            if (url.startsWith("/")) {
                url = WildCardConstructor.getInstance().getProject().optString("web_host")+url;
                data.put("url", url);
            }
            Uri urlUri = Uri.parse(url);
            if (urlUri.getQueryParameter("project_id")==null) {
                if (urlUri.getQueryParameterNames().size()==0) {
                    url += "?project_id="+WildCardConstructor.getInstance().getDefaultProjectId();
                } else {
                    url += "&project_id="+WildCardConstructor.getInstance().getDefaultProjectId();
                }
                data.put("url", url);
            }
            // With a null fallback, an absent key yields null, which the checks below treat as
            // missing; an empty string is accepted as present.
            String prefix = data.optString("prefix", null);
            String title = data.optString("title", null);
            String desc = data.optString("desc", null);
            String package_android = data.optString("package_android", null);
            String package_ios = data.optString("package_ios", null);

            // The checks run in this fixed order and only the first missing field is reported, so
            // a payload lacking both title and desc gets "title is missing".
            if (url==null) {
                callback.onComplete(new JSONObject()
                        .put("r", false)
                        .put("msg", "url is missing"));
            } else if (prefix==null) {
                callback.onComplete(new JSONObject()
                        .put("r", false)
                        .put("msg", "dynamicLinksDomainURIPrefix is missing"));
            } else if (title==null) {
                callback.onComplete(new JSONObject()
                        .put("r", false)
                        .put("msg", "title is missing"));
            } else if (desc==null) {
                callback.onComplete(new JSONObject()
                        .put("r", false)
                        .put("msg", "desc is missing"));
            } else if (package_ios==null) {
                callback.onComplete(new JSONObject()
                        .put("r", false)
                        .put("msg", "package_ios is missing"));
            } else if (package_android==null) {
                callback.onComplete(new JSONObject()
                        .put("r", false)
                        .put("msg", "package_android is missing"));
            } else if (devilLinkApplicationHandler!=null) {
                // For one specific host package name, the package identifiers, the prefix and the
                // app store id are overwritten here, replacing whatever the caller passed.
                if (context.getPackageName().equals("kr.co.ralnodor.cloudjsonviewer")) {

                    data.put("package_android", "kr.co.ralnodor.cloudjsonviewer");
                    data.put("package_ios", "kr.co.ralnodor.CloudJsonViewer");
                    data.put("prefix", "https://app-link.example");
                    data.put("appstore_id", "YOUR_APPSTORE_ID");
                }

                // On this path the handler alone is responsible for calling the callback.
                devilLinkApplicationHandler.createFirebaseDynamicLink(data, callback);
            } else {
                callback.onComplete(new JSONObject()
                        .put("r", false)
                        .put("msg", "DevilLink.devilLinkApplicationHandler is not set"));
            }

        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * commit writes synchronously, so an immediate getReserveUrl or popReserveUrl sees the value;
     * any earlier pending URL is replaced.
     */
    public void setReserveUrl(Context context, String url) {
        SharedPreferences pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        pref.edit().putString(DEVIL_LINK, url).commit();
    }
    /**
     * Reads without removing; returns null when nothing is pending.
     */
    public String getReserveUrl(Context context) {
        SharedPreferences pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        return pref.getString(DEVIL_LINK, null);
    }
    /**
     * Reads and then removes, so each stored URL is handed out at most once; returns null when
     * none is pending.
     */
    public String popReserveUrl(Context context) {
        SharedPreferences pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        String url = pref.getString(DEVIL_LINK, null);
        pref.edit().remove(DEVIL_LINK).commit();
        return url;
    }
    public boolean standardUrlProcess(String url) {
        if (url!=null) {
            try {
                Uri uri = Uri.parse(url);
                String[] tokens = uri.getPath().split("/");
                String cmd = tokens[1];
                if (cmd.equals("screen")) {
                    Jevil.go(tokens[2], RhinoUtil.toNativeObject(DevilUtil.queryToJsonObject(uri)));
                } else if (cmd.equals("replaceScreen")) {
                    Jevil.replaceScreen(tokens[2], RhinoUtil.toNativeObject(DevilUtil.queryToJsonObject(uri)));
                } else if (cmd.equals("rootScreen")) {
                    Jevil.rootScreen(tokens[2], RhinoUtil.toNativeObject(DevilUtil.queryToJsonObject(uri)));
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }
    /**
     * The URL is removed before processing, so a link that fails to route is not retried on the
     * next call.
     */
    public boolean consumeStandardReserveUrl(Context context) {
        try {
            String url = popReserveUrl(context);
            return standardUrlProcess(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Must be set before create can produce links.
     */
    public void setDevilLinkApplicationHandler(DevilLinkApplicationHandler devilLinkApplicationHandler) {
        this.devilLinkApplicationHandler = devilLinkApplicationHandler;
    }

    //push 수신받아 local push 형태로 구성
    public void localPush(Context context, JSONObject message) {
        // optString and optInt turn absent keys into "" and 0. msgId serves as both the
        // PendingIntent request code and the notification id, so a later push with the same msgId
        // replaces the earlier notification and its extras.
        try {
            String title = message.optString("title");
            int msgId = message.optInt("msgId");
            String url = message.optString("url");
            String msg = message.optString("msg");
            String imageUrl = message.optString("imageUrl");

            String channelId = "normal";

            // A tap opens the first activity in a cleared task and carries the url and the default
            // project id; parseIntent later stores that url extra.
            Intent intent = new Intent(context, DevilSdk.getFirstActivity());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("url", url);
            intent.putExtra("project_id", WildCardConstructor.defaultProjectId);

            // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with the same
            // request code instead of keeping stale ones.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, msgId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Notification channels exist only from Android 8.0; creating a channel with an id
            // that already exists does not change its importance.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                NotificationChannel channel = new NotificationChannel(channelId, "Push Message", NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription("Push Message");
                // Register the channel with the system; you can't change the importance
                // or other notification behaviors after this
                NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                notificationManager.createNotificationChannel(channel);


            }

            // The icon and color come from the manifest meta-data keys used by Firebase Messaging.
            // The color entry holds a string resource id whose text must be a format
            // Color.parseColor accepts, such as "#FF3366". Otherwise parseColor throws, the
            // exception is handled below, and no notification is posted.
            int smallIconId = DevilUtil.getMetaInt(context, "com.google.firebase.messaging.default_notification_icon");
            String colorStr = context.getString(DevilUtil.getMetaInt(context, "com.google.firebase.messaging.default_notification_color"));
            int color = Color.parseColor(colorStr);

            if (imageUrl == null) {
                // BigTextStyle lets long messages expand, and auto-cancel removes the notification
                // when it is tapped.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                        .setContentTitle(title)
                        .setColorized(true)
                        .setColor(color)
                        .setSmallIcon(smallIconId)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(msg))
                        .setAutoCancel(true).setContentIntent(pendingIntent).setPriority(NotificationCompat.PRIORITY_HIGH);

                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                // Posting under msgId replaces any visible notification with the same id.
                notificationManager.notify(msgId, builder.build());
            } else {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                        .setContentTitle(title)
                        .setColorized(true)
                        .setColor(color)
                        .setSmallIcon(smallIconId)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(msg))
                        .setAutoCancel(true).setContentIntent(pendingIntent).setPriority(NotificationCompat.PRIORITY_HIGH);

                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                notificationManager.notify(msgId, builder.build());
            }
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }
    /**
     * Moves the "url" extra into the pending slot and strips it from the intent, so handling the
     * same intent again does not store the link twice; returns true only when a url was found.
     */
    public boolean parseIntent(Context context, Intent intent) {
        if (intent!=null && intent.getStringExtra("url")!=null) {
            setReserveUrl(context, intent.getStringExtra("url"));
            intent.removeExtra("url");
            return true;
        } else {
            return false;
        }
    }
    /**
     * Every condition present must pass, and absent ones count as passed, so an empty object
     * yields true. screen_name must equal the screen name of the current DevilActivity; it fails
     * when there is no current activity or when that activity is another type. data_condition is
     * evaluated by MappingSyntaxInterpreter.ifexpression against the current instance's data. For
     * example, {"screen_name":"chat"} is true only while the chat screen is current.
     */
    public boolean checkCond(JSONObject cond) {
        boolean screenChk = true;
        if (cond.has("screen_name")) {
            screenChk = false;
            if (JevilInstance.getCurrentInstance()!=null && JevilInstance.getCurrentInstance().getActivity()!=null) {
                Activity activity = JevilInstance.getCurrentInstance().getActivity();
                if (activity instanceof DevilActivity && ((DevilActivity)activity).getScreenName().equals(cond.optString("screen_name"))) {
                    screenChk = true;
                }
            }
        }
        boolean ifChk = true;
        if (cond.has("data_condition")) {
            ifChk = false;
            if (JevilInstance.getCurrentInstance().getData()!=null && MappingSyntaxInterpreter.ifexpression(cond.optString("data_condition"), JevilInstance.getCurrentInstance().getData())) {
                ifChk = true;
            }
        }

        return screenChk && ifChk;
    }
    /**
     * Control flows in four steps: merge the "extra" JSON into remoteData, read the options with
     * their defaults, decide visibility from the show mode and foreground state, then post a
     * system notification or schedule in-app UI. Exceptions anywhere go to DevilExceptionHandler
     * and nothing is shown.
     */
    public void remotePush(Context context, int msgId, String title, String msg, Uri imageUri, Uri sound, Integer importance, String channel, Map<String, String> remoteData) {
        try {
            // Keys in extra overwrite top-level entries with the same name, e.g. extra
            // {"show":"hide"} replaces "show". remoteData must therefore accept put.
            if (remoteData.get("extra")!=null) {
                String extraStr = remoteData.get("extra");
                JSONObject extra = new JSONObject(extraStr);
                Iterator<String> iter = extra.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    remoteData.put(key, extra.optString(key));
                }
            }
            // Only the exact string "true" selects in-app display; any other value or absence
            // means a system notification.
            boolean inApp = "true".equals(remoteData.get("inapp"));
            String show = "force";
            if (remoteData.get("show")!=null) {
                show = remoteData.get("show");
            }
            String action = "first";
            if (remoteData.get("action")!=null) {
                action = remoteData.get("action");
            }
            String projectId = remoteData.get("project_id");
            JSONObject cond = new JSONObject();
            if (remoteData.get("cond")!=null) {
                cond = new JSONObject(remoteData.get("cond"));
            }
            String localMsgId = remoteData.get("messageId");

            // Without a messageId, a random id from 0 to 9999 is used. A non-numeric messageId
            // makes parseInt throw, so nothing is shown.
            int msgIdFinal = (int) (Math.random() * 10000);
            if (localMsgId!=null) {
                msgIdFinal = Integer.parseInt(localMsgId);
            }
            String url = remoteData.get("url");
            // getMyMemoryState fills in this process's importance; foreground or visible counts as
            // the app being on screen.
            ActivityManager.RunningAppProcessInfo appProcessInfo = new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(appProcessInfo);
            boolean isForground = false;
            if (appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    || appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                isForground = true;
            }  else {
                isForground = false;
            }
            // The show modes work as follows. "force" always shows. "hide" shows only in the
            // background. "cond_show" in the foreground shows only when checkCond passes.
            // "cond_hide" in the foreground shows only when checkCond fails. Both conditional
            // modes always show in the background, and any other value shows. For example,
            // cond_hide with {"screen_name":"chat"} while the chat screen is in front suppresses
            // the message.
            boolean showFinal = true;
            if (show.equals("force")) {
                showFinal = true;
            } else if (show.equals("hide")) {
                showFinal = !isForground;
            } else if (show.equals("cond_show")) {
                //조건에 따라 보여줘도 되는 상황
                //-foreground 일때만 조건 체크, background일땐 항상 보여주기
                //-조건 체크, true일때만 보여주기
                if (isForground && !checkCond(cond)) {
                    showFinal = false;
                }
            } else if (show.equals("cond_hide")) {
                //조건에 따라 보여주지 말아야 하는 상황
                //-foreground 일때만 조건 체크, background일땐 항상 보여주기
                //-조건 체크, true일때 안보여주기
                if (isForground) {
                    if (checkCond(cond)) {
                        //조건체크가 true이면(안보이게 해야하는 경우)
                        showFinal = false;
                    } else {
                        //조건 체크가 false(보여줘도 되는경우)
                        showFinal = true;
                    }
                }
            }
            // System notification path, used only when the message is visible and not in-app.
            if (showFinal && !inApp) {
                Intent intent;
                if ("first".equals(action)) {
                    intent = new Intent(context, DevilSdk.getFirstActivity());
                } else {
                    intent = new Intent(context, DevilSdk.getFirstActivity());
                }
                // The data URI and the extras carry the project id, the action as screen_name, and
                // the url; parseIntent later stores that url extra.
                intent.setData(Uri.parse("devil-app-builder://project/start/"+projectId));
                intent.putExtra("screen_name", action);
                intent.putExtra("project_id", projectId);
                intent.putExtra("url", url);
                // msgIdFinal is both the request code and the notification id, so the pending
                // intent and the notification stay paired.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, msgIdFinal, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                // Without a channel, "normal" is used, which is the same channel id that localPush
                // uses.
                if (channel==null) {
                    channel = "normal";
                }
                String channelId = channel;
                String channelName = channel;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Importance defaults to HIGH, and the sound is attached to the channel. On
                    // Android 8.0 and later the channel's sound is used rather than the one set on
                    // the builder.
                    if (importance==null) {
                        importance = NotificationManager.IMPORTANCE_HIGH;
                    }

                    NotificationChannel channelObject = new NotificationChannel(channelId, channelName, importance);
                    channelObject.setDescription(channel);
                    // Register the channel with the system; you can't change the importance
                    // or other notification behaviors after this
                    NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                    if (sound!=null) {
                        channelObject.setSound(sound, new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build());
                    }
                    notificationManager.createNotificationChannel(channelObject);


                }

                int smallIconId = DevilUtil.getMetaInt(context, "com.google.firebase.messaging.default_notification_icon");
                String colorStr = context.getString(DevilUtil.getMetaInt(context, "com.google.firebase.messaging.default_notification_color"));
                int color = Color.parseColor(colorStr);

                if (imageUri == null) {
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                            .setContentTitle(title)
                            .setColorized(true)
                            .setColor(color)
                            .setSmallIcon(smallIconId)
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(msg))
                            .setAutoCancel(true).setContentIntent(pendingIntent).setChannelId(channelId).setPriority(NotificationCompat.PRIORITY_HIGH);

                    if (sound != null) {
                        builder.setSound(sound);
                    } else {
                        // Without a custom sound, the device's default notification tone is used.
                        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        builder.setSound(uri);
                    }
                    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                    notificationManager.notify(msgIdFinal, builder.build());
                } else {
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                            .setContentTitle(title)
                            .setColorized(true)
                            .setColor(color)
                            .setSmallIcon(smallIconId)
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(msg))
                            .setAutoCancel(true).setContentIntent(pendingIntent).setPriority(NotificationCompat.PRIORITY_HIGH);

                    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                    notificationManager.notify(msgIdFinal, builder.build());
                }
            } else if (showFinal && inApp) {
                // The in-app UI touches views and dialogs, so it is posted to the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Activity activity = JevilInstance.getCurrentInstance().getActivity();
                            Activity showActivity = activity;
                            // While the QR camera screen's static instance is set, messages are
                            // shown on it so they appear above the camera.
                            if (DevilQrCameraActivity.instance!=null) {
                                showActivity = DevilQrCameraActivity.instance;
                            }
                            // The "show" value is read again here to choose the UI. Values such as
                            // "alert" or "confirm" reach this point because the visibility step
                            // recognizes only force, hide, cond_show and cond_hide, and treats any
                            // other value as shown.
                            String show = remoteData.get("show");
                            String yesLabel = remoteData.get("yes");
                            String noLable = remoteData.get("no");
                            String proc = remoteData.get("script");
                            // The alert is cancelable unless the value is exactly "false".
                            boolean cancelable = !"false".equals(remoteData.get("cancelable"));
                            if ("alert".equals(show)) {
                                showAlertNotification(showActivity, title, msg, yesLabel, cancelable, proc);
                            } else if ("confirm".equals(show)) {
                                showConfirmNotification(showActivity, title, msg, yesLabel, noLable, proc);
                            } else if ("custom".equals(show)) {
                                // Copies every payload entry into the current instance data,
                                // overwriting keys with the same name, so the block dialog can
                                // read "block" and "cancelable" from that data.
                                Object[] keys = remoteData.keySet().toArray();
                                for (Object key: keys) {
                                    JevilUtil.put(JevilInstance.getCurrentInstance().getData(), key.toString(), remoteData.get(key));
                                }
                                showBlockNotification(showActivity, JevilInstance.getCurrentInstance().getData(), proc);
                            } else {
                                //toast
                                showToastNotification(showActivity, title, msg, url);
                            }
                        } catch(Exception e) {
                            DevilExceptionHandler.handle(e);
                        }
                    }
                });
            }
        } catch
    (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * Inflates an overlay into the window's decor view, slides it in from -300 to its layout's top
     * margin, and after 4000 ms fades it out and removes it. A tap routes the link through
     * standardUrlProcess, which does nothing when the link is null.
     */
    public void showToastNotification(Activity activity, String title, String desc, String link) {
        ViewGroup contentView = (ViewGroup) activity.getWindow().getDecorView();
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View overlayView = inflater.inflate(R.layout.devil_toast_push, null, false);

        TextView titleTv = overlayView.findViewById(R.id.title);
        titleTv.setText(title);
        TextView descTv = overlayView.findViewById(R.id.desc);
        descTv.setText(desc);
        contentView.addView(overlayView);
        // The top margin of this view in the layout sets where the slide-in stops.
        View topMarginLayout = overlayView.findViewById(R.id.devil_toast_push);
        overlayView.findViewById(R.id.devil_toast_push).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                standardUrlProcess(link);
            }
        });

        //slide in
        overlayView.startAnimation(new YMoveAnimation(overlayView, -300, ((FrameLayout.LayoutParams)topMarginLayout.getLayoutParams()).topMargin));
        //fade out after 4000
        overlayView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The fade starts from the current alpha, so it continues smoothly whatever state
                // the overlay is in.
                float fromAlpha = overlayView.getAlpha();
                Animation anim = new DevilAlphaAnimation(overlayView, fromAlpha, 0f);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    // Detaching the overlay once it is fully faded keeps repeated toasts from
                    // piling up in the decor view.
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        ((ViewGroup)overlayView.getParent()).removeView(overlayView);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                overlayView.startAnimation(anim);
            }
        }, 4000);
    }
    /**
     * Runs proc in the current JevilCtx, using the main view's WildCardMeta and its correspondData
     * as the script's data. This needs the current instance's activity to be a DevilActivity;
     * otherwise the cast throws and the error is handled. The completion result is ignored.
     */
    public void script(Activity activity, String proc) {
        try {
            JevilCtx jevilCtx = JevilInstance.getCurrentInstance().getJevilCtx();
            WildCardMeta wcMeta = ((WildCardMeta)((DevilActivity)JevilInstance.getCurrentInstance().getActivity()).getMainWc().getTag(R.id.wcMeta));
            jevilCtx.code(activity, proc, wcMeta.correspondData, wcMeta, new JevilCtx.CodeComplete() {
                @Override
                public void complete(boolean success, String message) {

                }
            });
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }
    /**
     * Tries the app's confirm template first, and builds a standard dialog only when the template
     * reports it was not shown. In both cases proc runs only on a positive answer. The fallback
     * dialog has only an OK button, translates msg through Lang.trans, and is registered as the
     * active alert when shown on a DevilActivity.
     */
    public  void showConfirmNotification(Activity showActivity, String title, String msg, String yesLabel, String noLable, String proc) {
        if (!DevilAlertDialog.showConfirmTemplate(showActivity, msg, yesLabel, noLable, new DevilAlertDialog.SelectListener() {
            @Override
            public void onSelect(boolean ret) {
                if (ret) {
                    script(showActivity, proc);
                }
            }
        })) {
            AlertDialog alertDialog = new AlertDialog.Builder(JevilInstance.getCurrentInstance().getActivity(), R.style.Theme_AppCompat_Light_Dialog_Alert)
                    .setTitle(title)
                    .setMessage(Lang.trans(msg))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            script(showActivity, proc);
                        }
                    })
                    .setCancelable(true)

                    .create();
            alertDialog.show();
            if (showActivity instanceof DevilActivity) {
                ((DevilActivity)showActivity).setActiveAlert(alertDialog);
            }
        }
    }
    /**
     * Uses the same template-then-fallback order as the confirm. The cancelable flag reaches only
     * the template; the fallback dialog is always cancelable and shows msg untranslated.
     */
    public  void showAlertNotification(Activity showActivity, String title, String msg, String yesLabel, boolean cancelable, String proc) {
        if (!DevilAlertDialog.showAlertTemplate(showActivity, msg, yesLabel, cancelable, new DevilAlertDialog.SelectListener() {
            @Override
            public void onSelect(boolean ret) {
                if (ret) {
                    script(showActivity, proc);
                }
            }
        })) {
            AlertDialog alertDialog = new AlertDialog.Builder(JevilInstance.getCurrentInstance().getActivity(), R.style.Theme_AppCompat_Light_Dialog_Alert)
                    .setTitle(title)
                    .setMessage(msg)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            script(showActivity, proc);
                        }
                    })
                    .setCancelable(true)

                    .create();
            alertDialog.show();
            if (showActivity instanceof DevilActivity) {
                ((DevilActivity)showActivity).setActiveAlert(alertDialog);
            }
        }
    }
    /**
     * The block to render is named by data's "block" entry, and cancelability comes from
     * "cancelable", defaulting to true. The selection result is ignored.
     */
    public void showBlockNotification(Activity showActivity, NativeObject data, String proc) {
        DevilBlockDialog devilBlockDialog = new DevilBlockDialog(showActivity, JevilUtil.getString(data, "block"), data, null, null, null, "show", new DevilBlockDialog.SelectListener() {
            @Override
            public void onSelect(boolean ret) {

            }
        });
        devilBlockDialog.setCancelable(JevilUtil.getBoolean(data, "cancelable", true));
        devilBlockDialog.show();
    }

}
