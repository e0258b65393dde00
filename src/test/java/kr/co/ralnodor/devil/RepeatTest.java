/*
 * Tests the repeat layouts of e6_repeat: rows, grids, wrapped tags, recycler lists, pagers with
 * looping and auto-swipe, and a vertical list with a sticky row, pull to refresh and load-more.
 * Three helpers read state. child takes a layer's first child, page finds the shown page by
 * matching each child's wcVpPosition tag to the pager's raw current item, and drag sends a
 * ten-step vertical swipe. Timed behaviour is driven by idling the main looper.
 */
package kr.co.ralnodor.devil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;

import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.devil.view.WildCardGridView;
import kr.co.ralnodor.devil.view.WildCardViewPager;
import kr.co.ralnodor.start.Host;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class RepeatTest {

    /**
     * A repeat layer holds its built container as its first child.
     */
    static View child(Host host, String layer) {
        return ((ViewGroup) host.layer(layer)).getChildAt(0);
    }

    /** The text of the page the pager shows. */
    static String page(ViewPager pager) {
        // ViewPager keeps neighbouring pages as children too, so the shown page is the one whose
        // wcVpPosition tag equals getRawCurrentItem; null is returned when no child matches.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (((Integer) pager.getChildAt(i).getTag(R.id.wcVpPosition)) == ((WildCardViewPager) pager).getRawCurrentItem()) {
                return Screens.textView(pager.getChildAt(i)).getText().toString().replace("\u200B", "");
            }
        }
        return null;
    }

    static void drag(View view, float fromY, float toY) {
        // All events share the down time t. Ten moves, 10 ms apart, step evenly from fromY to toY
        // at x 50, and the up comes at t + 120.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 50, fromY + (toY - fromY) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 50, toY, 0));
    }

    @Test
    public void repeatsBuildOneItemPerElementInEachLayout() {
        Host host = Screens.launch("e6_repeat");
        LinearLayout row = (LinearLayout) child(host, "row");
        // the last element is not an object: its item is built and left unbound
        assertEquals(8, row.getChildCount());
        assertEquals(5, ((LinearLayout.LayoutParams) row.getChildAt(1).getLayoutParams()).leftMargin);
        assertEquals("i6", Screens.textView(row.getChildAt(6)).getText().toString().replace("\u200B", ""));
        WildCardGridView grid = (WildCardGridView) child(host, "grid");
        assertEquals(3, grid.getChildCount());
        assertEquals(3, ((ViewGroup) grid.getChildAt(0)).getChildCount());
        // an element that is not an object, whose cell can't be built, is an empty cell
        assertEquals(2, ((ViewGroup) grid.getChildAt(2)).getChildCount());
        ViewGroup tags = (ViewGroup) host.layer("tags");
        // The first tag starts at margin 0. At least one visible tag must have a positive top
        // margin, which shows the tags wrapped onto a further line.
        assertEquals(0, ((FrameLayout.LayoutParams) tags.getChildAt(0).getLayoutParams()).leftMargin);
        boolean wrapped = false;
        for (int i = 0; i < tags.getChildCount(); i++) {
            wrapped |= tags.getChildAt(i).getVisibility() == View.VISIBLE && ((FrameLayout.LayoutParams) tags.getChildAt(i).getLayoutParams()).topMargin > 0;
        }
        assertTrue(wrapped);
        assertEquals(7, ((RecyclerView) child(host, "hlist")).getAdapter().getItemCount());
        ViewPager strings = (ViewPager) child(host, "strings");
        assertEquals("alpha", page(strings));
        // host.pump lets the page change be processed before page and the moved layer are read.
        strings.setCurrentItem(1);
        host.pump();
        assertEquals("beta", page(strings));
        assertEquals("beta shown", Screens.text(host, "moved"));
        // New data of another length is counted from the new data.
        DevilActivity screen = (DevilActivity) host.current();
        screen.data.put("words", screen.data, new NativeArray(new Object[] {"alpha", "beta", "gamma"}));
        screen.updateMeta();
        // Index 2 exists only in the new three-element array, so reaching gamma shows the count
        // was refreshed by updateMeta.
        strings.setCurrentItem(2);
        host.pump();
        assertEquals("gamma", page(strings));
    }

    @Test
    public void pagersMarkTheSelectedPageLoopAndSwipeByThemselves() {
        Host host = Screens.launch("e6_repeat");
        WildCardViewPager pager = (WildCardViewPager) child(host, "pager");
        // The looping pager reports 2000 pages and starts at raw item 70, which shows element 0
        // with selected at 1. Raw 71 shows element 1 with selected at 2.
        assertEquals(2000, pager.getAdapter().getCount());
        assertEquals(70, pager.getRawCurrentItem());
        assertEquals("i0", page(pager));
        assertEquals("1", Screens.text(host, "selected"));
        pager.setCurrentItem(71);
        host.pump();
        assertEquals("i1", page(pager));
        assertEquals("2", Screens.text(host, "selected"));
        WildCardViewPager auto = (WildCardViewPager) child(host, "auto");
        int shown = auto.getRawCurrentItem();
        // Auto-swipe moves one page within 3.1 s; after it is turned off, a longer 6.1 s passes
        // with no move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals(shown + 1, auto.getRawCurrentItem());
        auto.setAutoSwipe(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6100));
        assertEquals("auto-swipe turned off stays off", shown + 1, auto.getRawCurrentItem());
        // Auto-swipe turned on before the pager has its pages starts once they come.
        WildCardViewPager late = new WildCardViewPager(host.current());
        ((ViewGroup) host.layer("auto").getParent()).addView(late, new FrameLayout.LayoutParams(300, 40));
        late.setAutoSwipe(true);
        // The adapter arrives after setAutoSwipe(true). Each page adds itself to the container in
        // instantiateItem, and isViewFromObject matches the view it returns.
        late.setAdapter(new PagerAdapter() {
            @Override public int getCount() { return 3; }
            @Override public boolean isViewFromObject(View view, Object object) { return view == object; }
            @Override public Object instantiateItem(ViewGroup container, int position) {
                View page = new View(container.getContext());
                container.addView(page);
                return page;
            }
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals(1, late.getRawCurrentItem());
    }

    @Test
    public void listsKeepTheStickyRowRefreshOnPullAndLoadMoreAtTheEnd() throws Exception {
        Host host = Screens.launch("e6_repeat");
        DevilActivity screen = (DevilActivity) Screens.open(host, "2");
        // The list is reached through the WildCardMeta stored on the main view under wcMeta. The
        // sticky row is the layer's second child and starts hidden.
        WildCardMeta meta = (WildCardMeta) screen.getMainWc().getTag(R.id.wcMeta);
        RecyclerView list = meta.getListView("vlist");
        View sticky = ((ViewGroup) host.layer("vlist")).getChildAt(1);
        assertEquals(View.GONE, sticky.getVisibility());
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.getParent();
        drag(swipe, 10, 400);
        assertTrue(swipe.isRefreshing());
        // Robolectric draws no frames, so the spinner's animation never ends: its end hands over to the listener.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertFalse(swipe.isRefreshing());
        host.idleUntil(() -> "yes".equals(((NativeObject) screen.data).get("refreshed")));
        // Dragging the list up from 95 to -800 scrolls to its end, which sets more; after that
        // scroll the sticky row is shown.
        drag(list, 95, -800);
        host.idleUntil(() -> "yes".equals(((NativeObject) screen.data).get("more")));
        assertEquals(View.VISIBLE, sticky.getVisibility());
        // A row that is not an object is a bind error, reported like the others.
        screen.data.put("rows", screen.data, new NativeArray(new Object[] {((NativeArray) screen.data.get("rows")).get(0), "plain"}));
        screen.updateMeta();
        // Measuring and laying out at 1080 × 300 binds the visible rows, including the plain
        // string, and the adapter still counts both elements.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 300);
        assertEquals(2, list.getAdapter().getItemCount());
    }
}
