/*
 * Tests the image map component of the k5_imagemap project by touching its DevilSSIV view with
 * Finger at points given in image coordinates, then reading back what it draws. open launches the
 * project and waits until the view exists, has been drawn once and reports ready. at turns an
 * image point into a window point through sourceToViewCoord, and frames idles and redraws so
 * animations can run, returning the last Drawn. Buttons are tapped at the centres Drawn recorded,
 * and the status and action layers show what the scripts received.
 */
package kr.co.ralnodor.devil.market.imagemap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import kr.co.ralnodor.devil.market.Finger;
import kr.co.ralnodor.start.Host;

@RunWith(RobolectricTestRunner.class)
public class DevilImageMapTest {

    /** What the map draws: the pins' texts and the popup's buttons (their centres, in the order drawn). */
    static class Drawn extends Canvas {
        final List<String> texts = new ArrayList<>();
        /**
         * Every bitmap drawn through this overload counts as a button, in draw order; the tests
         * take index 0 as cancel and index 1 as done.
         */
        final List<PointF> buttons = new ArrayList<>();

        Drawn(View map) {
            super(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888));
            map.draw(this);
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
        }

        @Override
        public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
            buttons.add(new PointF(left + bitmap.getWidth() / 2f, top + bitmap.getHeight() / 2f));
        }
    }

    Host host;
    /**
     * Set by open, which each test calls first.
     */
    DevilImageMap map;

    String text(String layer) {
        return ((TextView) ((ViewGroup) host.layer(layer)).getChildAt(0)).getText().toString().replace("\u200B", "");
    }

    DevilSSIV ssiv() {
        return (DevilSSIV) map.getSSIV();
    }

    /** Lets the screen show its frames for a while (the map's animations run as it is drawn). */
    Drawn frames(int count) {
        // Returns the drawing of the last frame, or null when count is zero.
        Drawn drawn = null;
        for (int i = 0; i < count; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawn = new Drawn(map);
            host.pump();
        }
        return drawn;
    }

    float[] at(float sourceX, float sourceY) {
        // sourceToViewCoord maps image pixels to view pixels at the current scale and offset, so a
        // point stays on the same spot of the picture after zoom or pan.
        PointF v = ssiv().sourceToViewCoord(sourceX, sourceY);
        return Finger.on(ssiv(), v.x, v.y);
    }

    void tap(float[] p) {
        new Finger(host.current()).down(p).up(p);
        host.pump();
    }

    void open() {
        host = new Host();
        host.launch(new File("src/test/resources/projects"), "k5_imagemap");
        map = (DevilImageMap) ((ViewGroup) host.layer("imagemap")).getChildAt(0);
        // new Drawn(map) != null is always true; it is there to draw the map once on each check of
        // the wait.
        host.idleUntil(() -> map.getSSIV() != null && new Drawn(map) != null && map.getSSIV().isReady());
    }

    /** Puts a finger down at the image point and drags it 60 px to the right. */
    void place(float sourceX, float sourceY) {
        float[] from = at(sourceX, sourceY), to = {from[0] + 60, from[1]};
        // Five moves 20 ms apart, then a lift with no hold before it.
        new Finger(host.current()).down(from).move(from, to, 5, 20).up(to);
        host.pump();
    }

    @Test
    public void theImageShowsItsPinsAndAPersonTapsOneAndAddsANewOne() {
        open();
        // Two frames show only the two existing pins, labelled 1 and 2.
        assertEquals(List.of("1", "2"), frames(2).texts);
        tap(at(100, 80));
        assertEquals("click a", text("status"));
        tap(at(200, 20));
        assertEquals("click none", text("status"));

        host.layer("add").performClick();
        host.pump();
        float[] from = at(200, 150);
        // Only the down is sent first, so the status the touch-down sets, pin new_direction, can
        // be read before the drag.
        new Finger(host.current()).down(from);
        assertEquals("pin new_direction", text("status"));
        float[] to = {from[0] + 60, from[1]};
        new Finger(host.current()).move(from, to, 5, 20).up(to);
        assertEquals("direction can_complete", text("status"));
        // a tap elsewhere on the picture moves the new pin there
        tap(at(60, 250));
        Drawn drawn = frames(20);
        assertEquals(List.of("1", "2", "N"), drawn.texts);
        // the popup: cancel and done, once
        assertEquals(2, drawn.buttons.size());
        // Button centres are in view pixels and are turned into a window point through Finger.on;
        // index 1 is done.
        tap(Finger.on(ssiv(), drawn.buttons.get(1).x, drawn.buttons.get(1).y));
        // The pin dropped at image point 60,250 with label N is what the completion script
        // reports.
        assertEquals("complete new 10000 60,250 N", text("status"));
        assertEquals("완료 normal", text("action"));
    }

    @Test
    public void aPinPutInEditByItsKeyMovesToTheTappedPlace() {
        open();
        host.layer("move").performClick();
        host.pump();
        // The move button puts a pin in edit by its key, and the map's mode becomes edit.
        assertEquals("edit", map.getMode());
        tap(at(60, 200));
        Drawn drawn = frames(20);
        assertEquals(2, drawn.buttons.size());
        // The second pin's image x is within half a pixel of the tapped 60 before done is pressed.
        assertEquals(60f, ssiv().getPinList().get(1).location.x, 0.5f);
        tap(Finger.on(ssiv(), drawn.buttons.get(1).x, drawn.buttons.get(1).y));
        assertEquals("complete edit b 60,200 2", text("status"));
        // locating b, then a, lights a alone
        host.layer("move").performClick();
        host.layer("move_a").performClick();
        host.pump();
        // Highlights are read for pin 0, then pin 1.
        assertEquals("true false", ssiv().getPinList().get(0).highlight + " " + ssiv().getPinList().get(1).highlight);
    }

    @Test
    public void cancelOutsideTheImageAutoCompleteAndAnUnknownFocusKey() {
        open();
        host.layer("add").performClick();
        host.pump();
        // left of the picture, which is centred in the wider view
        tap(Finger.on(ssiv(), 2, 100));
        // The tap does nothing: the status stays empty and the mode stays new.
        assertEquals("", text("status"));
        assertEquals("new", map.getMode());
        place(200, 150);
        Drawn drawn = frames(2);
        // Index 0 is cancel; the action layer shows the cancel text, and the status keeps the last
        // direction state.
        tap(Finger.on(ssiv(), drawn.buttons.get(0).x, drawn.buttons.get(0).y));
        assertEquals("취소 normal", text("action"));
        assertEquals("direction can_complete", text("status"));

        host.layer("auto").performClick();
        host.pump();
        // With auto on, placing a pin completes at once with no popup: the status reports the new
        // pin at 300,100, labelled 3.
        place(300, 100);
        assertEquals("complete new 10000 300,100 3", text("status"));
        assertEquals("완료 normal", text("action"));

        host.layer("focus").performClick();
        host.pump();
        Dialog alert = ShadowDialog.getLatestDialog();
        // An unknown focus key, zz, raises an alert whose message names it.
        assertTrue(((TextView) alert.findViewById(android.R.id.message)).getText().toString().contains("DevilImageMap No Key - zz"));
    }
}
