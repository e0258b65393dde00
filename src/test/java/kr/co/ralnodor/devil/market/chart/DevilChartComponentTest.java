/*
 * Checks how the k2_chart project draws its bars, lines and pie. Each chart view is drawn into a
 * Drawn canvas that records texts and, keyed by paint colour, its rectangles, circles and paths.
 * draw idles the main looper for a second before drawing the first child of a layer. APPLES and
 * PEARS are the two series' colours, so the checks count shapes per series. The second test
 * refreshes the data, then empties the sales list in the script's data to see the pie's slices go.
 */
package kr.co.ralnodor.devil.market.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.start.Host;

@RunWith(RobolectricTestRunner.class)
public class DevilChartComponentTest {
    /**
     * These colours must match the ones the project gives the two series, or rects.get returns
     * null for them.
     */
    static final int APPLES = Color.parseColor("#E53935");
    static final int PEARS = Color.parseColor("#9AB84E");

    /** What a chart draws: its texts, and its rectangles, circles and paths by colour. */
    static class Drawn extends Canvas {
        final List<String> texts = new ArrayList<>();
        /**
         * Rectangles are kept in draw order per colour, so index i is the i-th rectangle drawn in
         * that colour.
         */
        final Map<Integer, List<RectF>> rects = new HashMap<>();
        /**
         * Circles and paths are only counted per colour, not kept.
         */
        final Map<Integer, Integer> circles = new HashMap<>();
        final Map<Integer, Integer> paths = new HashMap<>();

        Drawn(View chart) {
            // The bitmap is the chart's size. chart.draw runs the view's own drawing against this
            // canvas; only the overloads overridden below are recorded.
            super(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888));
            chart.draw(this);
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
        }

        @Override
        public void drawRect(float left, float top, float right, float bottom, Paint paint) {
            rects.computeIfAbsent(paint.getColor(), c -> new ArrayList<>()).add(new RectF(left, top, right, bottom));
        }

        @Override
        public void drawCircle(float cx, float cy, float radius, Paint paint) {
            circles.merge(paint.getColor(), 1, Integer::sum);
        }

        @Override
        public void drawPath(Path path, Paint paint) {
            paths.merge(paint.getColor(), 1, Integer::sum);
        }
    }

    static Drawn draw(Host host, String layer) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return new Drawn(((ViewGroup) host.layer(layer)).getChildAt(0));
    }

    @Test
    public void barsGroupedByKeyLinesAndAPieWithPercentsFromTheDataPath() {
        Host host = new Host();
        host.launch(new File("src/test/resources/projects"), "k2_chart");

        Drawn bars = draw(host, "bars");
        assertTrue(bars.texts.containsAll(List.of("Jan", "Feb", "Mar", "Apples", "Pears")));
        List<RectF> apples = bars.rects.get(APPLES), pears = bars.rects.get(PEARS);
        // three bars each, and the legend's square
        assertEquals(4, apples.size());
        assertEquals(4, pears.size());
        // Bars alternate by key: for each month the apple bar ends at or before the pear bar
        // begins, and the pear bar at or before the next month's apple bar. The fourth rectangle,
        // the legend's, is not checked.
        for (int i = 0; i < 3; i++) {
            assertTrue(apples.get(i).right <= pears.get(i).left);
            if (i < 2) assertTrue(pears.get(i).right <= apples.get(i + 1).left);
        }
        // January's apple bar is taller than its pear bar.
        assertTrue(apples.get(0).height() > pears.get(0).height());

        Drawn lines = draw(host, "lines");
        assertTrue(lines.texts.containsAll(List.of("Jan", "Feb", "Mar", "Apples", "Pears")));
        // Each series is drawn as one path, and the apple series draws six circles.
        assertEquals(1, (int) lines.paths.get(APPLES));
        assertEquals(1, (int) lines.paths.get(PEARS));
        assertEquals(6, (int) lines.circles.get(APPLES));

        Drawn pie = draw(host, "pie");
        // The drawn texts serve as the failure message. Percentages carry one decimal and a space
        // before the sign, as in 62.5 %.
        assertTrue(pie.texts.toString(), pie.texts.containsAll(List.of("62.5 %", "37.5 %", "Apples", "Pears")));
    }

    @Test
    public void anUpdateRedrawsWithTheAxisMaximumAndNoBarForAMissingValue() {
        Host host = new Host();
        host.launch(new File("src/test/resources/projects"), "k2_chart");
        host.layer("refresh").performClick();
        host.pump();

        Drawn bars = draw(host, "bars");
        // After refresh the axis shows 20 among its labels along with the new months Apr and May.
        // Pears has one rectangle fewer than apples, as a missing value draws no bar.
        assertTrue(bars.texts.containsAll(List.of("Apr", "May", "20")));
        assertEquals(3, bars.rects.get(APPLES).size());
        assertEquals(2, bars.rects.get(PEARS).size());
        Drawn pie = draw(host, "pie");
        assertTrue(pie.texts.toString(), pie.texts.containsAll(List.of("20.0 %", "80.0 %")));
        // Keys with no rows give empty slices.
        DevilActivity screen = (DevilActivity) host.current();
        // The script's data is changed in place: sales.list becomes an empty array, and updateMeta
        // redraws, after which the 80.0 % slice is no longer drawn.
        NativeObject sales = (NativeObject) screen.data.get("sales");
        sales.put("list", sales, new NativeArray(0));
        screen.updateMeta();
        assertFalse(draw(host, "pie").texts.contains("80.0 %"));
    }
}
