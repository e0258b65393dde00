/*
 * Cross-fades two views while sliding them horizontally by a quarter of their width, in a
 * direction chosen by showA; updateShowA reads viewA's alpha so that the next run reverses
 * whichever side is currently shown.
 */
package kr.co.ralnodor.devil.core.ani;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

public class DevilFlipAnimation extends Animation {

    View viewA;
    View viewB;
    boolean showA = true;

    public DevilFlipAnimation(View viewA, View viewB)
    {
        this.viewA = viewA;
        this.viewB = viewB;

        setInterpolator(new DecelerateInterpolator());
        setDuration(1000);
    }

    public void setShowA(boolean showA)
    {
        this.showA = showA;
    }
    public void updateShowA()
    {
        // Alpha above 0.99 counts as fully shown, so float drift just below 1 still picks A.
        if (viewA.getAlpha() > 0.99) {
            showA = true;
        } else {
            showA = false;
        }
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);

        if (showA) {
            viewA.setAlpha(1.f -interpolatedTime);
            viewB.setAlpha(interpolatedTime);

            // getWidth()/4 is integer division: a 400 px view gives 100, so at eased time 0.5
            // viewA sits at -50 and viewB at 50.
            viewA.setTranslationX(-viewA.getWidth()/4 * (interpolatedTime));
            viewB.setTranslationX(viewB.getWidth()/4 * (1.f -interpolatedTime));
        } else {
            viewA.setAlpha(interpolatedTime);
            viewB.setAlpha(1.f -interpolatedTime);

            viewA.setTranslationX(-viewA.getWidth()/4 * (1.f -interpolatedTime));
            viewB.setTranslationX(viewB.getWidth()/4 * (interpolatedTime));
        }
    }

    private static final float SPEED = 0.3f;
}
