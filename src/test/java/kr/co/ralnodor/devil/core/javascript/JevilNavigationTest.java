/*
 * Runs the "s1_nav" project and checks screen navigation and screen hooks driven from its scripts.
 * Each test taps named layers through JevilRun and follows the current activity through
 * host.current and screen. Scripts report data, callbacks and hooks as toasts, which showed checks
 * against everything shown since the start of the test. Back presses are called on the activity
 * directly, sometimes followed by a pump, so the step that returns to the previous screen can run.
 * Dialogs are read with dialog and text from Robolectric's record of shown dialogs.
 */
package kr.co.ralnodor.devil.core.javascript;

import static kr.co.ralnodor.devil.core.javascript.JevilRun.dialog;
import static kr.co.ralnodor.devil.core.javascript.JevilRun.showed;
import static kr.co.ralnodor.devil.core.javascript.JevilRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.template.APLiveViewActivity;

/** S1: navigation between screens and the screen hooks, run from the screens' scripts. */
@RunWith(RobolectricTestRunner.class)
public class JevilNavigationTest {

    @Test
    public void goOpensTheScreenWithItsDataAndBackReturns() {
        JevilRun app = new JevilRun("s1_nav");
        app.tap("go");
        // go opens the screen named "second" and the data it passed comes out in that screen's
        // toast, "second 7".
        assertEquals("second", app.screen().getScreenName());
        assertTrue(showed("second 7"));
        app.tap("back");
        // back finishes "second", which leaves splash as the current screen again.
        assertEquals("splash", app.screen().getScreenName());
        app.tap("go_custom");
        // go_custom opens a custom activity class instead of the usual DevilActivity.
        assertEquals(APLiveViewActivity.class, app.screen().getClass());
    }

    @Test
    public void anUnknownScreenNameAlertsAndTheScreenStays() {
        JevilRun app = new JevilRun("s1_nav");
        Activity splash = app.screen();
        app.tap("go_missing");
        // An unknown name raises this alert; it is dismissed before the replace tap, so the second
        // alert can be told apart from the first.
        assertEquals("Screen name 'nowhere' is not exists|OK", text(dialog()));
        dialog().dismiss();
        app.tap("replace_missing");
        assertEquals("Screen name 'nowhere' is not exists|OK", text(dialog()));
        // After the failed replace, splash is still current and is not finishing.
        assertEquals(splash, app.screen());
        assertFalse(splash.isFinishing());
    }

    @Test
    public void finishAndFinishThenCallBackThePreviousScreen() {
        JevilRun app = new JevilRun("s1_nav");
        app.tap("go");
        app.tap("fin");
        assertEquals("splash", app.screen().getScreenName());
        // fin returns to splash and hands 5 to the callback that splash registered.
        assertTrue(showed("callback 5"));
        app.tap("go");
        app.tap("fin_then");
        assertEquals("splash", app.screen().getScreenName());
        assertTrue(showed("then done"));
    }

    @Test
    public void replaceScreenTakesThePlaceOfTheCurrentOne() {
        JevilRun app = new JevilRun("s1_nav");
        app.tap("replace");
        assertEquals("second", app.screen().getScreenName());
        assertTrue(showed("second 3"));
        app.tap("back");
        // replace took splash's place, so going back from "second" leaves no current activity.
        assertNull(app.host.current());
    }

    @Test
    public void rootScreenStartsANewTask() {
        JevilRun app = new JevilRun("s1_nav");
        app.tap("root");
        assertEquals("second", app.screen().getScreenName());
        assertTrue(showed("second 1"));
        int flags = app.screen().getIntent().getFlags();
        // Only the two task flags are masked out of the intent, because other flags may be set as
        // well.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, flags & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    @Test
    public void backToMarkScreenAndFinishToUnwindTheScreensAbove() {
        JevilRun app = new JevilRun("s1_nav");
        Activity splash = app.screen();
        // mark leads on to a new screen; from the third screen, to_mark unwinds back to splash and
        // finishes every screen above it, second included.
        app.tap("mark");
        Activity second = app.screen();
        app.tap("go_third");
        app.tap("to_mark");
        assertEquals(splash, app.screen());
        assertTrue(second.isFinishing());

        // The same unwinding is checked again, this time through go and fin_to.
        app.tap("go");
        second = app.screen();
        app.tap("go_third");
        app.tap("fin_to");
        assertEquals(splash, app.screen());
        assertTrue(second.isFinishing());
    }

    @Test
    public void tabBuildsAnotherScreenInPlace() {
        JevilRun app = new JevilRun("s1_nav");
        Activity splash = app.screen();
        app.tap("tab");
        assertEquals(splash, app.screen());
        assertEquals("third", app.screen().getScreenName());
        // tab builds "third" inside the same activity, so third's layers exist and splash's go
        // layer is gone.
        assertTrue(app.host.layer("to_mark") != null && app.host.layer("go") == null);
    }

    @Test
    public void exitGoesToTheHomeScreen() {
        JevilRun app = new JevilRun("s1_nav");
        app.host.layer("exit").performClick();
        // The home intent is read from the application's record of started activities, not from a
        // newly launched screen.
        Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void changeScreenOrientationRebuildsTheScreenInLandscape() {
        JevilRun app = new JevilRun("s1_nav");
        app.tap("orient");
        assertTrue(showed("landscape true"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, app.screen().getRequestedOrientation());
        // The screen is rebuilt in landscape, and its layers, orient among them, exist again on
        // the new layout.
        assertTrue(app.screen().isLandscape() && app.host.layer("orient") != null);
    }

    @Test
    public void aBackCallbackThatReturnsTrueKeepsTheScreen() {
        JevilRun app = new JevilRun("s1_nav");
        app.tap("back_cb");
        DevilActivity splash = app.screen();
        // The first back press is kept by the script's callback, while the second press finishes
        // the screen.
        splash.onBackPressed();
        assertFalse(splash.isFinishing());
        splash.onBackPressed();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void theHooksRunThroughTheScreensLife() {
        JevilRun app = new JevilRun("s1_nav");
        app.tap("go_hooks");
        DevilActivity hooks = app.screen();
        assertTrue(showed("created") && showed("resumed"));
        // Clearing the toasts means the later "resumed" check can only pass if the screen is
        // resumed a second time.
        ShadowToast.reset();
        app.tap("hooks_go");
        assertTrue(showed("paused"));
        // Going back from the screen opened by hooks_go and pumping returns the app to the hooks
        // screen.
        app.screen().onBackPressed();
        app.host.pump();
        assertEquals(hooks, app.screen());
        assertTrue(showed("resumed"));
        hooks.onBackPressed();
        // The press hook counts the presses: the first keeps the screen, and the second finishes
        // it and fires the finished hook.
        assertTrue(showed("press 1"));
        assertFalse(hooks.isFinishing());
        hooks.onBackPressed();
        assertTrue(showed("press 2") && showed("finished"));
        assertTrue(hooks.isFinishing());
    }

    @Test
    public void doubleBackToFinishAsksForASecondPress() {
        JevilRun app = new JevilRun("s1_nav");
        app.tap("go_double");
        DevilActivity screen = app.screen();
        screen.onBackPressed();
        // The first press only shows this toast asking for a second press and keeps the screen
        // open.
        assertEquals("뒤로가기 버튼을 한번 더 누르시면 종료됩니다", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aScreenMissingFromTheProjectGoesBackToTheLauncherWithoutAnAlert() {
        JevilRun app = new JevilRun("s1_nav");
        // Starts a screen with an id the project does not have; idleUntil then waits until a
        // DevilActivity showing splash, under another id, is current.
        app.screen().startActivity(new Intent(app.screen(), DevilActivity.class).putExtra("screen_id", "99"));
        app.host.idleUntil(() -> app.host.current() instanceof DevilActivity && "splash".equals(app.screen().getScreenName())
                && !"99".equals(app.screen().getScreenId()));
        // No dialog shown at any point may be an AlertDialog, and each dialog's text is used as
        // the failure message.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(text(shown), shown instanceof AlertDialog);
        }
    }
}
