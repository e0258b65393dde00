/*
 * Runs the beacon scan from a DeviceScreen that holds DevilBeacon and DevilPermission, and checks
 * the answers the script gets under "found" and "beacon". setUp turns Bluetooth and location on,
 * so at the start only permission is missing, and each test then switches one condition at a time.
 * The first test delivers an advertisement straight into the scanner's registered callback. The
 * second taps scan three times to learn which check answers first.
 */
package kr.co.ralnodor.devil.core.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kr.co.ralnodor.devil.DeviceScreen;
import kr.co.ralnodor.devil.core.permission.DevilPermission;

@RunWith(RobolectricTestRunner.class)
public class DevilBeaconTest {
    /** Flags, the Eddystone service and an Eddystone-URL frame for https://example.com. */
    static final byte[] EDDYSTONE_URL = {0x02, 0x01, 0x06, 0x03, 0x03, (byte) 0xAA, (byte) 0xFE,
            0x0E, 0x16, (byte) 0xAA, (byte) 0xFE, 0x10, (byte) 0xEB, 0x03, 'e', 'x', 'a', 'm', 'p', 'l', 'e', 0x07};

    Application app;
    BluetoothAdapter adapter;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // High accuracy counts as location on, and the second test sets LOCATION_MODE_OFF to turn
        // it off.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
    }

    void grant() {
        // Grants both location permissions and Bluetooth; the second test calls this only after
        // its denied case.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH);
    }

    @Test
    public void scanReportsEddystoneUrlBeaconsUntilStopped() throws Exception {
        grant();
        DeviceScreen s = new DeviceScreen(DevilBeacon.class, DevilPermission.class);
        s.tap("beacon_scan");
        // The beacon's advertisement reaches the running scan.
        s.host.idleUntil(() -> !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        BluetoothDevice device = adapter.getRemoteDevice("AA:BB:CC:DD:EE:0A");
        shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                new ScanResult(device, ScanRecord.parseFromBytes(EDDYSTONE_URL), -60, 0));
        JSONObject found = s.await("found", 1);
        assertEquals("AA:BB:CC:DD:EE:0A", found.getString("mac"));
        assertEquals("https://example.com", found.getString("url"));
        assertTrue(s.await("beacon", 1).getBoolean("r"));

        s.tap("beacon_stop");
        // Stopping has to unregister the callback, and the wait fails if the callback stays.
        s.host.idleUntil(() -> shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void locationBluetoothAndPermissionAreCheckedInOrder() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        DeviceScreen s = new DeviceScreen(DevilBeacon.class, DevilPermission.class);
        s.tap("beacon_scan");
        // Answers the pending request as denied, and the first beacon answer has to report it.
        s.activity.onRequestPermissionsResult(DevilPermission.DEVIL_REQUEST, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("No permission", s.await("beacon", 1).getString("msg"));

        grant();
        // Permission is granted now, so Bluetooth is the first check to fail and the second answer
        // names it.
        shadowOf(adapter).setEnabled(false);
        s.tap("beacon_scan");
        JSONObject off = s.await("beacon", 2);
        assertEquals("BluetoothOn Off", off.getString("msg"));
        assertEquals(false, off.getBoolean("isBluetoothOn"));

        // Bluetooth is still off here, yet the third answer reports location, so location is
        // checked before Bluetooth.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        s.tap("beacon_scan");
        JSONObject noLocation = s.await("beacon", 3);
        assertEquals("Location Off", noLocation.getString("msg"));
        assertEquals(false, noLocation.getBoolean("r"));
    }
}
