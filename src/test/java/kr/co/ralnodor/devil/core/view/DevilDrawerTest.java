/*
 * Exercises the side menu and the block drawer of the s12_menu project by clicking script layers.
 * After each click the main looper runs 500 ms so the open and close animations finish. The side
 * menu is found by its "side" tag in the decor view, and its position is read from the leftMargin
 * of its moving view. The block drawer's position is read from its topMargin inside its parent.
 * Each test launches a fresh screen through its own Host.
 */
package kr.co.ralnodor.devil.core.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import kr.co.ralnodor.devil.extra.FlexScreen;
import kr.co.ralnodor.start.Host;

@RunWith(RobolectricTestRunner.class)
public class DevilDrawerTest {
    private final Host host = new Host();

    /**
     * Runs queued main-looper work for 500 ms of simulated time before any margin is checked.
     */
    private void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Reads the drawer's current offset, which the drawer moves through its FrameLayout topMargin.
     */
    private static int top(View view) {
        return ((FrameLayout.LayoutParams) view.getLayoutParams()).topMargin;
    }

    @Test
    public void scriptOpensAndClosesTheSideMenuWithTheScreenData() throws Exception {
        Activity screen = host.launch(new File("src/test/resources/projects"), "s12_menu");
        host.layer("open").performClick();
        settle();
        LeftMenuView menu = screen.getWindow().getDecorView().findViewWithTag("side");
        assertTrue(menu.isOpen());
        // Opened from the left, the panel sits at margin 0.
        assertEquals(0, ((FrameLayout.LayoutParams) menu.getMovingView().getLayoutParams()).leftMargin);
        assertEquals("Ann", ((TextView) ((ViewGroup) host.layer("who")).getChildAt(0)).getText().toString());
        // A slow drag on the dim layer that leaves the panel almost shut closes it; the dim follows the first move.
        int width = menu.getContentView().getLayoutParams().width;
        long t = SystemClock.uptimeMillis();
        // The touch lands 10 px right of the panel, on the dim layer, and the first move goes 10
        // px left.
        menu.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, width + 10, 300, 0));
        menu.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, width, 300, 0));
        assertTrue(menu.viewModal.getAlpha() > 0.7f);
        // Nine more moves, 100 ms apart, carry the finger left in tenths of five sixths of the
        // width. At i = 10 the finger is at width + 10 - width * 5 / 6, so the panel is pulled
        // most of the way shut.
        for (int i = 2; i <= 10; i++) {
            menu.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_MOVE, width + 10 - width * 5 / 6 * i / 10f, 300, 0));
        }
        // Sleeping 350 ms keeps the drag slow in wall-clock time as well as in the event times.
        Thread.sleep(350);
        menu.dispatchTouchEvent(MotionEvent.obtain(t, t + 1200, MotionEvent.ACTION_UP, width + 10 - width * 5 / 6f, 300, 0));
        settle();
        assertFalse(menu.isOpen());
        host.layer("open").performClick();
        settle();
        host.layer("close").performClick();
        settle();
        assertFalse(menu.isOpen());
        // Closed on the left, the panel sits one full content width off screen.
        assertEquals(-menu.getContentView().getLayoutParams().width, ((FrameLayout.LayoutParams) menu.getMovingView().getLayoutParams()).leftMargin);
        screen.finish();
        host.pump();
        // After finish and pump, DevilDrawer's menuInstance map no longer holds this activity.
        assertNull("a closed screen's drawers are let go", DevilDrawer.getInstance().menuInstance.get(screen));
    }

    @Test
    public void rightMenuOpensFromTheRightEdgeAndAnUnreadyMenuReportsAnError() {
        Activity screen = host.launch(new File("src/test/resources/projects"), "s12_menu");
        host.layer("right").performClick();
        settle();
        LeftMenuView menu = screen.getWindow().getDecorView().findViewWithTag("side");
        assertTrue(menu.isOpen());
        int width = menu.getContentView().getLayoutParams().width;
        // Opened from the right, the panel's left edge sits one content width in from the screen
        // width. For example, a 360 screen with a 300 panel gives 60.
        assertEquals(FlexScreen.getInstance().getScreenWidth() - width, ((FrameLayout.LayoutParams) menu.getMovingView().getLayoutParams()).leftMargin);
        // An AlertDialog is left showing, the error that the unready menu reports.
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void scriptOpensPeeksAndClosesTheBlockDrawerWithItsCallbacks() {
        host.launch(new File("src/test/resources/projects"), "s12_menu");
        View drawer = host.layer("drawer");
        // The parent's height is the closed offset: at that topMargin the drawer sits at the
        // parent's bottom edge.
        int from = ((FrameLayout.LayoutParams) ((View) drawer.getParent()).getLayoutParams()).height;
        host.layer("dopen").performClick();
        settle();
        assertEquals("up", ShadowToast.getTextOfLatestToast());
        // Fully open, the top is raised by the drawer's own height, and the open callback has
        // toasted "up".
        assertEquals(from - drawer.getLayoutParams().height, top(drawer));
        host.layer("dmove").performClick();
        settle();
        // dmove leaves the drawer part way, strictly between the closed and fully open offsets.
        assertTrue(top(drawer) < from && top(drawer) > from - drawer.getLayoutParams().height);
        host.layer("dclose").performClick();
        settle();
        assertEquals("down", ShadowToast.getTextOfLatestToast());
        // Closing returns the drawer to its starting offset and runs the close callback, which
        // toasts "down".
        assertEquals(from, top(drawer));
    }
}
