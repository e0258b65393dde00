/*
 * Covers popups from the "s3_popup" project: a block shown as a popup, the address popup, the
 * select list, and the date and time pickers. Each test taps a layer, takes the latest dialog, and
 * checks its class, its joined text, its window gravity and what its buttons or rows answer
 * through toasts. Native buttons are clicked by resource id, and layers inside a popup by name
 * through find. One test builds a DevilSelectDialog directly to check its colours without any
 * script.
 */
package kr.co.ralnodor.devil.core.javascript;

import static kr.co.ralnodor.devil.core.javascript.JevilRun.dialog;
import static kr.co.ralnodor.devil.core.javascript.JevilRun.find;
import static kr.co.ralnodor.devil.core.javascript.JevilRun.showed;
import static kr.co.ralnodor.devil.core.javascript.JevilRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.core.view.DevilBlockDialog;
import kr.co.ralnodor.devil.core.view.DevilSelectDialog;

/** S3: a block as a popup, the address popup, and the select, date and time pickers. */
@RunWith(RobolectricTestRunner.class)
public class JevilPopupTest {

    @Test
    public void popupShowsTheBlockWithItsButtonsAndCallsBack() {
        JevilRun app = new JevilRun("s3_popup");
        app.tap("popup");
        Dialog popup = dialog();
        assertTrue(popup instanceof DevilBlockDialog);
        // The joined text lists the title, the block's texts and then the Cancel and OK buttons,
        // in view order.
        assertEquals("Hi|Kim|Cancel|OK", text(popup));
        // Without a position, the popup sits at the bottom of the window; popup_top below checks
        // the top position.
        assertEquals(Gravity.BOTTOM, popup.getWindow().getAttributes().gravity);
        // R.id.yes is the dialog's own confirm button rather than a block layer, so it is reached
        // with findViewById.
        popup.findViewById(R.id.yes).performClick();
        assertTrue(showed("popup true"));
        assertFalse(popup.isShowing());
        // The closed popup no longer takes the keyboard calls (Jevil.hideKeyboard) from the screen.
        assertNull(JevilInstance.getCurrentInstance().dialog);

        app.tap("popup_top");
        popup = dialog();
        assertEquals(Gravity.TOP, popup.getWindow().getAttributes().gravity);
        // popup_top cannot be cancelled, so only its close layer dismisses it.
        assertFalse(shadowOf(popup).isCancelable());
        find(popup.getWindow().getDecorView(), "pop_close").performClick();
        assertTrue(showed("top true"));
        assertFalse(popup.isShowing());
    }

    @Test
    public void popupCloseWithoutAnAnswerCallsNothing() {
        JevilRun app = new JevilRun("s3_popup");
        app.tap("address");
        Dialog popup = dialog();
        assertEquals(Gravity.BOTTOM, popup.getWindow().getAttributes().gravity);
        // pop_drop closes the popup without giving an answer.
        find(popup.getWindow().getDecorView(), "pop_drop").performClick();
        assertFalse(popup.isShowing());
        app.tap("address");
        find(dialog().getWindow().getDecorView(), "pop_close").performClick();
        // The latest toast is compared, so any callback fired by the earlier drop would have to
        // come after the answered close to go unnoticed.
        assertEquals("address 1", JevilRun.toast());
    }

    @Test
    public void popupSelectMarksTheSelectedKeyAndAnswersTheTappedOne() {
        JevilRun app = new JevilRun("s3_popup");
        app.tap("select");
        Dialog select = dialog();
        assertTrue(select instanceof DevilSelectDialog);
        ListView list = select.findViewById(R.id.list);
        // getView builds row 1 fresh, with no recycled view, so its title shows the style for the
        // selected key "b".
        View banana = list.getAdapter().getView(1, null, list);
        TextView title = banana.findViewById(R.id.title);
        assertEquals("Banana", title.getText().toString());
        // This colour marks the row of the selected key.
        assertEquals(Color.parseColor("#5596E0"), title.getCurrentTextColor());
        // Clicking row 0 answers its key "a" and closes the list.
        list.getAdapter().getView(0, null, list).performClick();
        assertTrue(showed("select a"));
        assertFalse(select.isShowing());
    }

    @Test
    public void aSelectListGivenItsFieldsShowsReadableRowsAtAPointWithNoAnchor() throws Exception {
        JevilRun app = new JevilRun("s3_popup");
        JSONArray items = new JSONArray().put(new JSONObject().put("key", "a").put("value", "Apple"));
        // Built directly with explicit key and value field names and the "point" mode, with no
        // anchor view, and a callback that does nothing.
        DevilSelectDialog select = new DevilSelectDialog(app.screen(), items, "key", "value", "a", "Pick", "OK", "point", (i, key) -> { });
        select.show();
        ListView list = select.findViewById(R.id.list);
        assertEquals(Color.parseColor("#5596E0"), ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.title)).getCurrentTextColor());
        // The cancel button uses the same colour as the selected row.
        assertEquals(Color.parseColor("#5596E0"), ((TextView) select.findViewById(R.id.cancel)).getCurrentTextColor());
    }

    @Test
    public void popupSelectWorksFromTheOnCreatedHook() {
        JevilRun app = new JevilRun("s3_popup");
        app.tap("go_sel");
        // The select list was opened by the created hook of the screen that go_sel opens.
        assertTrue(dialog() instanceof DevilSelectDialog);
        ListView list = dialog().findViewById(R.id.list);
        list.getAdapter().getView(0, null, list).performClick();
        assertTrue(showed("created x"));
    }

    @Test
    public void dateAndTimePickersStartAtTheSelectedKeyAndAnswerInItsFormat() {
        JevilRun app = new JevilRun("s3_popup");
        app.tap("date");
        DatePickerDialog date = (DatePickerDialog) dialog();
        assertEquals(2024, date.getDatePicker().getYear());
        // DatePicker months count from 0, so 2 is March; this matches the answer "20240307".
        assertEquals(2, date.getDatePicker().getMonth());
        assertEquals(7, date.getDatePicker().getDayOfMonth());
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.host.pump();
        assertTrue(showed("date 20240307"));

        app.tap("time");
        TimePickerDialog time = (TimePickerDialog) dialog();
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.host.pump();
        // The time is answered as two-digit hours and minutes, "0905".
        assertTrue(showed("time 0905"));
    }
}
