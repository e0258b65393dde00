package kr.co.ralnodor.devil;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;

/**
 * Press feedback of a WildCardFrameLayout: a dark translucent circle spreads from the touch point
 * while the layout is pressed and fades out when it is released. The layout draws it over its
 * children and keeps invalidating while isTouchAnimating is true.
 */
public class TouchEffectCore {
    static final int SPREAD_DURATION = 250;
    static final int FADE_DURATION = 200;
    static final int MAX_ALPHA = 0x33;

    public boolean isEffectOn = false;
    public boolean isTouchAnimating = false;

    boolean pressed = false;
    long pressTime;
    long releaseTime;
    // -1 until a touch gives the point; a press without a touch spreads from the centre.
    float touchX = -1;
    float touchY = -1;
    int width;
    int height;
    Paint paint;

    public TouchEffectCore() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
    }

    public void touchState(WildCardFrameLayout view) {
        if (!isEffectOn || pressed) {
            return;
        }
        pressed = true;
        width = view.getWidth();
        height = view.getHeight();
        pressTime = SystemClock.uptimeMillis();
        isTouchAnimating = true;
    }

    public void notTouchState() {
        if (!pressed) {
            return;
        }
        pressed = false;
        releaseTime = SystemClock.uptimeMillis();
        isTouchAnimating = true;
    }

    public void onTouchEvent(MotionEvent event, int width, int height) {
        this.width = width;
        this.height = height;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touchX = event.getX();
            touchY = event.getY();
        }
    }

    public void dispatchDraw(Canvas canvas) {
        if (!isEffectOn || (!pressed && !isTouchAnimating) || width <= 0 || height <= 0) {
            isTouchAnimating = false;
            return;
        }
        long now = SystemClock.uptimeMillis();
        float spread = Math.min(1f, (now - pressTime) / (float) SPREAD_DURATION);
        float alpha = 1f;
        if (pressed) {
            // Fully spread, the circle stays as it is until release, with no more frames needed.
            if (spread >= 1f) {
                isTouchAnimating = false;
            }
        } else {
            float fade = (now - releaseTime) / (float) FADE_DURATION;
            if (fade >= 1f) {
                isTouchAnimating = false;
                touchX = -1;
                touchY = -1;
                return;
            }
            alpha = 1f - fade;
        }

        float cx = touchX < 0 ? width / 2f : touchX;
        float cy = touchY < 0 ? height / 2f : touchY;
        // The full radius reaches the farthest corner, so the whole layout is covered.
        float dx = Math.max(cx, width - cx);
        float dy = Math.max(cy, height - cy);
        float radius = (float) Math.sqrt(dx * dx + dy * dy) * (0.3f + 0.7f * spread);

        paint.setAlpha((int) (MAX_ALPHA * alpha));
        canvas.save();
        canvas.clipRect(0, 0, width, height);
        canvas.drawCircle(cx, cy, radius, paint);
        canvas.restore();
    }
}
