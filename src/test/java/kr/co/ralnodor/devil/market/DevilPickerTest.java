/*
 * Checks a picker list in the k1_picker project through a Host. text reads a layer's first
 * TextView with zero-width spaces removed, list finds the RecyclerView inside picker_list, and
 * scrollRows drags it up with a Finger by whole rows. The first test picks a row by scrolling and
 * checks the shown value and the toast its script raises. The second presses go and rename, then
 * checks that the selected text and every visible row follow the renamed values.
 */
package kr.co.ralnodor.devil.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import kr.co.ralnodor.start.Host;

@RunWith(RobolectricTestRunner.class)
public class DevilPickerTest {

    static String text(View layer) {
        // Labels may carry zero-width spaces (U+200B); removing them lets the text compare to
        // plain strings.
        return ((TextView) ((ViewGroup) layer).getChildAt(0)).getText().toString().replace("\u200B", "");
    }

    static RecyclerView list(Host host) {
        return (RecyclerView) ((ViewGroup) host.layer("picker_list")).getChildAt(0);
    }

    /** Drags the list up by that many rows (and the touch slop) and lets go. */
    static void scrollRows(Host host, int rows) {
        RecyclerView list = list(host);
        // Row height is read from the first visible child, so every row is taken to be that tall;
        // an empty list would throw here.
        int cell = list.getChildAt(0).getHeight();
        float slop = ViewConfiguration.get(list.getContext()).getScaledTouchSlop();
        // The touch slop is added because the first slop's worth of movement only turns the touch
        // into a drag and does not scroll. With 2 rows of 50 px and a slop of 8, the finger goes
        // from y 150 to 42.
        new Finger(host.current()).drag(Finger.on(list, 100, 150), Finger.on(list, 100, 150 - rows * cell - slop));
        host.pump();
    }

    @Test
    public void theListShowsTheWatchedRowAndAPickWritesItsKeyAndRunsTheScript() {
        Host host = new Host();
        host.launch(new File("src/test/resources/projects"), "k1_picker");
        // The watched value starts at 2022, so scrolling two rows selects 2024, and the selection
        // script's toast names it.
        assertEquals("Year 2022", text(host.layer("picker_selected_text")));

        scrollRows(host, 2);
        assertEquals("Year 2024", text(host.layer("picker_selected_text")));
        assertEquals("chose 2024", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutASelectionScriptTheNextUpdateRedrawsTheRowsAndScrollsToTheWatchedValue() {
        Host host = new Host();
        host.launch(new File("src/test/resources/projects"), "k1_picker");
        host.layer("go").performClick();
        host.pump();
        scrollRows(host, 1);
        assertEquals("Year 2023", text(host.layer("picker_selected_text")));

        host.layer("rename").performClick();
        host.pump();
        // After rename the text reads Y2021, not the 2023 picked before: the redraw scrolled back
        // to the watched value. Each visible row is then checked for the new Y2 form, with the
        // row's text as the failure message.
        assertEquals("Y2021", text(host.layer("picker_selected_text")));
        RecyclerView list = list(host);
        for (int i = 0; i < list.getChildCount(); i++) {
            assertTrue(text(list.getChildAt(i)), text(list.getChildAt(i)).startsWith("Y2"));
        }
    }
}
