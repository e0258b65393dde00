/*
 * Runs the "s14_debug" project with a chosen device id and checks the debug log, the debug screen
 * and error reports. launch sets the device's ANDROID_ID and clears the logged entries before the
 * project starts. Uploads are checked by reading request records from target/console-inbox, and
 * received keeps only records stamped since this test object was made, returning the newest body
 * for a path. A listed id gets the debug button and log uploads. The unlisted id in the last test
 * gets neither, yet its errors are still alerted and reported.
 */
package kr.co.ralnodor.devil.core.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;
import kr.co.ralnodor.devil.core.permission.DevilPermission;
import kr.co.ralnodor.start.Host;

@RunWith(RobolectricTestRunner.class)
public class DebugViewTest {
    private final Host host = new Host();
    /**
     * Records older than this belong to earlier tests, and received ignores them.
     */
    private final long start = System.currentTimeMillis();

    private Activity launch(String udid) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, udid);
        DebugView.clearLog();
        // Reset before each launch so that a report time set by an earlier test does not carry
        // over.
        DevilExceptionHandler.lastReportTime = -1;
        return host.launch(new File("src/test/resources/projects"), "s14_debug");
    }

    /** The body of the newest request to the console at that path since the test started, or null. */
    private JSONObject received(String path) {
        JSONObject found = null;
        File[] files = new File("target/console-inbox").listFiles();
        // listFiles returns null when the folder does not exist, which gives null as if nothing
        // had arrived.
        for (int i = 0; files != null && i < files.length; i++) {
            try {
                JSONObject record = new JSONObject(new String(Files.readAllBytes(files[i].toPath()), StandardCharsets.UTF_8));
                // With >=, the record listed later wins when two share the same time.
                if (path.equals(record.optString("path")) && record.optLong("time") >= start
                        && (found == null || record.optLong("time") >= found.optLong("time"))) {
                    found = record;
                }
            } catch (Exception e) {
                // a file still being written
            }
        }
        return found == null ? null : found.optJSONObject("body");
    }

    private static String clip() {
        // Throws if nothing was copied, so tests call it only after a copy.
        return ((ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        // Searches depth-first and returns the first EditText in child order, or null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void logsOfAListedDeviceReachTheConsole() {
        launch("a1b2c3d4");
        host.layer("log").performClick();
        // Advances the main looper by three seconds of fake time so that delayed work from the tap
        // runs before the inbox is polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        host.idleUntil(() -> received("/api/device/log") != null);
        JSONObject sent = received("/api/device/log");
        assertEquals("a1b2c3d4", sent.optString("udid"));
        assertEquals("s14_debug", sent.optString("project_id"));
        // Entry 0 is the custom log from the "log" tap, whose log field has amount 3, and entry 1
        // is a net error.
        assertEquals("CUSTOM", sent.optJSONArray("list").optJSONObject(0).optString("type"));
        assertEquals(3, sent.optJSONArray("list").optJSONObject(0).optJSONObject("log").optInt("amount"));
        assertEquals("net error", sent.optJSONArray("list").optJSONObject(1).optString("title"));
    }

    /** A finger held on the view past the long-press time, then lifted. */
    private static void press(View view) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Holds past the long-press timeout, with 200 ms to spare, so the long press fires while
        // the finger is still down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        // Uses the same down time as ACTION_DOWN so the view treats this as the end of that
        // gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
    }

    @Test
    public void debugButtonOpensTheDebugScreenWhichShowsSearchesLoadsAndCopiesLogs() {
        Activity screen = launch("a1b2c3d4");
        host.layer("log").performClick();
        DebugView.log(DebugView.TYPE.CUSTOM, "plain", null);
        press(screen.findViewById(R.id.devil_icon));
        DebugViewActivity debug = (DebugViewActivity) host.current();
        assertFalse("the long press is not also a tap that reloads", screen.isFinishing());
        ListView list = debug.findViewById(R.id.list);
        // Three rows: two from the "log" tap and the "plain" log, which has no data.
        assertEquals(3, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("paid", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("amount: 3", ((TextView) ((ViewGroup) row.findViewById(R.id.jsonViewer)).getChildAt(0)).getText().toString());
        // Reuses row 0's view for row 2, so the assertion proves the old log children are cleared,
        // not just missing from a fresh view.
        row = list.getAdapter().getView(2, row, list);
        assertEquals("a row without a log shows none", 0, ((ViewGroup) row.findViewById(R.id.jsonViewer)).getChildCount());
        ((EditText) debug.findViewById(R.id.et)).setText("ERROR or nothing");
        // The filter text leaves one row.
        assertEquals(1, list.getAdapter().getCount());
        debug.findViewById(R.id.totext).performClick();
        // The copy holds the shown logs as JSON text.
        assertTrue(clip().contains("\"title\":\"paid\""));
        debug.findViewById(R.id.accept).performClick();
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        // The token dialog's field is found by searching the dialog's views for the first
        // EditText.
        editText(input.getWindow().getDecorView()).setText("tok9");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the positive button's work finish before the link copy reads the token.
        shadowOf(Looper.getMainLooper()).idle();
        debug.findViewById(R.id.link).performClick();
        // The copied link holds the project id followed by the token just entered.
        assertEquals("devil-app-builder://project/login/s14_debug/tok9", clip());
        host.idleUntil(() -> received("/api/device/log") != null);
        View ann = debug.findViewById(R.id.people1);
        // The label is the name, then the first three letters of the OS and the first four
        // characters of the udid.
        assertEquals("Ann(and,a1b2)", ((TextView) ann).getText().toString());
        ann.performClick();
        // Clicking a person fetches that device's log, and the wait ends once the loading dialog
        // is cleared.
        host.idleUntil(() -> debug.dialog == null);
        assertTrue(list.getAdapter().getCount() >= 2);
        debug.finish();
        host.pump();
        // A plain tap on the icon, unlike the long press, reloads from splash and finishes the old
        // screen.
        screen.findViewById(R.id.devil_icon).performClick();
        host.idleUntil(() -> host.current() != screen);
        assertEquals("splash", ((DevilActivity) host.current()).getScreenName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void debugScreenShowsFiveDevicesAndAnErrorWithNoScriptScreenStillAlerts() throws Exception {
        Activity screen = launch("a1b2c3d4");
        JSONArray devices = WildCardConstructor.getInstance().getProject().getJSONArray("device_log_udid_list");
        for (int i = 0; i < 5; i++) {
            // Adds five devices after the one already listed.
            devices.put(new JSONObject().put("udid", "dev" + i + "xyz").put("name", "D" + i).put("os", "android"));
        }
        screen.startActivity(new Intent(screen, DebugViewActivity.class));
        DebugViewActivity debug = (DebugViewActivity) host.current();
        // The fifth button shows D3 because the listed device comes first, followed by D0 through
        // D3.
        assertEquals("D3(and,dev3)", ((TextView) debug.findViewById(R.id.people5)).getText().toString());
        // Detaches the script's activity, so handle has to show its alert on the activity it is
        // given.
        JevilInstance.getCurrentInstance().setActivity(null);
        DevilExceptionHandler.handle(debug, null, new Exception("boom"));
        assertEquals("boom", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void unlistedDeviceGetsNoButtonNorUploadAndErrorsAreShownAndReported() {
        Activity screen = launch("ffff0000");
        // An unlisted device gets no debug button, which is looked up by its tag.
        assertNull(screen.getWindow().getDecorView().findViewWithTag("debugView"));
        host.layer("log").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        host.layer("wifi").performClick();
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        // The four results match the four permissions asked for, all denied.
        screen.onRequestPermissionsResult(DevilPermission.DEVIL_REQUEST, asked, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Permission is not accquired.", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        host.idleUntil(() -> received("/api/report/abnormal") != null);
        JSONObject report = received("/api/report/abnormal");
        // The report names the screen where the failure happened and carries the alert text in its
        // exception.
        assertEquals("splash", report.optString("screen"));
        assertTrue(report.optString("exception").contains("Permission is not accquired."));
        // Even after the "log" tap and three seconds of idling, an unlisted device uploads no log.
        assertNull(received("/api/device/log"));
    }
}
