package kr.co.ralnodor.devil.market;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

/** A finger on the screen: touches go through the activity's window at screen points, the clock moving between them. */
public class Finger {
    private final Activity activity;
    private long downTime;

    public Finger(Activity activity) {
        this.activity = activity;
    }

    /** The screen point at (x, y) pixels inside the view. */
    public static float[] on(View view, float x, float y) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new float[]{at[0] + x, at[1] + y};
    }

    public Finger down(float[] p) {
        downTime = SystemClock.uptimeMillis();
        return send(MotionEvent.ACTION_DOWN, p);
    }

    /** Moves to p in the given number of steps, each after ms milliseconds. */
    public Finger move(float[] from, float[] to, int steps, long ms) {
        for (int i = 1; i <= steps; i++) {
            pause(ms);
            send(MotionEvent.ACTION_MOVE, new float[]{from[0] + (to[0] - from[0]) * i / steps, from[1] + (to[1] - from[1]) * i / steps});
        }
        return this;
    }

    public Finger up(float[] p) {
        return send(MotionEvent.ACTION_UP, p);
    }

    /** Lets ms milliseconds pass, on the main looper's clock and the wall clock (which some gesture code reads). */
    public Finger pause(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return this;
    }

    /** A drag from one point to another, held still for a moment before the finger lifts (no fling). */
    public Finger drag(float[] from, float[] to) {
        return down(from).move(from, to, 10, 50).pause(1100).move(to, to, 1, 0).up(to);
    }

    private Finger send(int action, float[] p) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, p[0], p[1], 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
        return this;
    }
}
