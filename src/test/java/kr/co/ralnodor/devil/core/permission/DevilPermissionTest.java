/*
 * Checks how DevilPermission.getInstance().request answers its callback. When every permission is
 * already held, it answers true at once and shows no system prompt. Otherwise it asks the activity
 * with DEVIL_REQUEST and waits for onRequestPermissionsResult. One singleton serves all three
 * requests, so results collects every answer in call order and the last assertion shows the whole
 * sequence.
 */
package kr.co.ralnodor.devil.core.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DevilPermissionTest {

    @Test
    public void grantedAnswersAtOnceAndRefusalReachesTheCallbackOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowActivity shadow = Shadows.shadowOf(activity);
        List<Boolean> results = new ArrayList<>();

        shadow.grantPermissions(Manifest.permission.CAMERA);
        // CAMERA is granted beforehand, so the callback runs within this call and
        // getLastRequestedPermission stays null, which shows no prompt was raised.
        DevilPermission.getInstance().request(activity, new String[]{Manifest.permission.CAMERA}, results::add);
        assertEquals(List.of(true), results);
        assertNull(shadow.getLastRequestedPermission());

        String[] record = {Manifest.permission.RECORD_AUDIO};
        DevilPermission.getInstance().request(activity, record, results::add);
        assertEquals(DevilPermission.DEVIL_REQUEST, shadow.getLastRequestedPermission().requestCode);

        // A result with any other request code is not claimed, so it returns false and leaves the
        // pending callback waiting.
        assertFalse(DevilPermission.getInstance().onRequestPermissionsResult(1, record, new int[]{PackageManager.PERMISSION_GRANTED}));
        assertTrue(DevilPermission.getInstance().onRequestPermissionsResult(DevilPermission.DEVIL_REQUEST, record, new int[]{PackageManager.PERMISSION_DENIED}));
        // A second DEVIL_REQUEST result after the first has been handled adds nothing to results,
        // so each request answers once; the false in the list comes from the denial above.
        DevilPermission.getInstance().onRequestPermissionsResult(DevilPermission.DEVIL_REQUEST, record, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of(true, false), results);

        // From API 33 the system denies the storage permissions, which the request does not count.
        String[] withStorage = {Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE};
        DevilPermission.getInstance().request(activity, withStorage, results::add);
        // The denied READ_EXTERNAL_STORAGE entry is skipped, so the granted audio permission alone
        // yields true.
        DevilPermission.getInstance().onRequestPermissionsResult(DevilPermission.DEVIL_REQUEST, withStorage, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(List.of(true, false, true), results);
    }
}
