/*
 * Animates a view's layout width between two pixel values over 200 ms with deceleration, logging
 * each frame's value.
 */
package kr.co.ralnodor.devil.core.ani;

import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

public class DevilWidthAnimation extends Animation {
    private float mStart;
    private float mEnd;
    private View view;

    public DevilWidthAnimation(View view, float start, float end) {

        mStart = start;
        mEnd = end;
        this.view = view;

        setInterpolator(new DecelerateInterpolator());
        setDuration(200); // in ms
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);

        // Start 100, end 300 and eased time 0.5 give a width of 200; the int cast truncates
        // fractions.
        float result = (mEnd - mStart) * interpolatedTime + mStart;

        Log.i("DevilWidthAnimation", "" + result);
        // The view must have FrameLayout params; the width is changed in place, and requestLayout
        // applies it.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)view.getLayoutParams();
        params.width = (int)result;
        view.requestLayout();
    }

    private static final float SPEED = 0.3f;
}
