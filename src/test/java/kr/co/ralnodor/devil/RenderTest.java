/*
 * Checks how e2_render is laid out and painted on a 360 × 640 dp screen, and under a tablet
 * qualifier in one test. It covers where the header, footer, inside footer and fixed layer go;
 * layer margins, sizes and alpha; sibling links, gravity, gradients, borders and shadows; and the
 * fit-to-screen, landscape and tablet variants. Layers are found by their wcName tag, inside a
 * given container with Screens.find or through host.layer. One case builds views and a
 * WildCardMeta by hand to measure a horizontal chain directly.
 */
package kr.co.ralnodor.devil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.start.Host;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class RenderTest {

    @Test
    public void screenShowsHeaderFooterInsideFooterFixedLayerAndBody() {
        Host host = Screens.launch("e2_render");
        DevilActivity screen = (DevilActivity) host.current();
        assertNotNull(Screens.find(screen, R.id.header, "head_box"));
        assertNotNull(Screens.find(screen, R.id.footer, "dark_foot"));
        assertNull(host.layer("foot_box"));
        assertNotNull(Screens.find(screen, R.id.inside_footer, "inside_box"));
        assertNotNull(Screens.find(screen, R.id.devil_fix_layer, "pinned"));
        View box = host.layer("box");
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) box.getLayoutParams();
        assertEquals(10, lp.leftMargin);
        assertEquals(20, lp.topMargin);
        assertEquals(100, lp.width);
        assertEquals(50, lp.height);
        assertEquals(4, lp.rightMargin);
        assertEquals(0.5f, box.getAlpha(), 0.001f);
    }

    @Test
    public void layoutRulesPlaceAndPaintTheLayers() throws Exception {
        Host host = Screens.launch("e2_render");
        View box = host.layer("box");
        assertEquals(10, box.getLeft());
        // next follows box to the right: box's left of 10, width of 100 and right margin of 4,
        // plus 6, sum to 120.
        assertEquals(10 + 100 + 4 + 6, host.layer("next").getLeft());
        assertEquals(20, host.layer("next").getTop());
        // below sits under box: the top of 20, the height of 50 and 10 more give 80.
        assertEquals(20 + 50 + 10, host.layer("below").getTop());
        // A match_h layer fills the gap between the sibling above it and the one below it, measured from their last places.
        host.layer("g_fill").requestLayout();
        host.advance(50);
        assertEquals("20..100", host.layer("g_fill").getTop() + ".." + host.layer("g_fill").getBottom());
        FrameLayout.LayoutParams right = (FrameLayout.LayoutParams) host.layer("right").getLayoutParams();
        assertEquals(Gravity.TOP | Gravity.RIGHT, right.gravity);
        assertEquals(0, right.leftMargin);
        assertEquals(80, right.topMargin);
        assertNotNull(((WildCardFrameLayout) host.layer("grad")).gradientInfo);
        WildCardFrameLayout rounded = (WildCardFrameLayout) host.layer("rounded");
        assertTrue(rounded.isBorderRound());
        assertEquals(Color.BLUE, rounded.getBorderColor());
        assertEquals(Color.GREEN, rounded.getFillcolor());
        assertEquals(8f, rounded.getBorderRoundCorner(), 0.01f);
        View shadowed = host.layer("shadowed");
        // The shadow is recorded in the parent's shadowPaint map, keyed by the shadowed child, not
        // on the child itself.
        assertNotNull(((WildCardFrameLayout) shadowed.getParent()).shadowPaint.get(shadowed));
        // A leftward link from a hidden layer measures the next one to its left, where layout puts it.
        WildCardMeta meta = new WildCardMeta();
        View hidden = new View(host.current()), left = new View(host.current());
        hidden.setLayoutParams(new FrameLayout.LayoutParams(50, 20));
        hidden.setVisibility(View.GONE);
        left.setLayoutParams(new FrameLayout.LayoutParams(80, 20));
        left.measure(View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY));
        // hidden is GONE with width 50, and left is measured at 80 × 20 and linked with 8 in the
        // horizontal-previous direction. With 300 available, the chain measure must put 300 in
        // size.w.
        meta.addNextChain(hidden, left, 8, WildCardMeta.NEXT_TYPE_HORIZONTAL_PREV);
        // Size is an inner class of WildCardFrameLayout, so an existing frame layout, box, is
        // needed to create one.
        WildCardFrameLayout.Size size = ((WildCardFrameLayout) box).new Size();
        meta.getMeasureWidthOfChain(hidden, 300, 0, size);
        assertEquals(300, size.w);
        // A screen whose root layer can't be built opens with that layer empty; the error is reported.
        DevilActivity broken = (DevilActivity) Screens.open(host, "4");
        assertEquals(broken.findViewById(R.id.contentView), broken.getMainWc().getParent());
    }

    @Test
    public void fitToScreenClipsTheBlockAndLandscapeScreensUseTheirVariantAndTextSize() {
        Host host = Screens.launch("e2_render");
        DevilActivity fit = (DevilActivity) Screens.open(host, "2");
        // 640 matches the height qualifier of this configuration, and fit to screen must keep the
        // tall layer within it; the root still hangs directly under contentView.
        assertTrue(host.layer("tall").getLayoutParams().height <= 640);
        assertEquals(fit.findViewById(R.id.contentView), fit.getMainWc().getParent());
        Screens.open(host, "3");
        // Screen 3 uses its landscape variant, which has landscape_only at text size 17 and no
        // portrait_only layer.
        assertEquals(17f, Screens.textView(host.layer("landscape_only")).getTextSize(), 0.01f);
        assertNull(host.layer("portrait_only"));
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp-xlarge")
    public void tabletsUseTheTabletVariantAndTextSize() {
        Host host = Screens.launch("e2_render");
        // On the xlarge configuration, the tablet variant's size of 16 is scaled by display
        // density, and the default variant's box layer is absent.
        assertEquals(16f * host.current().getResources().getDisplayMetrics().density, Screens.textView(host.layer("tablet_only")).getTextSize(), 0.01f);
        assertNull(host.layer("box"));
    }
}
