/*
 * Finds the view registered under the node name, treats it as a container and restarts the first
 * Lottie animation among its direct children. Later Lottie children are left alone, and nothing
 * plays if none is found.
 */
package kr.co.ralnodor.devil.trigger.action;

import android.content.Context;
import android.view.ViewGroup;

import com.airbnb.lottie.LottieAnimationView;

import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.trigger.Trigger;

/**
 * Plays the Lottie animation of the named node from its start.
 */
public class LottieAnimationStart extends Action {

    String nodeName;

    public LottieAnimationStart(Context context, WildCardMeta meta, String nodeName) {
        super(context, meta);
        this.nodeName = nodeName;
    }

    @Override
    public void act(Trigger trigger) {
        super.act(trigger);
        // The named node's view must be a ViewGroup, or this cast throws ClassCastException.
        ViewGroup wrapper = (ViewGroup) meta.getView(nodeName);
        for (int i = 0; i < wrapper.getChildCount(); i++) {
            if (wrapper.getChildAt(i) instanceof LottieAnimationView) {
                LottieAnimationView animationView = (LottieAnimationView) wrapper.getChildAt(i);
                // Rewinding to 0 first makes a repeated trigger start over instead of going on
                // from the current frame.
                animationView.setProgress(0f);
                animationView.playAnimation();
                return;
            }
        }
    }
}
