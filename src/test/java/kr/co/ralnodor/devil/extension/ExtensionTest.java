/*
 * Launches the e8_extension screen at a fixed 360x640 dp size and checks its extension views.
 * These are a banner pager with dots and a count label, star ratings, text inputs, a checkbox,
 * progress bars, a live video, a tab strip and a countdown clock. Each view is reached by its
 * script layer name: the layer is a group whose first child is the component. Script state is read
 * from the DevilActivity's data map. Pager and timer changes go through the main looper, so the
 * tests pump or idle it before reading.
 */
package kr.co.ralnodor.devil.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.Screens;
import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.devil.view.WildCardEditText;
import kr.co.ralnodor.devil.view.WildCardStrip;
import kr.co.ralnodor.devil.view.WildCardViewPager;
import kr.co.ralnodor.start.Host;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ExtensionTest {

    /**
     * The component is the first child of the layer's group.
     */
    static View child(Host host, String layer) {
        return ((ViewGroup) host.layer(layer)).getChildAt(0);
    }

    /**
     * Reads a key from the running DevilActivity's script data, where the components write their
     * bound values.
     */
    static Object data(Host host, String key) {
        return ((DevilActivity) host.current()).data.get(key);
    }

    static FrameLayout.LayoutParams params(Host host, String layer) {
        return (FrameLayout.LayoutParams) host.layer(layer).getLayoutParams();
    }

    @Test
    public void extensionComponentsShowTheirData() {
        Host host = Screens.launch("e8_extension");
        WildCardViewPager banner = (WildCardViewPager) child(host, "banner");
        // Three dots match three banner pages, and the count label starts at "1 / 3".
        ExtensiblePageIndicator dots = ((BillBoardPagerControl) child(host, "dots")).getPageIndicator();
        assertEquals(3, dots.count);
        assertEquals("1 / 3", ((TextView) child(host, "count")).getText().toString());
        // Moving to index 2 and pumping moves the dot to 2 and the label to the one-based "3 / 3".
        banner.setCurrentItem(2);
        host.pump();
        assertEquals(2, dots.current);
        assertEquals("3 / 3", ((TextView) child(host, "count")).getText().toString());
        // A refresh click keeps the page the pager is on instead of resetting to the first.
        host.layer("refresh").performClick();
        assertEquals("3 / 3", ((TextView) child(host, "count")).getText().toString());
        LinearLayout stars = (LinearLayout) child(host, "stars");
        StringBuilder shown = new StringBuilder();
        // Collects the wcName tags of the visible star views; hidden stars add nothing.
        for (int i = 0; i < stars.getChildCount(); i++) {
            shown.append(stars.getChildAt(i).getVisibility() == View.VISIBLE ? stars.getChildAt(i).getTag(R.id.wcName) + " " : "");
        }
        // Three full stars, one half and one empty.
        assertEquals("full full full half empty ", shown.toString());
        // Without a step (select6) each star counts 1.
        LinearLayout stars2 = (LinearLayout) child(host, "stars2");
        shown.setLength(0);
        for (int i = 0; i < stars2.getChildCount(); i++) {
            shown.append(stars2.getChildAt(i).getVisibility() == View.VISIBLE ? stars2.getChildAt(i).getTag(R.id.wcName) + " " : "");
        }
        assertEquals("full2 full2 full2 half2 empty2 ", shown.toString());
        WildCardEditText name = (WildCardEditText) child(host, "name_input");
        name.setText("Jonathan");
        // The field keeps five characters, so "Jonathan" is stored as "Jonat".
        assertEquals("Jonat", data(host, "name"));
        assertEquals(View.GONE, host.layer("on").getVisibility());
        assertEquals("N", data(host, "agree"));
        // The click turns agree from N to Y, shows the on layer, and toasts the new value.
        host.layer("check").performClick();
        assertEquals(View.VISIBLE, host.layer("on").getVisibility());
        assertEquals("Y", ShadowToast.getTextOfLatestToast());
        // The bars' starting layout: fill 60 wide, thumb at 50, vertical fill 50 high and 150 from
        // the top.
        assertEquals(60, params(host, "fill").width);
        assertEquals(50, params(host, "thumb").leftMargin);
        assertEquals(50, params(host, "vfill").height);
        assertEquals(150, params(host, "vfill").topMargin);
        VideoView live = (VideoView) ((ViewGroup) child(host, "live")).getChildAt(0);
        // The live video plays the URI held in url1.
        assertEquals(data(host, "url1").toString(), shadowOf(live).getVideoURIString());
    }

    @Test
    public void inputKindsScriptsAndProgressDrag() throws Exception {
        Host host = Screens.launch("e8_extension");
        WildCardEditText name = (WildCardEditText) child(host, "name_input");
        name.setText("Ann");
        assertEquals("Ann", data(host, "changed"));
        // Done on the keyboard runs the submit script with the current text.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Ann", data(host, "submitted"));
        // pw is a password field, phone is a phone-number field, and memo below is multi-line.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, ((TextView) child(host, "pw")).getInputType());
        assertEquals(InputType.TYPE_CLASS_PHONE, ((TextView) child(host, "phone")).getInputType());
        // commas that pass the field's length keep the cursor at the end of what stays
        WildCardEditText amount = (WildCardEditText) child(host, "phone");
        // With a limit of 5 and auto comma on, the comma form of 12345 is longer than the limit,
        // yet the cursor still lands at 5.
        amount.setMaxLength(5);
        amount.setAutoComma(true);
        amount.setText("12345");
        assertEquals(5, amount.getSelectionStart());
        assertTrue((((TextView) child(host, "memo")).getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0);
        View bar = host.layer("bar");
        long t = SystemClock.uptimeMillis();
        // Dragging from x 60 to 100 widens the fill to 100 and sets volume to 50 during the move;
        // dragged reports 50 once the finger lifts.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 60, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 10, 0));
        assertEquals(100, params(host, "fill").width);
        assertEquals(50, ((Number) data(host, "volume")).intValue());
        Thread.sleep(150);
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, 10, 0));
        assertEquals(50, ((Number) data(host, "dragged")).intValue());
        // A tap at the middle of a 300 wide bar at margin 20 jumps to 50.
        View tapBar = host.layer("tbar");
        t = SystemClock.uptimeMillis();
        // x 170 is 150 past the margin of 20, which is half of 300, so the tap reports 50.
        tapBar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 170, 10, 0));
        tapBar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 170, 10, 0));
        assertEquals(50, ((Number) data(host, "tap")).intValue());
        // A vertical bar, full at the top, takes a tap a quarter down its 200 as 75.
        View vbar = host.layer("vbar");
        t = SystemClock.uptimeMillis();
        // y 50 is a quarter of 200, and with full at the top that gives 100 - 25 = 75.
        vbar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 50, 0));
        vbar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 10, 50, 0));
        assertEquals(75, ((Number) data(host, "level")).intValue());
    }

    @Test
    public void tabStripFollowsThePagerAndTimersCountDown() {
        Host host = Screens.launch("e8_extension");
        WildCardViewPager banner = (WildCardViewPager) child(host, "banner");
        ViewGroup wrapper = (ViewGroup) host.layer("tabs");
        // The strip is the last child of the tabs layer, and its first child is the row of tab
        // labels.
        LinearLayout tabs = (LinearLayout) ((WildCardStrip) wrapper.getChildAt(wrapper.getChildCount() - 1)).getChildAt(0);
        assertEquals("two", ((TextView) tabs.getChildAt(1)).getText().toString());
        banner.setCurrentItem(1);
        host.pump();
        // Selecting page 1 colors tab 1 red and leaves the others #888888.
        assertEquals(Color.RED, ((TextView) tabs.getChildAt(1)).getCurrentTextColor());
        assertEquals(Color.parseColor("#888888"), ((TextView) tabs.getChildAt(0)).getCurrentTextColor());
        // Clicking a tab moves the pager to that page.
        tabs.getChildAt(2).performClick();
        assertEquals(2, banner.getCurrentItem());
        // The clock starts at 01:05 and drops one second per simulated second.
        assertEquals("01:05", Screens.text(host, "clock"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("01:03", Screens.text(host, "clock"));
        // t_set puts the clock at 01:30, pause holds it through 3 seconds, resume counts on from
        // there, and reset returns it to 01:30.
        host.layer("t_set").performClick();
        assertEquals("01:30", Screens.text(host, "clock"));
        host.layer("t_pause").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("01:30", Screens.text(host, "clock"));
        host.layer("t_resume").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("01:29", Screens.text(host, "clock"));
        host.layer("t_reset").performClick();
        assertEquals("01:30", Screens.text(host, "clock"));
    }
}
