/*
 * Drives the map screen of the k8_map test project through its buttons and checks each result two
 * ways: by reading the "camera" and "status" texts, and by drawing the map onto a recording
 * canvas. Each test launches the project on a new Host and taps "add" first, so markers and
 * circles exist before anything is read. A marker's place is found from where its title was drawn,
 * so a Drawn record must be made again after each change before markers are compared or tapped.
 */
package kr.co.ralnodor.devil.market.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.ralnodor.devil.market.Finger;
import kr.co.ralnodor.start.Host;

@RunWith(RobolectricTestRunner.class)
public class DevilGoogleMapMarketComponentTest {

    /** What the map draws: marker titles at their markers, and the circles by colour. */
    static class Drawn extends Canvas {
        /**
         * Keyed by title text, so if the same title is drawn twice only its last position is kept.
         */
        final Map<String, PointF> titles = new HashMap<>();
        final List<Integer> circleColors = new ArrayList<>();

        Drawn(View map) {
            // The map must already be laid out: Bitmap.createBitmap throws when the width or
            // height is zero.
            super(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888));
            // Drawing runs in the constructor, so a Drawn is complete as soon as it exists and
            // never sees later changes.
            map.draw(this);
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            titles.put(text, new PointF(x, y));
        }

        @Override
        public void drawCircle(float cx, float cy, float radius, Paint paint) {
            // Forcing full alpha lets a translucent fill compare equal to the opaque colour that
            // Color.parseColor gives for "#1E88E5".
            circleColors.add(paint.getColor() | 0xFF000000);
        }
    }

    Host host;

    String text(String layer) {
        // Zero-width spaces are stripped so the text can be compared with plain strings.
        return ((TextView) ((ViewGroup) host.layer(layer)).getChildAt(0)).getText().toString().replace("\u200B", "");
    }

    View map() {
        return ((ViewGroup) host.layer("map")).getChildAt(0);
    }

    void click(String layer) {
        host.layer(layer).performClick();
        // Pumping after the click lets the work the click posted finish before anything is read.
        host.pump();
    }

    /** Where the marker with this title stands on the screen (its title is written below it). */
    float[] marker(Drawn drawn, String title) {
        PointF at = drawn.titles.get(title);
        // The point lies 24 dp above the title's baseline, turned into pixels by the density: 24
        // px at density 1.0, 72 px at 3.0.
        return Finger.on(map(), at.x, at.y - 24 * map().getResources().getDisplayMetrics().density);
    }

    @Test
    public void markersAndACircleAddedByScriptShowAndATappedMarkerIsReported() {
        host = new Host();
        host.launch(new File("src/test/resources/projects"), "k8_map");
        click("add");
        // The camera text has the form "latitude,longitude zoom".
        assertEquals("37.5670,126.9790 16", text("camera"));
        Drawn drawn = new Drawn(map());
        assertEquals(2, drawn.titles.size());
        // Counts the drawCircle calls whose colour, once made opaque, is that blue.
        assertEquals(2, drawn.circleColors.stream().filter(c -> c == Color.parseColor("#1E88E5")).count());

        float[] shop = marker(drawn, "Shop");
        // A down and an up at the same point make a tap on the marker.
        new Finger(host.current()).down(shop).up(shop);
        host.pump();
        assertEquals("click shop Shop", text("status"));
    }

    @Test
    public void markersChangeByKeyAndADragMovesTheCamera() {
        host = new Host();
        host.launch(new File("src/test/resources/projects"), "k8_map");
        click("add");
        PointF home = new Drawn(map()).titles.get("Home");
        click("change");
        Drawn drawn = new Drawn(map());
        // home moved south and renamed, park added, shop replaced under its key
        assertEquals(List.of("New home", "Park", "Shop 2"), drawn.titles.keySet().stream().sorted().toList());
        // Half a pixel of slack on x: the home marker moved only south, so its x stays the same.
        assertEquals(home.x, drawn.titles.get("New home").x, 0.5f);
        assertTrue(drawn.titles.get("New home").y > home.y);

        click("remove");
        drawn = new Drawn(map());
        assertEquals(List.of("New home", "Shop 2"), drawn.titles.keySet().stream().sorted().toList());
        assertEquals(0, drawn.circleColors.stream().filter(c -> c == Color.parseColor("#1E88E5")).count());

        // A 60 px drag to the right along the row y = 100.
        float[] from = Finger.on(map(), 100, 100), to = Finger.on(map(), 160, 100);
        new Finger(host.current()).down(from).move(from, to, 4, 20).up(to);
        host.pump();
        // dragged east by 60 px: the camera looks further west, at the same latitude and zoom
        String[] camera = text("camera").split("[, ]");
        assertEquals("37.5670", camera[0]);
        assertTrue(Double.parseDouble(camera[1]) < 126.979);
        assertEquals("16", camera[2]);
    }
}
