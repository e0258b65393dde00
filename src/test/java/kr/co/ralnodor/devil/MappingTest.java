/*
 * Checks the mapping syntax and conditions of the e4_mapping project. Each test launches the
 * project through Screens.launch and reads a named layer's shown text, visibility or colours.
 * MappingSyntaxInterpreter.interpret is also called directly on hand-built Rhino objects to check
 * absent lists, absent numbers and list elements that are not objects. The first test also taps
 * the push and shift layers and checks the repeated rows that follow.
 */
package kr.co.ralnodor.devil;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kr.co.ralnodor.start.Host;

@RunWith(RobolectricTestRunner.class)
public class MappingTest {

    @Test
    public void mappingSyntaxBindsPathsLiteralsAndFunctions() {
        Host host = Screens.launch("e4_mapping");
        assertEquals("Lee", Screens.text(host, "path"));
        assertEquals("Fixed", Screens.text(host, "literal"));
        assertEquals("Lee has 3", Screens.text(host, "concat"));
        assertEquals("1,234", Screens.text(host, "comma"));
        assertEquals("LEE", Screens.text(host, "replace"));
        assertEquals("a+b%26c", Screens.text(host, "enc"));
        assertEquals("2", Screens.text(host, "selected"));
        assertEquals("an absent list counts as no selection", "1", MappingSyntaxInterpreter.interpret("selected_index(nothing)", new NativeObject()));
        assertEquals("a missing number adds nothing", " won", MappingSyntaxInterpreter.interpret("/comma(nothing)+' won'", new NativeObject()));
        // The list holds a plain string and then an object marked WC_SELECTED Y. The expected 2 is
        // the chosen object's place counted from one, so the skipped string still takes a
        // position.
        NativeObject mixed = new NativeObject(), chosen = new NativeObject();
        chosen.put("WC_SELECTED", chosen, "Y");
        mixed.put("list", mixed, new NativeArray(new Object[] {"x", chosen}));
        assertEquals("an element that is not an object is passed over", "2", MappingSyntaxInterpreter.interpret("selected_index(list)", mixed));
        assertEquals("", Screens.text(host, "missing"));
        // The rows layer holds one container as its first child, and that container's children are
        // the built rows, in data order.
        ViewGroup rows = (ViewGroup) ((ViewGroup) host.layer("rows")).getChildAt(0);
        assertEquals("0:x", Screens.textView(rows.getChildAt(0)).getText().toString().replace("\u200B", ""));
        assertEquals("1:y", Screens.textView(rows.getChildAt(1)).getText().toString().replace("\u200B", ""));
        assertEquals("50%", Screens.text(host, "rate"));
        assertEquals("1,234.56", Screens.text(host, "ratio"));
        // A column of rows stands where its template does, once: template at (16, 20).
        int[] list = new int[2], row = new int[2];
        host.layer("rows").getLocationInWindow(list);
        rows.getChildAt(0).getLocationInWindow(row);
        // Both offsets go through convertSketchToPixel, so the expected 16 and 20 follow the test
        // screen's density. The row's window position minus the list's gives its offset inside the
        // list.
        int dp16 = WildCardConstructor.convertSketchToPixel(host.current(), 16);
        assertEquals(dp16 + "," + WildCardConstructor.convertSketchToPixel(host.current(), 20), (row[0] - list[0]) + "," + (row[1] - list[1]));
        // After push a third row, 2:z, exists. After shift the remaining rows read 0:y and 1:z, so
        // each label carries the row's current index, not the one it was built with.
        host.layer("push").performClick();
        assertEquals("2:z", Screens.textView(rows.getChildAt(2)).getText().toString().replace("\u200B", ""));
        host.layer("shift").performClick();
        assertEquals("0:y", Screens.textView(rows.getChildAt(0)).getText().toString().replace("\u200B", ""));
        assertEquals("1:z", Screens.textView(rows.getChildAt(1)).getText().toString().replace("\u200B", ""));
    }

    @Test
    public void conditionsShowAndHideLayersAndColourMappingPaints() {
        Host host = Screens.launch("e4_mapping");
        assertEquals(View.GONE, host.layer("hidden").getVisibility());
        assertEquals(View.VISIBLE, host.layer("kept").getVisibility());
        assertEquals(View.VISIBLE, host.layer("shown").getVisibility());
        assertEquals(View.GONE, host.layer("notshown").getVisibility());
        assertEquals(View.GONE, host.layer("both").getVisibility());
        View painted = host.layer("painted");
        // The background is read as a ColorDrawable, so the colour mapping must set a plain colour
        // background; the text colour is read from the layer's first TextView.
        assertEquals(Color.RED, ((ColorDrawable) painted.getBackground()).getColor());
        assertEquals(Color.GREEN, Screens.textView(painted).getCurrentTextColor());
    }
}
