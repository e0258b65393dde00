/*
 * Fades a view's alpha from a start value to an end value over a decelerating curve, writing the
 * alpha straight onto the view on each frame rather than into the Transformation.
 */
package kr.co.ralnodor.devil.core.ani;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

public class DevilAlphaAnimation extends Animation {
    private float mStart;
    private float mEnd;
    private View view;

    public DevilAlphaAnimation(View view, float start, float end)
    {
        // A duration of -1 selects the default of 200 ms.
        this(view, start, end, -1);
    }

    public DevilAlphaAnimation(View view, float start, float end, int duration) {
        mStart = start;
        mEnd = end;
        this.view = view;

        setInterpolator(new DecelerateInterpolator());
        if (duration == -1) {
            setDuration(200); // in ms
        } else {
            setDuration(duration);
        }
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);

        // Linear blend of the two ends: start 0.2, end 1 and eased time 0.5 give 0.6.
        float result = (mEnd - mStart) * interpolatedTime + mStart;

        view.setAlpha(result);
        view.invalidate();
    }

    private static final float SPEED = 0.3f;
}
