/*
 * Drives drawers in the k6_drawer project through a Host. Positions are read from the layers'
 * FrameLayout margins, buttons are clicked, and drags go through Finger either held still before
 * release or flung. The slide only runs as the window is drawn, so every click and drag ends with
 * frames, which advances the main looper in 20 ms steps and draws the decor view 25 times. The
 * tests follow where each drawer settles and the status text its scripts write.
 */
package kr.co.ralnodor.devil.market.blockdrawer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

import kr.co.ralnodor.devil.market.Finger;
import kr.co.ralnodor.start.Host;

@RunWith(RobolectricTestRunner.class)
public class DevilBlockDrawerMarketComponentTest {
    /**
     * Set by each test before any helper is called; all of them read it.
     */
    Host host;

    String status() {
        return ((TextView) ((ViewGroup) host.layer("status")).getChildAt(0)).getText().toString().replace("\u200B", "");
    }

    int left(String layer) {
        // A drawer's position is its left margin inside a FrameLayout, so a closed left drawer
        // sits at minus its own width.
        return ((FrameLayout.LayoutParams) host.layer(layer).getLayoutParams()).leftMargin;
    }

    int top(String layer) {
        return ((FrameLayout.LayoutParams) host.layer(layer).getLayoutParams()).topMargin;
    }

    /** Lets the screen show its frames for half a second: the drawer's slide runs as it is drawn. */
    void frames() {
        View window = host.current().getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            window.draw(canvas);
            host.pump();
        }
    }

    void click(String layer) {
        host.layer(layer).performClick();
        host.pump();
        frames();
    }

    /** Drags the drawer by dx, dy pixels from a point on it: held still before letting go, or flung. */
    void drag(String layer, float x, float y, float dx, float dy, boolean fling) {
        View drawer = host.layer(layer);
        // Both points are in window coordinates, offset from the drawer's place at the moment of
        // the call.
        float[] from = Finger.on(drawer, x, y), to = Finger.on(drawer, x + dx, y + dy);
        if (fling) {
            // Eight moves 2 ms apart with an immediate lift make a fast release, a fling; the held
            // drag pauses 1100 ms before it lifts.
            new Finger(host.current()).down(from).move(from, to, 8, 2).up(to);
        } else {
            new Finger(host.current()).drag(from, to);
        }
        host.pump();
        frames();
    }

    @Test
    public void aLeftDrawerStartsClosedOpensByScriptAndSettlesOnRelease() {
        host = new Host();
        host.launch(new File("src/test/resources/projects"), "k6_drawer");
        int width = host.layer("left").getWidth();
        assertEquals(-width, left("left"));

        click("open");
        assertEquals(0, left("left"));
        assertEquals("left opened", status());

        // Dragged two thirds of its width to the left, past half, the open drawer settles closed
        // when released.
        drag("left", width - 10, 100, -width * 2 / 3f, 0, false);
        assertEquals(-width, left("left"));
        assertEquals("left closed", status());

        click("open");
        // A third of the width is short of half, so a held release leaves it open; the same third
        // as a fling still closes it.
        drag("left", width - 10, 100, -width / 3f, 0, false);
        assertEquals(0, left("left"));
        drag("left", width - 10, 100, -width / 3f, 0, true);
        assertEquals(-width, left("left"));
        assertEquals("left closed", status());
    }

    @Test
    public void aBottomDrawerClosesPeeksByScriptAndOpensWhenDraggedPastHalf() {
        host = new Host();
        host.launch(new File("src/test/resources/projects"), "k6_drawer");
        int height = host.layer("bottom").getHeight();
        // The bottom drawer is closed when its top margin equals the parent's height, and open one
        // drawer height above that; it starts open, within 1 px.
        int closed = ((View) host.layer("bottom").getParent()).getHeight(), open = closed - height;
        assertEquals(open, top("bottom"), 1);

        click("shut");
        assertEquals(closed, top("bottom"));
        assertEquals("bottom closed", status());

        click("peek");
        int peek = top("bottom");
        // Peek leaves 40 percent of the drawer showing while the status stays closed. With a 500
        // px parent and a 300 px drawer, peek sits at 500 − 120 = 380.
        assertEquals(closed - 40 * height / 100f, peek, 1);
        assertEquals("bottom closed", status());

        // From peek, moving up to 4 px short of the open position is past half the travel, so it
        // snaps open. A later drag down by a third of the height is under half, and the drawer
        // stays open.
        drag("bottom", 100, 10, 0, -(peek - open) + 4, false);
        assertEquals(open, top("bottom"));
        assertEquals("bottom opened", status());
        drag("bottom", 100, 10, 0, height / 3f, false);
        assertEquals(open, top("bottom"));
    }
}
