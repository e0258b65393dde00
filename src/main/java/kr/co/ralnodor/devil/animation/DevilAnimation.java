package kr.co.ralnodor.devil.animation;

import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

import kr.co.ralnodor.devil.WildCardFrameLayout;
import kr.co.ralnodor.devil.WildCardUtil;
import kr.co.ralnodor.devil.core.ani.DevilAlphaAnimation;
import kr.co.ralnodor.devil.core.ani.DevilPulseAnimation;
import kr.co.ralnodor.devil.core.ani.DevilTextSlidingAnimation;
import kr.co.ralnodor.devil.core.ani.DevilWidthAnimation;
import kr.co.ralnodor.devil.core.ani.XMoveAnimation;
import kr.co.ralnodor.devil.core.ani.YMoveAnimation;

import org.json.JSONObject;

/**
 * Starts the animation a script describes on a layer. "type" picks it:
 * "alpha" fades from "from" (default: the current alpha) to "to" (0 to 1);
 * "x" and "y" move the layer's left or top margin, and "width" changes its width, from "from"
 * (default: the current value) to "to", both in sketch units;
 * "pulse" scales it up to "scale" (default 1.1) and back, over and over;
 * "sliding" scrolls the layer's text sideways when it is too wide to show.
 * "duration" in ms replaces the animation's own duration.
 */
public class DevilAnimation {

    public static void animate(WildCardFrameLayout view, JSONObject json) {
        String type = json.optString("type");
        Animation animation = null;
        if ("alpha".equals(type)) {
            float from = (float) json.optDouble("from", view.getAlpha());
            animation = new DevilAlphaAnimation(view, from, (float) json.optDouble("to", 1));
        } else if ("x".equals(type) || "y".equals(type) || "width".equals(type)) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
            float current = "x".equals(type) ? params.leftMargin : "y".equals(type) ? params.topMargin : view.getWidth();
            float from = json.has("from") ? WildCardUtil.convertSketchToPixel(view.getContext(), (float) json.optDouble("from")) : current;
            float to = json.has("to") ? WildCardUtil.convertSketchToPixel(view.getContext(), (float) json.optDouble("to")) : current;
            if ("x".equals(type)) {
                animation = new XMoveAnimation(view, from, to);
            } else if ("y".equals(type)) {
                animation = new YMoveAnimation(view, from, to);
            } else {
                animation = new DevilWidthAnimation(view, from, to);
            }
        } else if ("pulse".equals(type)) {
            animation = new DevilPulseAnimation(view, json);
        } else if ("sliding".equals(type)) {
            View child = view.getChildAt(0);
            if (child instanceof TextView) {
                DevilTextSlidingAnimation.start((TextView) child);
            }
            return;
        } else {
            Log.w("DevilAnimation", "unknown animation type " + type);
            return;
        }

        if (json.has("duration")) {
            animation.setDuration(json.optLong("duration"));
        }
        view.startAnimation(animation);
    }
}
