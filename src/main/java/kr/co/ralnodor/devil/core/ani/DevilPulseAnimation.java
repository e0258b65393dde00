/*
 * Pulses a view's scale between 1 and a target scale after a 200 ms delay, repeating up to 10000
 * times and reversing each cycle, and resets the scale to 1 when the animation ends.
 */
package kr.co.ralnodor.devil.core.ani;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

import org.json.JSONObject;

public class DevilPulseAnimation extends Animation {
    View pulseView;
    float scale = 1.1f;

    public DevilPulseAnimation(View v, JSONObject j) {
        pulseView = v;
        // The optional JSON key scale overrides the default of 1.1.
        if (j.has("scale")) {
            scale = (float) j.optDouble("scale");
        }

        setInterpolator(new DecelerateInterpolator());
        setDuration(300);
        setStartOffset(200);
        setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Scale is set on the view itself, so it must be reset here or the view would keep
                // its last pulsed size.
                pulseView.setScaleX(1);
                pulseView.setScaleY(1);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        setRepeatCount(10000);
        setRepeatMode(Animation.REVERSE);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);

        // With scale 1.1 and eased time 0.5 the view is drawn at 1.05.
        float result = 1.f + (scale -1.f) * (interpolatedTime);

        pulseView.setScaleX(result);
        pulseView.setScaleY(result);
    }

    private static final float SPEED = 0.3f;
}
