/*
 * Moves a pin's location from where it was at construction to a target point over 200 ms with
 * deceleration, redrawing the given view each frame.
 */
package kr.co.ralnodor.devil.market.imagemap;

import android.graphics.PointF;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

public class DevilSSIVPinMoveAnimation extends Animation {

    private static final float SPEED = 0.3f;
    private PointF mEnd;
    private PointF mStart;
    private View view;
    private DevilSSIV.Pin pin;

    public DevilSSIVPinMoveAnimation(View view, DevilSSIV.Pin pin, PointF endPoint) {
        this.pin = pin;
        this.mStart = new PointF(pin.location.x, pin.location.y);
        this.mEnd = endPoint;
        this.view = view;
        this.setInterpolator(new DecelerateInterpolator());
        this.setDuration(200);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);

        // Linear interpolation on the eased time, written into the pin's own PointF so the next
        // draw uses it; at time 1 the pin lands exactly on mEnd.
        float x = (mEnd.x - mStart.x) * interpolatedTime + mStart.x;
        float y = (mEnd.y - mStart.y) * interpolatedTime + mStart.y;

        pin.location.x = x;
        pin.location.y = y;

        view.invalidate();
    }

}
