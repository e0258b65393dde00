/*
 * Drives the s9_timer project's repeating ticks and one-shot timers and reads which callbacks ran
 * from the toasts. Each later call moves the test forward by the given milliseconds, as the 999
 * plus 1 split shows.
 */
package kr.co.ralnodor.devil.core.javascript;

import static kr.co.ralnodor.devil.core.javascript.JevilRun.showed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** S9: ticks and one-shot timers set by the screen's scripts. */
@RunWith(RobolectricTestRunner.class)
public class JevilTimerTest {

    @Test
    public void aTickRepeatsEveryIntervalUntilReplacedUnderItsName() {
        JevilRun app = new JevilRun("s9_timer");
        app.tap("tick");
        // Splitting 1000 ms into 999 and 1 places the first tick exactly: none at 999, one at
        // 1000.
        app.later(999);
        assertFalse(showed("tick 1"));
        app.later(1);
        assertTrue(showed("tick 1"));
        app.later(1000);
        assertTrue(showed("tick 2"));
        // Registering again under the same name replaces the old tick, so the next interval shows
        // only the new message and never tick 3.
        app.tap("tick_again");
        app.later(1000);
        assertTrue(showed("new tick"));
        assertFalse(showed("tick 3"));
    }

    @Test
    public void aTimerFiresOnceAndRemoveTimerCancelsItButNotATickOfTheSameName() {
        JevilRun app = new JevilRun("s9_timer");
        app.tap("timer");
        app.later(500);
        assertEquals("timer", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        app.later(2000);
        assertEquals(0, ShadowToast.shownToastCount());

        // The timer and the tick share a name here, and remove stops only the timer, so just the
        // tick fires at 1000 ms.
        app.tap("tick");
        app.tap("timer");
        app.tap("remove");
        app.later(1000);
        assertFalse(showed("timer"));
        assertTrue(showed("tick 1"));
    }
}
