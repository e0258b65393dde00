/*
 * Robolectric tests that drive the DevilBle screen through tapped layers and a shadowed Bluetooth
 * stack. Helpers make a device advertise a name, build a heart-rate GATT service, and pass the
 * scan time. The tests then raise connections, notifications and disconnections by calling the
 * shadow GATT or its callback. Each step checks the JSON events the screen reports, which
 * DeviceScreen counts by name. The order is fixed in every test: grant permissions, advertise,
 * scan, connect, and only then work on the link.
 */
package kr.co.ralnodor.devil.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import kr.co.ralnodor.devil.DeviceScreen;
import kr.co.ralnodor.devil.core.permission.DevilPermission;

@RunWith(RobolectricTestRunner.class)
public class DevilBleTest {
    /**
     * These are the Bluetooth base-UUID forms of the heart rate service (180D) and the heart rate
     * measurement characteristic (2A37).
     */
    static final UUID SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    /**
     * The characteristic-to-descriptor link is made in heartRate.
     */
    static final UUID CHARACTERISTIC = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    /**
     * This is the client characteristic configuration descriptor (2902), which turns notifications
     * on or off.
     */
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    Application app;
    BluetoothAdapter adapter;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every test shares this default adapter, and the tests call setEnabled on it to switch
        // Bluetooth on or off.
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    void grant() {
        // This grants both the older location and Bluetooth permissions and the newer scan and
        // connect permissions, so the tests do not depend on which set the SDK level checks.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    /** A device in range, advertising its name. */
    BluetoothDevice advertise(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // An advertising record is one AD structure: a length byte, a type byte, then the name.
        // For "Pulse" the record is 7 bytes and its first byte is 6, counting the type byte plus 5
        // name bytes.
        byte[] record = new byte[name.length() + 2];
        record[0] = (byte) (name.length() + 1);
        // 0x09 is the AD type for the complete local name.
        record[1] = 0x09;
        System.arraycopy(name.getBytes(StandardCharsets.US_ASCII), 0, record, 2, name.length());
        // The scan result has an RSSI of -50 and a timestamp of 0. It is queued on the shadow
        // scanner, so each later scan reports the device.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(record), -50, 0));
        return device;
    }

    static BluetoothGattService heartRate() {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // The characteristic can be read, written and notified, so discovery reports all three
        // flags as true.
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        // The configuration descriptor is what discovery writes to when it switches notifications
        // on.
        c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(c);
        return service;
    }

    static void passScanTime() {
        // 1100 ms is just over the one-second scan, so the scan's stop timer fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    /** Scans (1 s), connects the first device found and brings its link up with the heart rate service. */
    BluetoothGatt scanAndConnect(DeviceScreen s, BluetoothDevice device) {
        s.tap("ble_scan");
        // The first list is reported as soon as the scan starts, before the second of scanning has
        // run.
        s.await("list", 1);
        passScanTime();
        s.tap("ble_connect");
        // Tapping connect gives the device its first GATT, which is the link the test then drives.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // The service is added before the connection is signalled, so it is there to be discovered
        // when the link comes up.
        shadowOf(gatt).addDiscoverableService(heartRate());
        shadowOf(gatt).notifyConnection(device.getAddress());
        return gatt;
    }

    @Test
    public void scanConnectWriteReadNotifyAndDisconnect() throws Exception {
        grant();
        BluetoothDevice device = advertise("AA:BB:CC:DD:EE:01", "Pulse");
        DeviceScreen s = new DeviceScreen(DevilBle.class, DevilPermission.class);
        s.tap("ble_scan");
        // Each scan start reports the devices found at once, each marked disconnected.
        JSONObject found = s.await("list", 1);
        assertEquals("Pulse", found.getJSONArray("list").getJSONObject(0).getString("name"));
        assertEquals("disconnected", found.getJSONArray("list").getJSONObject(0).getString("status"));
        // a scan started again 0.6 s in runs its own full second
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        s.tap("ble_scan");
        // The restarted scan reports its own list straight away.
        s.await("list", 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // At 1.2 s after the first start only two lists have come, so the first scan's timer did
        // not stop the second scan.
        assertEquals(2, s.said("list").size());
        passScanTime();
        // The third list comes when the second scan's full second is over, and it carries the stop
        // flag.
        JSONObject stop = s.await("list", 3);
        assertTrue(stop.getBoolean("stop"));

        s.tap("ble_connect");
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(heartRate());
        shadowOf(gatt).notifyConnection(device.getAddress());
        // The connected event names the device and marks it connected in the device list.
        JSONObject connected = s.await("connected", 1);
        assertEquals("Pulse", connected.getString("name"));
        assertEquals("connected", connected.getJSONArray("list").getJSONObject(0).getString("status"));
        JSONObject discovered = s.await("discovered", 1);
        JSONObject characteristic = discovered.getJSONArray("service").getJSONObject(0).getJSONArray("characteristic").getJSONObject(0);
        // The characteristic's short name is given in upper-case hex.
        assertEquals("2A37", characteristic.getString("udid_name"));
        assertTrue(characteristic.getBoolean("notify") && characteristic.getBoolean("read") && characteristic.getBoolean("write"));
        // Discovery switched notifications on in the device's configuration descriptor.
        assertArrayEquals(new byte[]{1, 0}, shadowOf(gatt).getLatestWrittenBytes());

        s.tap("ble_write");
        // The write reports success with r true; the bytes the device received are checked next.
        assertTrue(s.await("write", 1).getBoolean("r"));
        assertArrayEquals("AT\r\n".getBytes(StandardCharsets.UTF_8), shadowOf(gatt).getLatestWrittenBytes());

        BluetoothGattCharacteristic c = gatt.getService(SERVICE).getCharacteristic(CHARACTERISTIC);
        // The string "72" is stored as two ASCII bytes, 0x37 and 0x32, so the read reports text
        // "72" and hex "3732". The hex is upper-cased because its case is not what is being
        // tested.
        c.setValue("72");
        s.tap("ble_read");
        JSONObject read = s.await("read", 1);
        assertEquals("72", read.getString("text"));
        assertEquals("3732", read.getString("hex").toUpperCase());

        c.setValue(new byte[]{0x01, 0x48});
        // Calling the GATT callback directly stands in for the device pushing a new value.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
        JSONObject notify = s.await("notify", 1);
        // The notification reports the new bytes as hex and names its characteristic by full UUID.
        assertEquals("0148", notify.getString("hex").toUpperCase());
        assertEquals(CHARACTERISTIC.toString(), notify.getString("characteristic"));

        s.tap("ble_wdesc");
        assertTrue(s.await("wdesc", 1).getBoolean("r"));
        s.tap("ble_rdesc");
        JSONObject descriptor = s.await("rdesc", 1);
        // Reading the descriptor back gives 01 00, the same bytes that discovery wrote there.
        assertEquals("0100", descriptor.getString("hex"));

        s.tap("ble_disconnect");
        // Disconnect closes the GATT, not only the link.
        assertTrue(shadowOf(gatt).isClosed());
        s.tap("ble_scan");
        // A scan after the disconnect lists the device as disconnected again.
        assertEquals("disconnected", s.await("list", 4).getJSONArray("list").getJSONObject(0).getString("status"));
    }

    @Test
    public void twoDevicesNotifyingTheSameCharacteristicAtOnceBothReport() throws Exception {
        grant();
        BluetoothDevice[] devices = {advertise("AA:BB:CC:DD:EE:01", "Pulse"), advertise("AA:BB:CC:DD:EE:02", "Band")};
        DeviceScreen s = new DeviceScreen(DevilBle.class, DevilPermission.class);
        s.tap("ble_scan");
        s.await("list", 1);
        passScanTime();
        // A single tap connects both devices that were found, so each gets its own GATT.
        s.tap("ble_connect_all");
        BluetoothGatt[] gatts = new BluetoothGatt[2];
        for (int i = 0; i < 2; i++) {
            gatts[i] = shadowOf(devices[i]).getBluetoothGatts().get(0);
            shadowOf(gatts[i]).addDiscoverableService(heartRate());
            shadowOf(gatts[i]).notifyConnection(devices[i].getAddress());
        }
        // Both devices must report connected before any notification is sent.
        s.await("connected", 2);
        for (BluetoothGatt gatt : gatts) {
            BluetoothGattCharacteristic c = gatt.getService(SERVICE).getCharacteristic(CHARACTERISTIC);
            c.setValue(new byte[]{0x05});
            // Both devices send the same characteristic UUID one after the other.
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
        }
        // The second notification still names its own device, so the two links are told apart by
        // device, not by characteristic.
        assertEquals("Band", s.await("notify", 2).getString("name"));
    }

    @Test
    public void adapterOffAsksToTurnItOnAndPermissionRefusalIsReported() throws Exception {
        // Both permissions the scan asks for are denied, so the screen's permission request is
        // answered with a refusal.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN);
        DeviceScreen s = new DeviceScreen(DevilBle.class, DevilPermission.class);
        Activity screen = s.activity;
        // Permission refused.
        s.tap("ble_scan");
        // The refusal is fed into the activity's permission callback with DevilPermission's
        // request code, as the system would deliver it.
        screen.onRequestPermissionsResult(DevilPermission.DEVIL_REQUEST, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        JSONObject refused = s.await("list", 1);
        // A refused permission answers the scan's list event with r false and a message.
        assertEquals(false, refused.getBoolean("r"));
        assertEquals("Bluetooth permission is not allowed", refused.getString("msg"));

        // Bluetooth off: the user is asked to turn it on; a refusal answers r false.
        grant();
        shadowOf(adapter).setEnabled(false);
        // The intent is built only so the result can be matched to the pending enable request.
        Intent enable = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        s.tap("ble_scan");
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(screen).peekNextStartedActivityForResult().intent.getAction());
        // Cancelling the enable request answers the scan with r false.
        shadowOf(screen).receiveResult(enable, Activity.RESULT_CANCELED, null);
        assertEquals(false, s.await("list", 2).getBoolean("r"));

        // Accepted: the scan runs.
        advertise("AA:BB:CC:DD:EE:05", "Scale");
        // The scan is tapped while the adapter is still off, then the adapter is switched on
        // before the OK result arrives. The scan that resumes therefore finds Bluetooth on.
        s.tap("ble_scan");
        shadowOf(adapter).setEnabled(true);
        shadowOf(screen).receiveResult(enable, Activity.RESULT_OK, null);
        assertEquals("Scale", s.await("list", 3).getJSONArray("list").getJSONObject(0).getString("name"));
    }

    @Test
    public void filtersPickDevicesByNameOrAddress() throws Exception {
        grant();
        advertise("AA:BB:CC:DD:EE:01", "Band");
        advertise("AA:BB:CC:DD:EE:02", "Other");
        advertise("AA:BB:CC:DD:EE:03", "Pulse");
        DeviceScreen s = new DeviceScreen(DevilBle.class, DevilPermission.class);
        // The filter scan runs over three advertised devices.
        s.tap("ble_filter");
        s.await("list", 2);
        passScanTime();
        // The third list comes after the scan time, and the test reads the devices in it.
        JSONArray list = s.await("list", 3).getJSONArray("list");
        Set<String> names = new HashSet<>();
        for (int i = 0; i < list.length(); i++) {
            names.add(list.getJSONObject(i).getString("name"));
        }
        // Band is filtered out while Other and Pulse remain.
        assertEquals(Set.of("Other", "Pulse"), names);
    }

    @Test
    public void aDeviceLeftOutOfALaterScanStillReportsAndDisconnects() throws Exception {
        grant();
        BluetoothDevice band = advertise("AA:BB:CC:DD:EE:01", "Band");
        DeviceScreen s = new DeviceScreen(DevilBle.class, DevilPermission.class);
        s.tap("ble_scan");
        s.await("list", 1);
        passScanTime();
        // Connect is tapped while Band is still in the device list from the first scan.
        s.tap("ble_connect");
        // Before the link is up, a filtered scan no longer finds the device.
        s.tap("ble_filter");
        passScanTime();
        BluetoothGatt gatt = shadowOf(band).getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(heartRate());
        // The link comes up only after the filtered scan, so the connection must not depend on the
        // current scan list.
        shadowOf(gatt).notifyConnection(band.getAddress());
        assertEquals("Band", s.await("connected", 1).getString("name"));
        BluetoothGattCharacteristic c = gatt.getService(SERVICE).getCharacteristic(CHARACTERISTIC);
        c.setValue(new byte[]{0x05});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
        // Notifications from the device still carry its name.
        assertEquals("Band", s.await("notify", 1).getString("name"));
        s.tap("ble_rdesc");
        // A descriptor read also reaches the connected device and reports its name.
        assertEquals("Band", s.await("rdesc", 1).getString("name"));

        shadowOf(gatt).notifyDisconnection(band.getAddress());
        // The disconnection is reported with the device's name.
        JSONObject disconnected = s.await("disconnected", 1);
        assertEquals("Band", disconnected.getString("name"));
        // Gone from the connected devices: a write finds no link and answers nothing.
        s.tap("ble_write");
        // Pumping lets any queued reply arrive before the count is taken, so a count of zero means
        // no reply was sent.
        s.host.pump();
        assertEquals(0, s.said("write").size());
    }

    @Test
    public void releaseClosesEveryLink() throws Exception {
        grant();
        BluetoothDevice device = advertise("AA:BB:CC:DD:EE:01", "Pulse");
        DeviceScreen s = new DeviceScreen(DevilBle.class, DevilPermission.class);
        // The helper's scan reported the first list, and its connect brought up the link.
        BluetoothGatt gatt = scanAndConnect(s, device);
        s.await("connected", 1);
        // Connecting reports a second list.
        s.await("list", 2);
        s.tap("ble_scan");
        // A new scan is started, and its stop timer is still pending when release is tapped.
        s.await("list", 3);
        s.tap("ble_release");
        assertTrue(shadowOf(gatt).isClosed());
        // the released scan's timer is gone with it: no stop comes
        passScanTime();
        s.host.pump();
        // The count stays at three because no stop list came after release.
        assertEquals(3, s.said("list").size());
        s.tap("ble_write");
        s.host.pump();
        // After release a write finds no link and sends no reply.
        assertEquals(0, s.said("write").size());
    }
}
