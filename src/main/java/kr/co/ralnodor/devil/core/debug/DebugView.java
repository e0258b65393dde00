/*
 * Keeps an in-memory buffer of up to 100 JSON log entries. On devices whose ANDROID_ID is listed
 * in the project's device_log_udid_list, it uploads the whole buffer to the console host three
 * seconds after the latest entry. It also adds a floating debug button to the activity's root
 * FrameLayout. A tap reloads the project when no dev_menu_list exists, and otherwise opens a menu;
 * a long press always runs the menu path. reload re-initialises the project online, reapplies
 * stored host overrides and restarts the activity with its screen_id and data. The static logList,
 * handler and runnable are shared by every caller.
 */
package kr.co.ralnodor.devil.core.debug;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.devil.core.javascript.Jevil;
import kr.co.ralnodor.devil.core.javascript.JevilCtx;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;
import kr.co.ralnodor.devil.core.view.DevilSelectDialog;

import org.json.JSONArray;
import org.json.JSONObject;

public class DebugView extends FrameLayout {
  /**
   * A static buffer shared by all callers. log trims it to 100 entries, and sendLog never removes
   * entries, so each upload carries everything still buffered.
   */
  public static List<JSONObject> logList = new ArrayList<>();

  public static void clearLog() {
    logList.clear();
  }

  private static SimpleDateFormat sf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
  static Handler handler = new Handler();
  /**
   * A single shared runnable, so post can cancel a pending upload with removeCallbacks before it
   * schedules a new one.
   */
  static Runnable runnable = new Runnable() {
    @Override
    public void run() {
      try {
        sendLog(false);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  };
  static final String TIME_STAMP = "DEVIL_TIME_STAMP";
  private static long start = System.currentTimeMillis();

  public static void resetTimeStamp() {
   start = System.currentTimeMillis();
  }

  public static void timeStamp(String log) {
  }


  /**
   * Each entry stores the type name, title, payload and a timestamp formatted by sf down to
   * milliseconds, then is appended to logList.
   */
  public static void log(TYPE type, String title, JSONObject js) {

    try {
      JSONObject log = new JSONObject();
      log.put("type", type.toString());
      log.put("title", title);
      log.put("log", js);
      log.put("reg_date", sf.format(new Date()));

      logList.add(log);
      // Adding the 101st entry drops index 0, so the list keeps the 100 newest entries.
      if(logList.size() > 100) {
        logList.remove(0);
      }

      // Device membership is checked again on every log call, so only listed devices ever schedule
      // an upload.
      if(checkLogTarget()) {
        post();
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void post() {
    // Works as a debounce: log calls at t=0s, 1s and 2s each reset the timer, giving a single
    // upload at about t=5s.
    handler.removeCallbacks(runnable);
    handler.postDelayed(runnable, 3 * 1000);


  }

  public static boolean checkLogTarget() {
    String android_id = Settings.Secure.getString(JevilInstance.getCurrentInstance().getActivity().getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

    JSONArray list = WildCardConstructor.getInstance().getProject().optJSONArray("device_log_udid_list");

    boolean r = false;
    // A missing list yields false; the loop has no break, so later entries are still checked after
    // a match.
    for(int i=0;list != null && i < list.length(); i++) {
      if(list.optJSONObject(i).optString("udid").equals(android_id)) {
          r = true;
      }
    }

    return r;
  }


  public static void sendLog(final boolean toast) {
    try {
      Map<String, String> header = new HashMap<>();
      Context context = JevilInstance.getCurrentInstance().getActivity().getApplicationContext();
      SharedPreferences pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
      // The token is null when nothing is stored under this key, and then the header carries a
      // null value.
      String token = pref.getString("x-access-token_1605234988599", null);
      header.put("x-access-token", token);

      JSONObject params = new JSONObject();
      String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

      params.put("udid", android_id);
      params.put("project_id", WildCardConstructor.defaultProjectId);

      JSONArray list = new JSONArray();
      for(JSONObject js : logList) {
        // Entries are changed in place inside logList, so each keeps the random log_udid from its
        // first upload and is re-sent with the same id.
        if(false == js.has("log_udid")) {
          js.put("log_udid", UUID.randomUUID().toString());
        }
        list.put(js);
      }

      params.put("list", list);

      WildCardConstructor.networkImageLoader.onHttpPost(WildCardConstructor.consoleHost+"/api/device/log", header, params, new WildCardConstructor.WildCardHttpResponse() {
        @Override
        public void onResponse(JSONObject responseBody) {
          long complete = System.currentTimeMillis();
          // The runnable calls sendLog(false), so the toast appears only when a caller passes
          // true.
          if(toast) {
            Jevil.toast("로그 전송 대상자입니다");
          }
        }
      });

    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * Log categories; log stores the constant's name as the type string.
   */
  public enum TYPE {

    SCREEN,
    REQUEST,
    RESPONSE,
    BILL,
    BLE,
    NFC,
    ADS,
    CUSTOM,
    EDIT_IMAGE,
  }

  public DebugView(Context context) {
    super(context);
  }

  public DebugView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public static void reload(final Activity activity) {
    reload(activity, null);
  }

  public interface ReloadCallback{
    void onComplete();
  }

  public static void reload(final Activity activity, final ReloadCallback callback) {
    final DevilActivity devilActivity = (DevilActivity) activity;
    // The indicator is hidden in the completion callback whatever the value of ok.
    devilActivity.showIndicator();
    WildCardConstructor.getInstance().initWithOnLine(activity, WildCardConstructor.defaultProjectId, new WildCardConstructor.InitComplete() {
      @Override
      public void onComplete(boolean ok) {
        devilActivity.hideIndicator();
        try {
          // 서버 주소.
          String projectId = WildCardConstructor.defaultProjectId;
          // Preference keys are built from the project id; for example, id p1 gives p1_HOST and
          // p1_WEB_HOST.
          String HOST_STR = projectId + "_HOST";
          String WEB_HOST_STR = projectId + "_WEB_HOST";

          SharedPreferences pref = activity.getSharedPreferences("pref", Context.MODE_PRIVATE);
          String host = pref.getString(HOST_STR, null);
          String web_host = pref.getString(WEB_HOST_STR, null);


          // Stored hosts overwrite the freshly loaded project values only when a value is present.
          if(host != null) {
            WildCardConstructor.getInstance().getProject().put("host", host);
          }

          if(web_host != null) {
            WildCardConstructor.getInstance().getProject().put("web_host", web_host);
          }

          // The same activity class is relaunched with the current screen_id, and data is copied
          // only when non-null.
          String screen_id = devilActivity.getIntent().getStringExtra("screen_id");
          String data = devilActivity.getIntent().getStringExtra("data");
          Class clazz = activity.getClass();
          Intent i = new Intent(activity, clazz);
          i.putExtra("screen_id", screen_id);
          if(null != data) {
            i.putExtra("data", data);
          }
          activity.finish();
          activity.startActivity(i);


          if(callback != null) {
            // The callback runs on the main looper one second after the relaunch, and its
            // exceptions go to DevilExceptionHandler.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
              @Override
              public void run() {
                try {
                  callback.onComplete();
                } catch (Exception e) {
                  DevilExceptionHandler.handle(e);
                }
              }
            }, 1 * 1000);

          }

        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
  }
  
  public void longClick(final Activity activity) {
    final JSONArray list = new JSONArray();
    JSONArray devMenuList = WildCardConstructor.getInstance().getProject().optJSONArray("dev_menu_list");
    final JSONObject sliderConfig = new JSONObject();
    try {
      // Without a dev_menu_list, the menu is skipped and DebugViewActivity opens directly.
      if(devMenuList == null || devMenuList.length() == 0) {
        activity.startActivity(new Intent(activity, DebugViewActivity.class));
        return;
      }
      // The two fixed items come first, so the index passed to onSelect matches the position in
      // list and script entries start at 2.
      list.put(new JSONObject().put("id", "Reload").put("text", "Reload"));
      list.put(new JSONObject().put("id", "Debug View").put("text", "Debug View"));

      for(int i=0;i<devMenuList.length();i++) {
        // Menu ids and labels come from each entry's name; a missing name or script becomes an
        // empty string through optString.
        String id = devMenuList.optJSONObject(i).optString("name");
        String script = devMenuList.optJSONObject(i).optString("script");
        list.put(new JSONObject().put("id", id).put("text", id).put("script", script));
      }

      ImageView button = activity.findViewById(R.id.devil_icon);
      // The dialog maps id and text, and is anchored to the parent of the debug icon.
      sliderConfig.put("show", "point").put("key",  "id").put("value",  "text").put("view", button.getParent());
    }catch (Exception e) {
      e.printStackTrace();
    }

    DevilSelectDialog devilJavascriptDialog = new DevilSelectDialog(JevilInstance.getCurrentInstance().getActivity(), list, sliderConfig, new DevilSelectDialog.SelectListener() {
      @Override
      public void onSelect(int idx, String text) {
        try {
          // The choice is made by label text, so a dev_menu_list entry named Reload or Debug View
          // runs the built-in action, not its script.
          if(text.equals("Reload")) {
            reload(activity);
          } else if(text.equals("Debug View")) {
            Intent intent = new Intent(activity, DebugViewActivity.class);
            activity.startActivity(intent);
          } else {
            String script = list.optJSONObject(idx).optString("script");
            DevilActivity devilActivity = (DevilActivity) activity;
            // The script runs with the activity's data and the current instance's meta, and its
            // completion result is ignored.
            devilActivity.getJevil().code(activity, script, devilActivity.data, JevilInstance.getCurrentInstance().getMeta(), new JevilCtx.CodeComplete() {
              @Override
              public void complete(boolean r, String message) {

              }
            });
          }
        } catch (Exception e) {
          DevilExceptionHandler.handle(e);
        }

      }
    });

    devilJavascriptDialog.show();
  }

  public static void construct(final Activity activity){
    final DebugView debugView = new DebugView(activity);
    LayoutInflater inflater = LayoutInflater.from(activity);
    inflater.inflate(R.layout.devil_debug_button, debugView);
    debugView.setTag("debugView");
    // The button is added to the root of the content view, cast to FrameLayout, so it floats above
    // the screen's own layout.
    FrameLayout viewGroup = ((FrameLayout) activity.findViewById(android.R.id.content).getRootView());
    LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;

    DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
    // The margins are 90dp from the bottom and 20dp from the right, converted to pixels; at
    // density 2.0 that is 180px and 40px.
    int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90.f, displayMetrics);

    int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20.f, displayMetrics);


    lp.bottomMargin = height;
    lp.rightMargin = width;

    viewGroup.addView(debugView, lp);
    debugView.setClickable(false);

    ImageView icon = debugView.findViewById(R.id.devil_icon);
    icon.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        // The tap reads dev_menu_list at click time, so changes made by a reload take effect
        // without rebuilding the button.
        JSONArray array = WildCardConstructor.getInstance().getProject().optJSONArray("dev_menu_list");
        if(array == null || array.length() == 0) {
          reload(activity);
          return;
        }

        debugView.longClick(activity);
      }
    });

    icon.setOnLongClickListener(new OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        // Returning true consumes the long press, so the click listener does not also fire for it.
        debugView.longClick(activity);
        return true;
      }
    });
  }
}
