/*
 * Drives the alert test projects through JevilRun. Each test launches a project, taps named layers
 * whose scripts raise toasts or dialogs, and then reads back the latest dialog and the toasts
 * recorded by Robolectric's shadows. The press helper clicks a button of the latest native
 * AlertDialog and pumps the host, so the script callback bound to that button runs before the next
 * assertion. The first three tests use the "s2_alert" project with native dialogs. The last uses
 * "s2_template", where the same calls show the project's own dialog layout, and its buttons are
 * found by layer name.
 */
package kr.co.ralnodor.devil.core.javascript;

import static kr.co.ralnodor.devil.core.javascript.JevilRun.dialog;
import static kr.co.ralnodor.devil.core.javascript.JevilRun.find;
import static kr.co.ralnodor.devil.core.javascript.JevilRun.showed;
import static kr.co.ralnodor.devil.core.javascript.JevilRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.devil.core.view.DevilAlertDialog;
import kr.co.ralnodor.devil.core.view.DevilLoadingDialog;

/** S2: toasts, alerts, confirms and the loading indicator, native and from the project's templates. */
@RunWith(RobolectricTestRunner.class)
public class JevilAlertTest {

    /**
     * Casts the latest dialog to AlertDialog, so this is only valid while the newest shown dialog
     * is a native alert; the pump after the click lets the button's callback run and show its
     * toast.
     */
    private static void press(JevilRun app, int button) {
        ((AlertDialog) dialog()).getButton(button).performClick();
        app.host.pump();
    }

    @Test
    public void toastAndAlertShowTheirMessage() {
        JevilRun app = new JevilRun("s2_alert");
        app.tap("toast");
        assertTrue(showed("hello"));
        app.tap("alert");
        // text joins the visible texts in view order with "|", so "careful|OK" is the message
        // followed by the single button.
        assertEquals("careful|OK", text(dialog()));
        // The screen must report as its active alert the very dialog object that is showing.
        assertEquals(dialog(), app.screen().getActiveAlert());
    }

    @Test
    public void nativeDialogsCallBackWithTheButtonPressed() {
        JevilRun app = new JevilRun("s2_alert");
        app.tap("confirm");
        press(app, DialogInterface.BUTTON_POSITIVE);
        assertTrue(showed("confirm true"));
        app.tap("confirm");
        press(app, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(showed("confirm false"));
        // A callback given by name passes through transCode unchanged, with no rewriting of the
        // call.
        assertEquals("named callbacks pass unchanged", "Jevil.confirm('ok?', 'Yes', 'No', done)", JevilUtil.transCode("Jevil.confirm('ok?', 'Yes', 'No', done)"));
        app.tap("alert_then");
        assertEquals("done|OK", text(dialog()));
        press(app, DialogInterface.BUTTON_POSITIVE);
        assertTrue(showed("then true"));
        app.tap("option");
        assertEquals("pick|Go", text(dialog()));
        press(app, DialogInterface.BUTTON_POSITIVE);
        assertTrue(showed("option true"));
        app.tap("option");
        // Cancelling without any button still calls the option callback, with false; the pump lets
        // that callback run.
        dialog().cancel();
        app.host.pump();
        assertTrue(showed("option false"));

        DevilActivity screen = app.screen();
        app.tap("alert_finish");
        assertEquals("bye|OK", text(dialog()));
        // The screen must not start finishing while the alert is still open; it finishes only once
        // OK is pressed.
        assertFalse(screen.isFinishing());
        press(app, DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void loadingShowsUntilStopped() {
        JevilRun app = new JevilRun("s2_alert");
        app.tap("loading");
        Dialog loading = dialog();
        assertTrue(loading instanceof DevilLoadingDialog && loading.isShowing());
        app.tap("stop");
        assertFalse(loading.isShowing());
    }

    @Test
    public void theProjectsTemplatesStandInForTheNativeDialogs() {
        JevilRun app = new JevilRun("s2_template");
        app.tap("alert");
        // With the project's templates, the dialog is a DevilAlertDialog rather than a native
        // AlertDialog, so press cannot be used and buttons are clicked by layer name through find
        // on the decor view.
        assertTrue(dialog() instanceof DevilAlertDialog);
        assertEquals("careful|OK", text(dialog()));
        assertEquals(dialog(), app.screen().getActiveAlert());
        find(dialog().getWindow().getDecorView(), "t_yes").performClick();
        // No pump is needed here: clicking the template's yes layer has already closed the dialog
        // when the assertion runs.
        assertFalse(dialog().isShowing());

        app.tap("confirm");
        // This template's confirm lays out No before Yes, so the joined text lists them in that
        // order.
        assertEquals("sure?|No|Yes", text(dialog()));
        find(dialog().getWindow().getDecorView(), "t_no").performClick();
        assertTrue(showed("confirm false"));
        app.tap("alert_then");
        find(dialog().getWindow().getDecorView(), "t_yes").performClick();
        assertTrue(showed("then true"));
        app.tap("option");
        assertEquals("pick|Go", text(dialog()));
        find(dialog().getWindow().getDecorView(), "t_yes").performClick();
        assertTrue(showed("option true"));

        DevilActivity screen = app.screen();
        app.tap("alert_finish");
        find(dialog().getWindow().getDecorView(), "t_yes").performClick();
        assertTrue(screen.isFinishing());
    }
}
