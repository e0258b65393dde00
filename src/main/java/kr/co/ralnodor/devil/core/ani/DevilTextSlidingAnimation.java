/*
 * Scrolls a single-line TextView sideways like a marquee when its measured text is at least as
 * wide as the view. start builds the animation, fixes the view to one left-aligned line and delays
 * it by 2 s; the start listener widens the view so the text is not clipped, and the repeat
 * listener switches from the first slide-out to longer full passes.
 */
package kr.co.ralnodor.devil.core.ani;

import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.TextView;

public class DevilTextSlidingAnimation extends Animation {
    TextView textView;
    int textWidth;
    boolean over = false;
    boolean first;

    public DevilTextSlidingAnimation(TextView tv) {
        textView = tv;
        setInterpolator(new LinearInterpolator());
        setDuration(5000);
        setRepeatCount(2000);

        // Text width is measured only on API 29 and later; otherwise textWidth stays 0 and over is
        // false for any view with a positive width.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Paint textPaint = new Paint();
            textPaint.setTypeface(textView.getTypeface());
            textPaint.setTextSize(tv.getTextSize());
            Rect boundsRect = new Rect();
            textPaint.getTextBounds(tv.getText(), 0, tv.getText().length(), boundsRect);
            textWidth = boundsRect.width();
        }

        first = true;
        setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Decided when the animation starts, by which time the view has been laid out and
                // its width is known.
                over = textWidth >= textView.getWidth();
                FrameLayout.LayoutParams oldParams = (FrameLayout.LayoutParams) tv.getLayoutParams();
                // Requires FrameLayout parent params; the width becomes the larger of the view
                // width and textWidth plus 100, so a 300 px view with 500 px of text gives 600.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Math.max(textView.getWidth(), textWidth + 100), tv.getLayoutParams().height, Gravity.LEFT | Gravity.CENTER_VERTICAL);
                params.leftMargin = oldParams.leftMargin;
                params.rightMargin = oldParams.rightMargin;
                tv.setLayoutParams(params);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                first = false;
                setDuration(10000);
            }
        });
    }

    public static void start(TextView tv) {
        DevilTextSlidingAnimation textSlidingAnimation = new DevilTextSlidingAnimation(tv);
        textSlidingAnimation.setStartOffset(2000);
        tv.startAnimation(textSlidingAnimation);
        tv.setLines(1);
        tv.setMaxLines(1);
        tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);

        if (over) {
            float moveX = textView.getWidth();
            if (moveX < textWidth){
                moveX= textWidth;
            }

            float result;
            if (first) {
                result = -moveX * interpolatedTime;
            } else {
                // Later passes run from +moveX to -moveX, twice the first pass's distance: with
                // moveX 600 the text enters at 600 and leaves at -600, and the 10000 ms duration
                // set on repeat keeps the first pass's speed.
                result = moveX * 1 -2 * moveX * interpolatedTime;
            }

            textView.setTranslationX(result);
        }
    }

    private static final float SPEED = 0.3f;
}
