/*
 * Launches a screen whose layer scripts animate a "card" layer, then checks the view's end state
 * after a move, after a fade, and after a stop. runToEnd drives an animation without real frames:
 * the first getTransformation call starts it on the animation clock, idling the main looper moves
 * that clock past the duration, and the second call samples a finished frame.
 */
package kr.co.ralnodor.devil.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import kr.co.ralnodor.devil.Screens;
import kr.co.ralnodor.start.Host;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class AnimationTest {

    /** Runs the view's animation to its end, as the frames a phone draws would. */
    static void runToEnd(View view) {
        Animation animation = view.getAnimation();
        Transformation transformation = new Transformation();
        // The first sample fixes the start time, so the duration counts from now.
        animation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), transformation);
        // The extra 10 ms puts the clock past the end, so the next sample is the final frame, not
        // one just short of it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(animation.getDuration() + 10));
        // Sampling after the end lets the animation apply its finished state to the view.
        animation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), transformation);
    }

    @Test
    public void scriptsAnimateLayersAndStopThem() {
        Host host = Screens.launch("e10_media");
        View card = host.layer("card");
        host.layer("move").performClick();
        // The move script gives the card an animation of 300 ms.
        assertEquals(300, card.getAnimation().getDuration());
        runToEnd(card);
        // The move's end position lands in the layout params, not only in the drawn transform.
        assertEquals(100, ((FrameLayout.LayoutParams) card.getLayoutParams()).leftMargin);
        host.layer("fade").performClick();
        runToEnd(card);
        assertEquals(0.2f, card.getAlpha(), 0.001f);
        host.layer("stop").performClick();
        // Stop clears the view's animation entirely.
        assertNull(card.getAnimation());
    }
}
