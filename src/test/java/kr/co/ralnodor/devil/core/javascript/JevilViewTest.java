/*
 * Exercises the s5_view project's view hooks from its scripts: label redraws, focus and the soft
 * keyboard, text callbacks, list scrolling and drag events, the pager index and video auto-play.
 * Each test finds the real Android view inside a named layer and triggers the script with a tap.
 * It then moves the clock with later and checks both the view's state and the messages the
 * callbacks show.
 */
package kr.co.ralnodor.devil.core.javascript;

import static kr.co.ralnodor.devil.core.javascript.JevilRun.showed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.VideoView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import kr.co.ralnodor.devil.view.WildCardEditText;
import kr.co.ralnodor.devil.view.WildCardVideoView;

/** S5: redraws, focus and the keyboard, text, list, pager and video events, from the screen's scripts. */
@RunWith(RobolectricTestRunner.class)
public class JevilViewTest {

    /**
     * Each named layer holds its widget as the first child, so this unwraps it; the cast fails if
     * the layer is not a ViewGroup.
     */
    private static View child(View layer) {
        return ((ViewGroup) layer).getChildAt(0);
    }

    @Test
    public void updateUpdateThisAndSetTextRedrawTheScreen() {
        JevilRun app = new JevilRun("s5_view");
        assertEquals("start", app.textOf("label"));
        // Three buttons redraw the same label in turn, so each result must replace the one before.
        app.tap("update");
        assertEquals("updated", app.textOf("label"));
        app.tap("update_this");
        assertEquals("this", app.textOf("label"));
        app.tap("set_text");
        assertEquals("direct", app.textOf("label"));
    }

    @Test
    public void focusTheKeyboardAndTheTextCallbacks() {
        JevilRun app = new JevilRun("s5_view");
        WildCardEditText field = (WildCardEditText) child(app.host.layer("field"));
        InputMethodManager keyboard = (InputMethodManager) app.screen().getSystemService(Context.INPUT_METHOD_SERVICE);
        // watch is tapped before focus so the callbacks are in place when focus changes.
        app.tap("watch");
        app.tap("focus");
        assertTrue(field.hasFocus());
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        // A 20 ms wait lets the focus message arrive, since the test does not expect it at once.
        app.later(20);
        assertTrue(showed("focus true"));
        // Typing into the field both fires the text callback and writes the text to the screen
        // data under name.
        field.setText("abc");
        assertTrue(showed("typed abc"));
        assertEquals("abc", app.screen().data.get("name"));
        app.tap("hide");
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    @Test
    public void listsScrollToAnItemAndReportTheEndAndTheDrag() {
        JevilRun app = new JevilRun("s5_view");
        RecyclerView list = (RecyclerView) child(app.host.layer("items"));
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        app.tap("scroll_to");
        app.later(100);
        // This only requires item 20 to be somewhere in the visible range, not at a given edge.
        assertTrue(layout.findFirstVisibleItemPosition() <= 20 && 20 <= layout.findLastVisibleItemPosition());
        app.tap("scroll_up");
        app.later(100);
        assertEquals(0, layout.findFirstVisibleItemPosition());

        app.tap("scroll_cb");
        // The drag is made by hand: finger down near the bottom, ten moves of 300 px each 10 ms
        // apart, then a jump to 3000 px up and a release, which flings the list to its end.
        long t = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f;
        float y = list.getHeight() - 1;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, y - 300 * i, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, x, y - 3000, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1010, MotionEvent.ACTION_UP, x, y - 3000, 0));
        app.later(100);
        // 29 is the last position the test expects once the drag reaches the end, which must also
        // fire the end and drag callbacks.
        assertEquals(29, layout.findLastVisibleItemPosition());
        assertTrue(showed("end"));
        assertTrue(showed("dragged"));
    }

    @Test
    public void thePagerIndexIsReadSetAndReportedToTheCallbackFromTheStart() {
        JevilRun app = new JevilRun("s5_view");
        ViewPager pager = (ViewPager) child(app.host.layer("pager"));
        app.tap("page_get");
        assertTrue(showed("page 0"));
        // page_set moves to page 2, and the 500 ms wait lets the page change settle before the
        // pager and the callback are checked.
        app.tap("page_set");
        app.later(500);
        assertEquals(2, pager.getCurrentItem());
        assertTrue(showed("pager 2"));
        app.tap("page_get");
        assertTrue(showed("page 2"));
    }

    @Test
    public void videoAutoPlayStartsTheCentredVideoAndReadyIsReported() throws Exception {
        JevilRun app = new JevilRun("s5_view");
        WildCardVideoView video = (WildCardVideoView) child(app.host.layer("video"));
        VideoView player = null;
        // The video wrapper holds other children too, so the VideoView is picked by type; if there
        // are several, the last one wins.
        for (int i = 0; i < video.getChildCount(); i++) {
            if (video.getChildAt(i) instanceof VideoView) {
                player = (VideoView) video.getChildAt(i);
            }
        }
        app.tap("video_cb");
        // After 700 ms the auto-play logic must have started the centred video.
        app.later(700);
        assertEquals(ShadowVideoView.START, shadowOf(player).getCurrentVideoState());
        // Registers a 1000 ms clip with no preparation delay, so the shadow can prepare a
        // MediaPlayer for it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("clip"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayer media = new MediaPlayer();
        media.setDataSource("clip");
        media.prepare();
        // Calls the VideoView's own info listener through reflection with the render-start event,
        // as a real first frame would; pump then runs the posted work so the ready callback shows.
        MediaPlayer.OnInfoListener info = ReflectionHelpers.getField(player, "mOnInfoListener");
        info.onInfo(media, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        app.host.pump();
        assertTrue(showed("video ready"));
    }
}
