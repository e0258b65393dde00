/*
 * Slides a view vertically by animating its FrameLayout top margin between two pixel values over
 * 200 ms with deceleration.
 */
package kr.co.ralnodor.devil.core.ani;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

public class YMoveAnimation extends Animation {
    private float mStart;
    private float mEnd;
    private View view;

    public YMoveAnimation(View view, float start, float end) {

        mStart = start;
        mEnd = end;
        this.view = view;

        setInterpolator(new DecelerateInterpolator());
        setDuration(200); // in ms
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);

        // Start 0, end 120 and eased time 0.25 give a margin of 30; the int cast truncates
        // fractions.
        float result = (mEnd - mStart) * interpolatedTime + mStart;

        // The margin is edited in place, so requestLayout is needed for it to take effect.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)view.getLayoutParams();
        params.topMargin = (int)result;
        view.requestLayout();
    }

    private static final float SPEED = 0.3f;
}
