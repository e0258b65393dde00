/*
 * Static helpers for layouts described in sketch units, whose width is
 * WildCardConstructor.SKETCH_WIDTH and whose height follows the screen's aspect ratio. fitToScreen
 * clips the heights in a layer JSON tree to that sketch height. convertSketchToPixel and
 * convertPixelToSketch convert between the two units, and createTextView builds a styled
 * WildCardTextView from a layer's textSpec. A static map caches image pixel heights by name.
 */
package kr.co.ralnodor.devil;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.Map;

import kr.co.ralnodor.devil.extra.FlexScreen;

import org.json.JSONArray;
import org.json.JSONObject;

public class WildCardUtil {
    public static float SKETCH_STATUS_BAR_HEIGHT;

    public static void fitToScreen(JSONObject object) throws Exception{
        //화면보다 긴 레이어는 화면 높이에 맞춰 자른다
        float sketchHeight = getSketchHeight();
        fitToScreenRecur(object, 0f, sketchHeight);
    }

    /**
     * etcHeight is added to the clip limit, so layers may run that far past the screen height.
     */
    public static void fitToScreen(JSONObject object, float etcHeight) throws Exception{
        //화면보다 긴 레이어는 화면 높이에 맞춰 자른다
        float sketchHeight = getSketchHeight() + etcHeight;
        fitToScreenRecur(object, 0f, sketchHeight);
    }

    /**
     * Shared by all callers for the life of the process; a name recorded twice keeps the later
     * height.
     */
    static Map<String, Integer> cachedImagePixelHeight = new HashMap<String, Integer>();

    static void cachedImagePixelHeight(String imageName, int pixelHeight) {
        cachedImagePixelHeight.put(imageName, pixelHeight);
    }

    static Integer getCachedImagePixelHeight(String imageName) {
        return cachedImagePixelHeight.get(imageName);
    }


    /**
     * Works in absolute sketch y: each layer's y is added to its parent's absolute y before
     * comparing with sketchHeight, and that sum is passed down. Example: with a parent at 100, a
     * layer at y 500 with h 300 ends at 900 against a limit of 640, which is 260 too far, so h
     * becomes 40.
     */
    private static void fitToScreenRecur(JSONObject layerObject, float _parentY, float sketchHeight) throws Exception {
        JSONObject frameObject = layerObject.optJSONObject("frame");
        int alignment = frameObject.optInt("alignment");

        // A bottom-aligned layer and all of its children are left unchanged.
        if (alignment == Gravity.BOTTOM ||
                alignment == (Gravity.BOTTOM | Gravity.RIGHT) ||
                alignment == (Gravity.BOTTOM | Gravity.LEFT) ||
                alignment == (Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL)) {
            //하단 정렬 레이어는 그대로 둔다
        } else {

            // Layers of this market type are not clipped, and neither are their children.
            if(layerObject.has("market") &&
                    "kr.co.ralnodor.blockdrawer".equals(layerObject.optJSONObject("market").optString("type"))) {
                return;
            }

            float mY = (float) frameObject.optDouble("y");
            float mH = (float) frameObject.optDouble("h");

            float customrateY = _parentY + mY;
            float maxY = customrateY + mH;
            if (maxY > sketchHeight) {
                float overY = maxY - sketchHeight;
                frameObject.put("h", (double) (mH - overY));
            }

            JSONArray mLayers = layerObject.optJSONArray("layers");

            // Children of a layer that has arrayContent are not visited.
            if(mLayers != null && layerObject.opt("arrayContent") == null) {
                for(int i = 0; i < mLayers.length(); i++) {
                    fitToScreenRecur(mLayers.optJSONObject(i), customrateY, sketchHeight);
                }
            }
        }
    }

    /**
     * Screen height expressed in sketch units. Example: with a sketch width of 360 on a 1080 by
     * 1920 screen, 360 * 1920 / 1080 = 640.
     */
    public static float getSketchHeight() {
        float sketchHeight = FlexScreen.getInstance().getScreenWidth();
        sketchHeight = WildCardConstructor.SKETCH_WIDTH * FlexScreen.getInstance().getScreenHeight() / sketchHeight;
        return sketchHeight;
    }

    public static boolean isEmpty(String str) {
        return str == null || "".equals(str);
    }

    public static Rect locateView(View v)
    {
        Rect loc = new Rect();
        if (v == null)
            return loc;

        int[] location = new int[2];
        v.getLocationOnScreen(location);
        loc.left = location[0];
        loc.top = location[1];
        loc.right = loc.left + v.getWidth();
        loc.bottom = loc.top + v.getHeight();
        return loc;
    }

    /**
     * Scales by screen width over sketch width and truncates toward zero; with a sketch width of
     * 360 on a 1080 wide screen, 10.5 becomes 31.
     */
    public static int convertSketchToPixel(Context context, float value) {
        float density = (float) FlexScreen.getInstance().getScreenWidth() / (float) WildCardConstructor.SKETCH_WIDTH;
        return (int)(value * density);
    }

    /**
     * Inverse of convertSketchToPixel, left unrounded.
     */
    public static float convertPixelToSketch(Context context, float value) {
        float density = (float) FlexScreen.getInstance().getScreenWidth();
        return value * ((float) WildCardConstructor.SKETCH_WIDTH / density);
    }

    /**
     * A large or extra-large screen-size class counts as a tablet.
     */
    public static boolean isTablet(Context context) {
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 4);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }


    /**
     * Checks the window's flags first, then the activity's manifest flags; a failed lookup counts
     * as not accelerated.
     */
    public static boolean hasHardwareAcceleration(Activity activity){

        Window window = activity.getWindow();
        if(window!=null) {
            if ((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED) !=0) return true;
        }
        try
        {
            PackageManager pm = activity.getPackageManager();
            ActivityInfo info = pm.getActivityInfo(activity.getComponentName(), 0);
            if( (info.flags & ActivityInfo.FLAG_HARDWARE_ACCELERATED) != 0 ) return true;
        }catch (PackageManager.NameNotFoundException e){}
        return false;
    }

    /**
     * Builds the text view for one layer. Selection, minimum height and the creation callback come
     * first, followed by either fixed defaults when the layer has no textSpec or the spec's text,
     * typeface, stroke, alignment, colour and size. textProcessCallback must be non-null when
     * textSpec is present.
     */
    public static WildCardTextView createTextView(Context context, View view, JSONObject layerObject, String text,
                                                  WildCardMeta wildCardMeta, WildCardConstructor.TextTranslater translater,
                                                  Typeface typeFace, WildCardConstructor.TextProcessCallback textProcessCallback) {
        WildCardTextView textView = new WildCardTextView(context);

        JSONObject spec;
        int alignment;
        int valignment;

        if("Y".equals(layerObject.optString("textSelection"))) {
            textView.setTextIsSelectable(true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            textView.setMinimumHeight(view.getMinimumHeight());
        }

        spec = layerObject.optJSONObject("textSpec");

        // Runs before text and style are set, so any text, gravity, colour or size the callback
        // sets is replaced below.
        if(WildCardConstructor.textViewCreatedCallback != null) {
            WildCardConstructor.textViewCreatedCallback.textCreated(textView, text, wildCardMeta);
        }


        if (spec == null) { //이런경우는 없어야.. 한다.
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(Color.BLACK);
            textView.setTextSize(12f);
            textView.setPadding(0, 0, 0, 0);
            textView.setText(translater != null? translater.trans(text) : text);
        } else {
            // The spec's text takes precedence, and the argument is only its default; Unicode line
            // separators become newlines before translation.
            text = spec.optString("text", text).replaceAll("\u2028", "\n");
            textView.setText(translater != null? translater.trans(text) : text);

            // Bold uses the given typeface when there is one. Without bold, a typeface is set only
            // if one is given, so the default typeface stays otherwise.
            if (spec.optBoolean("bold")) {
                if(typeFace == null) {
                    textView.setTypeface(null, Typeface.BOLD);
                } else {
                    textView.setTypeface(typeFace, Typeface.BOLD);
                }
            } else if(typeFace != null) {
                textView.setTypeface(typeFace);
            }

            if (spec.optBoolean("stroke")) {
                textView.setStroke(true);
            }

            // Both default to 1 when absent. Vertical values 0, 1 and 2 become top, centre and
            // bottom, and any other value is passed to setGravity unchanged.
            valignment = spec.optInt("valignment", 1);
            alignment = spec.optInt("alignment", 1);

            if (alignment == 3) {
                alignment = Gravity.LEFT;
            } else if (alignment == 17) {
                alignment = Gravity.CENTER_HORIZONTAL;
            } else if (alignment == 5) {
                alignment = Gravity.RIGHT;
            }

            if (valignment == 0) {
                valignment = Gravity.TOP;
            } else if (valignment == 1) {
                valignment = Gravity.CENTER_VERTICAL;
            } else if (valignment == 2) {
                valignment = Gravity.BOTTOM;
            }

            textView.setGravity(alignment | valignment);
            // Color.parseColor throws IllegalArgumentException when textColor is missing or is not
            // a valid colour string.
            textView.setTextColor(Color.parseColor(spec.optString("textColor")));
            // The size in dip comes from the callback, given the spec's integer textSize.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textProcessCallback.getTextSizeDip(spec.optInt("textSize")));
        }
        return textView;
    }
}
