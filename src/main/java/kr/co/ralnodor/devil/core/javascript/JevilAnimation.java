/*
 * Lets scripts stop or start animations on native views. Each static function resolves the ID
 * through the current JevilInstance, then either clears the animation or passes the options,
 * converted to JSON, to DevilAnimation.
 */
package kr.co.ralnodor.devil.core.javascript;

import kr.co.ralnodor.devil.WildCardFrameLayout;
import kr.co.ralnodor.devil.animation.DevilAnimation;

import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSStaticFunction;

public class JevilAnimation extends ScriptableObject {

    @Override
    public String getClassName() {
        return "JevilAnimation";
    }

    @JSStaticFunction
    public static void stop(String nativeID) {
        // An unknown ID makes findView throw instead of returning null.
        WildCardFrameLayout view = JevilInstance.getCurrentInstance().findView(nativeID);
        view.clearAnimation();
    }

    @JSStaticFunction
    public static void start(String nativeID, NativeObject animate) {
        WildCardFrameLayout view = JevilInstance.getCurrentInstance().findView(nativeID);
        DevilAnimation.animate(view, RhinoUtil.toJsonObject(animate));
    }
}
