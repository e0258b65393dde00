/*
 * Wraps Android Bluetooth Low Energy for a script runtime: it scans for devices, opens GATT
 * connections, reads and writes characteristics and descriptors, and reports results as JSONObject
 * values through DevilBleCallback. A scan runs from getList through scan and collects devices in
 * devicesDiscovered. It ends when a main-looper timer fires or when a scan result arrives after
 * the time is up, and then the final list is sent. Connections opened by connect are kept in
 * bluetoothGattMap under the device's toString() value, and the read, write and disconnect calls
 * and the shared btleGattCallback look them up by that key. Events from the Bluetooth stack are
 * turned into JSON and posted to the main looper before listeners run, and the queue of
 * notification-enable writes is changed only there.
 */
package kr.co.ralnodor.devil.ble;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.devil.core.DevilSdk;
import kr.co.ralnodor.devil.core.DevilUtil;
import kr.co.ralnodor.devil.core.debug.DebugView;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;
import kr.co.ralnodor.devil.core.permission.DevilPermission;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One process-wide instance carries all scan, connection and listener state, so every caller of
 * getInstance shares the same device list, open connections and registered callbacks.
 */
public class DevilBle {

    private static final String TAG = "DEVIL_BLE";
    /**
     * Request code sent with the enable-Bluetooth intent; the activity-result hook in getList acts
     * only on results that carry this code.
     */
    private static final int REQUEST_ENABLE_BT = 582736;
    private static DevilBle instance;

    /**
     * Creates the shared instance on first use and returns that same object on every later call.
     */
    public static DevilBle getInstance() {
        if (instance == null) {
            instance = new DevilBle();
        }

        return instance;
    }

    /**
     * Filled by init; btScanner is set only once Bluetooth is known to be on, right before scan
     * runs.
     */
    BluetoothManager btManager;
    BluetoothAdapter btAdapter;
    BluetoothLeScanner btScanner;

    /**
     * Needs a current script instance with an activity; the adapter is null on hardware without
     * Bluetooth.
     */
    public void init() {
        btManager = (BluetoothManager) JevilInstance.getCurrentInstance().getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        btAdapter = btManager.getAdapter();
    }

    /**
     * Scan length in seconds, set by getList from param "sec" or 10 by default. Both the stop
     * timer and the elapsed-time check in leScanCallback read it.
     */
    double scanSec = 0;
    /**
     * Listener of the running getList. It gets every list update and is set to null once the final
     * stop result is sent, so a scan reports stop once.
     */
    DevilBleCallback callbackList;

    /**
     * Wall-clock start of the scan in milliseconds, set by getList just before scan; scan itself
     * does not reset it.
     */
    long startScanSec;

    /**
     * Requests location and Bluetooth permissions, then makes sure the adapter is on before
     * scanning; on Android 12 (S) and later the scan and connect permissions are added to the
     * request. The callback receives {"r":true,"list":[...]} each time a new device is found and a
     * last message with "stop":true. A refused permission or a declined enable prompt gives
     * {"r":false,"msg":...} instead.
     */
    public void getList(JSONObject param, DevilBleCallback callback) {
        String[] permissionStrings = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH};
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) {
            permissionStrings = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        }

        // A "sec" of 2.5 posts the stop timer 2500 ms after scan starts; without "sec" the scan
        // runs 10 seconds.
        if (param.has("sec")) {
            scanSec = param.optDouble("sec");
        }
        else {
            scanSec = 10;
        }

        // Stored before the permission prompt, so scan results that arrive later still reach this
        // callback.
        callbackList = callback;
        DevilPermission.getInstance().request(JevilInstance.getCurrentInstance().getActivity(),
                permissionStrings, new DevilPermission.PermissionCallback() {
                    @Override
                    public void onComplete(boolean isGranted) {
                        try {
                            if (isGranted) {
                                // 기기 블루투스 상태 체크
                                init();
                                // Bluetooth is off, so the system enable prompt is shown and
                                // scanning waits for its result instead of starting now.
                                if(btAdapter!=null && !btAdapter.isEnabled()) {
                                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                    DevilActivity activity = (DevilActivity) JevilInstance.getCurrentInstance().getActivity();
                                    activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);


                                    // The hook returns true only for REQUEST_ENABLE_BT and returns
                                    // false for any other request code.
                                    activity.setOnActivityResult(new DevilSdk.OnActivityResult() {
                                        @Override
                                        public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                                            boolean r = false;
                                            if (requestCode == REQUEST_ENABLE_BT) {
                                                try {
                                                    if (resultCode == Activity.RESULT_OK) {
                                                        // getBluetoothLeScanner gives null while Bluetooth
                                                        // is off, so the scanner is fetched only after the
                                                        // user has switched Bluetooth on.
                                                        btScanner = btAdapter.getBluetoothLeScanner();
                                                        startScanSec = System.currentTimeMillis();
                                                        scan(param);
                                                    } else {
                                                        // Declining the enable prompt is reported with the
                                                        // same message as a refused permission.
                                                        callback.onComplete(new JSONObject().put("r", false).put("msg", "Bluetooth permission is not allowed"));
                                                    }
                                                } catch (Exception e) {
                                                    DevilExceptionHandler.handle(e);
                                                }
                                                r = true;
                                            }

                                            return r;
                                        }
                                    });
                                }
                                else {
                                    // Bluetooth is already on, so scanning starts at once.
                                    btScanner = btAdapter.getBluetoothLeScanner();
                                    startScanSec = System.currentTimeMillis();
                                    scan(param);
                                }
                            } else {
                                callback.onComplete(new JSONObject().put("r", false).put("msg", "Bluetooth permission is not allowed"));
                            }
                        } catch (Exception e) {
                            DevilExceptionHandler.handle(e);
                        }
                    }
                });
    }

    /**
     * BLE 검색 시작
     */
    public void scan(JSONObject param) {
        // Each scan starts from an empty device list. The first result of every device therefore
        // triggers an update, and getBleList reports only devices seen in this scan.
        devicesDiscovered.clear();
        Log.i(TAG, "scan start " + devicesDiscovered.size());

        // 지정한 시간 이후로 검색을 중단
        stopHandler.removeCallbacks(stopCallback);
        // Any earlier timer is removed first so only one stop is pending. The delay is scanSec in
        // milliseconds, cut to a whole number, e.g. 1.2345 sec gives 1234 ms.
        stopHandler.postDelayed(stopCallback, (long)(scanSec*1000));

        // Scanner calls run on a background thread. A scan already running with leScanCallback is
        // stopped before the new one starts, because the same callback object is reused.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if (btScanner != null) {
                    btScanner.stopScan(leScanCallback);
                }

                if (btScanner != null) {

                    // get filter
                    ScanSettings settings;
                    // Low-latency mode scans at the highest duty cycle, giving quicker discovery
                    // at a higher battery cost.
                    settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                    List<ScanFilter> filters = new ArrayList<ScanFilter>();
                    // Each entry of "filter" becomes one ScanFilter, and a device matching any of
                    // them is reported. For example, [{"mac":"AABBCCDDEEFF"},{"name":"Sensor"}]
                    // gives two filters, the first for address AA:BB:CC:DD:EE:FF.
                    if (param.has("filter")) {
                        JSONArray listPre = param.optJSONArray("filter");

                        for (int i = 0; i < listPre.length(); i++) {
                            JSONObject item = listPre.optJSONObject(i);
                            ScanFilter.Builder builder = new ScanFilter.Builder();
                            if (item.has("mac")) {
                                // toMac adds colons to a bare 12-character address, which is the
                                // form setDeviceAddress expects.
                                builder.setDeviceAddress(toMac(item.optString("mac")));
                            }
                            if (item.has("name")) {
                                builder.setDeviceName(item.optString("name"));
                            }
                            filters.add(builder.build());
                        }
                    }


                    // An absent or empty "filter" array leaves the list empty and the scan
                    // unfiltered.
                    if (filters.size() > 0) {
                        btScanner.startScan(filters, settings, leScanCallback);
                    } else {
                        btScanner.startScan(leScanCallback);
                    }

                }
            }
        });
    }

    // The scan timer is posted and removed through this one Handler.
    Handler stopHandler = new Handler(Looper.getMainLooper());

    /**
     * Runs on the main looper when the scan time is up: it stops the scan, then sends the final
     * list if a getList listener is still waiting.
     */
    Runnable stopCallback = new Runnable() {
        @Override
        public void run() {
            try {
                stopScanning();
                callCallbackListStopIf();
            } catch (Exception e) {
                DevilExceptionHandler.handle(e);
            }
        }
    };

    /**
     * Sends {"r":true,"stop":true,"list":[...]} to the getList listener and clears it. With no
     * listener it does nothing, so when both the timer and a late scan result reach here, only the
     * first sends a stop.
     */
    public void callCallbackListStopIf() throws Exception {
        if (callbackList != null) {
            // 검색 중단될 때 콜백 호출
            JSONArray list = getBleList();
            String names = "";
            // The joined names are only logged.
            for (int i = 0; i < list.length(); i++) {
                String name = list.optJSONObject(i).optString("name");
                if (name != null) {
                    names += name + " ";
                }
            }
            Log.i(TAG, "callback stop " + names);
            // The list is built now, on the calling thread, and the same object is handed to the
            // main-thread post.
            JSONObject r = new JSONObject().put("r", true).put("stop",true).put("list", list);
            callbackListOnMainThread(callbackList, r);

            // Cleared right after posting; the posted Runnable keeps its own reference to the
            // callback, so the stop message still arrives.
            callbackList = null;
        }
    }

    /**
     * Runs callback.onComplete(r) on the main looper, whatever thread this is called from.
     */
    public void callbackListOnMainThread(DevilBleCallback callback, JSONObject r) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onComplete(r);
            }
        });
    }

    /**
     * The pending stop timer is cancelled synchronously. Stopping the scanner runs on a background
     * thread, and any error there is only printed.
     */
    public void stopScanning() {
        stopHandler.removeCallbacks(stopCallback);

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (btScanner != null) {
                        btScanner.stopScan(leScanCallback);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }



    /**
     * Builds one {"name","udid","status"} entry for each device found in the current scan, in
     * discovery order. "udid" is device.toString(), the key that connect, read and send also use.
     * "status" is "connected" while bluetoothGattMap holds a GATT for the device, from connect
     * until disconnect, release or a reported disconnection. A null name makes JSONObject.put
     * leave the "name" key out.
     */
    public JSONArray getBleList() throws Exception {
        JSONArray list = new JSONArray();
        List<BluetoothDevice> devicesList = devicesDiscovered;

        for(int i = 0 ; i < devicesList.size(); i++) {
            BluetoothDevice device = devicesList.get(i);
            String name = device.getName();
            String udid = device.toString();
            String status = "disconnected";
            if (bluetoothGattMap.get(udid) != null) {
                status = "connected";
            }
            list.put(new JSONObject().put("name",name).put("udid",udid).put("status",status));
        }

        return list;
    }

    /**
     * Searches the current scan results in order for the udid and gives null for a device not seen
     * since the last scan started.
     */
    public BluetoothDevice getDevice(String udid) {
        BluetoothDevice r = null;

        for(BluetoothDevice device : devicesDiscovered) {
            if (device.toString().equals(udid)) {
                r = device;
                break;
            }
        }

        return r;
    }

    /**
     * Closes and disconnects the held GATT and forgets it. A udid with no held GATT makes get
     * return null, and this throws NullPointerException to the caller.
     */
    public void disconnect(String udid) {
        bluetoothGattMap.get(udid).close();
        bluetoothGattMap.get(udid).disconnect();
        bluetoothGattMap.remove(udid);
    }

    public BluetoothGattCallback createGattCallback() {
        return null;
    }
    /**
     * Opens a GATT connection without auto-connect and holds it in both maps at once, before the
     * link is up; the outcome arrives in btleGattCallback.onConnectionStateChange. The device must
     * come from the current scan: otherwise getDevice returns null and the exception goes to
     * DevilExceptionHandler.
     */
    public void connect(String udid) {
        try {
            BluetoothDevice device = getDevice(udid);

            Context context = JevilInstance.getCurrentInstance().getActivity().getApplicationContext();
            // From Android 6.0 (M) the transport is set to LE, so dual-mode devices are reached
            // over BLE rather than classic Bluetooth.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                BluetoothGatt gatt = device.connectGatt(context, false, btleGattCallback, BluetoothDevice.TRANSPORT_LE);
                bluetoothGattMap.put(udid, gatt);
                // Nothing here removes entries from the history map, so release can still reach
                // every GATT opened through connect.
                bluetoothGattMapHistory.put(udid,gatt);
            } else {
                BluetoothGatt gatt = device.connectGatt(context, false, btleGattCallback);
                bluetoothGattMap.put(udid, gatt);
                bluetoothGattMapHistory.put(udid,gatt);
            }
        }
        catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * Drops the scan, connect, disconnect, read and advertise listeners and stops scanning. The
     * notify, descriptor-read and discovered listeners and any open GATT connections are left as
     * they are; release is what closes connections.
     */
    public void destroy() {
        callbackList = null;
        callbackConnect = null;
        callbackDisconnect = null;
        callbackRead = null;
        callbackAdvertise = null;

        try {
            stopScanning();
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * Closes and disconnects every held GATT and empties bluetoothGattMap. Then, for each device
     * the system reports as connected over GATT, every history entry is disconnected and the entry
     * whose address matches is also closed. Scanning is stopped last. An exception goes to
     * DevilExceptionHandler and skips the remaining steps.
     */
    public void release() {
        try {

            for(Object udid : bluetoothGattMap.keySet().toArray()) {
                bluetoothGattMap.get(udid).close();
                bluetoothGattMap.get(udid).disconnect();
            }
            bluetoothGattMap.clear();


            if (btManager != null) {

                // The history keys are snapshotted once and reused for each connected device.
                Object[] keySet = bluetoothGattMapHistory.keySet().toArray();

                // 장치와 블루투스 연결을 해제합니다.
                List<BluetoothDevice> connectedDevices = btManager.getConnectedDevices(BluetoothProfile.GATT);

                for (BluetoothDevice device : connectedDevices) {


                    for(Object udid : keySet) {

                        // Devices are matched by hardware address rather than by the udid key.
                        if (device.getAddress().equals(bluetoothGattMapHistory.get(udid).getDevice().getAddress())) {
                            bluetoothGattMapHistory.get(udid).close();
                        }
                        bluetoothGattMapHistory.get(udid).disconnect();
                    }
                }
            }

            stopScanning();

        }
        catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }

    }


    /**
     * callbackConnect, callbackDisconnect, callbackAdvertise and callbackDiscovered are set
     * through callback(type). callbackRead and callbackReadDescriptor are set by read and
     * readDescriptor.
     */
    DevilBleCallback callbackConnect;
    DevilBleCallback callbackDisconnect;
    DevilBleCallback callbackAdvertise;
    DevilBleCallback callbackRead;
    DevilBleCallback callbackReadDescriptor;
    DevilBleCallback callbackDiscovered;

    // 연결된 device 리스트
    List<BluetoothDevice> devicesDiscovered =  new ArrayList<BluetoothDevice>();
    /**
     * Maps a udid to every characteristic of that device, flattened across services;
     * displayGattServices fills it when services are discovered.
     */
    Map<String /* udid */, List<BluetoothGattCharacteristic>> mGattCharacteristics = new HashMap<String/*udid*/, List<BluetoothGattCharacteristic>>();


    /**
     * The scanner can report the same device many times, once per advertisement, so results are
     * deduplicated by udid.
     */
    ScanCallback leScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            try {
                String deviceUdid = result.getDevice().toString();
                // A linear search keeps devicesDiscovered in discovery order, at the cost of one
                // pass per advertisement.
                boolean isNew = true;
                for(BluetoothDevice device : devicesDiscovered) {
                    if (device.toString().equals(deviceUdid)) {
                        isNew = false;
                        break;
                    }
                }


                if (!isNew) {
                    Log.i(TAG,"OLD DEVICE " + result.getDevice().getName() + " / " + result.getDevice().getAddress());
                }

                if (isNew) {
                    Log.i(TAG,"NEW DEVICE " + result.getDevice().getName() + " / " + result.getDevice().getAddress());
                    // Only the first sighting changes the list, so the getList listener hears from
                    // each device once rather than once per advertisement.
                    devicesDiscovered.add(result.getDevice());

                    if (callbackList != null) {
                        JSONArray list = getBleList();
                        String names = "";
                        for (int i = 0; i < list.length(); i++) {
                            String name = list.optJSONObject(i).optString("name");
                            if (name != null) {
                                names += name + " ";
                            }
                        }
                        // Each update carries the whole list, not only the new device, and has no
                        // "stop" flag.
                        callbackListOnMainThread(callbackList, new JSONObject().put("r",true).put("list",list));
                    }
                }

                // 일정 시간 이상 경과 시, List 러턴
                if (System.currentTimeMillis() - startScanSec > scanSec*1000) {
                    // Checked on every result, old or new, as a second way to end the scan. With
                    // sec 10 and a start at time t, the first result after t + 10000 ms stops the
                    // scan even if the main-looper timer has not run yet.
                    stopScanning();
                    callCallbackListStopIf();
                }

            } catch (Exception e) {
                DevilExceptionHandler.handle(e);
            }
        }
    };


    /**
     * 발견된 서비스의 characteristic 을 device 별로 저장
     */
    private void displayGattServices(String udid, List<BluetoothGattService> gattServices) {
        // Null services leave the stored characteristics for this udid untouched.
        if (gattServices == null) return;
        String uuid = null;
        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList<ArrayList<HashMap<String, String>>>();
        List<BluetoothGattCharacteristic> mmm = new ArrayList<BluetoothGattCharacteristic>();


        // Loops through available GATT Services.
        for (BluetoothGattService gattService : gattServices) {
            HashMap<String, String> currentServiceData = new HashMap<String, String>();
            uuid = gattService.getUuid().toString();
            currentServiceData.put("NAME", "A");
            currentServiceData.put("UUID", uuid);
            gattServiceData.add(currentServiceData);

            ArrayList<HashMap<String, String>> gattCharacteristicGroupData = new ArrayList<HashMap<String, String>>();
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            List<BluetoothGattCharacteristic> ttt = new ArrayList<BluetoothGattCharacteristic>();

            // Loops through available Characteristics.
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                ttt.add(gattCharacteristic);
                HashMap<String, String> currentCharaData = new HashMap<String, String>();
                uuid = gattCharacteristic.getUuid().toString();
                currentCharaData.put("NAME", "a");
                currentCharaData.put("UUID", uuid);
                gattCharacteristicGroupData.add(currentCharaData);


                // Only this flattened list is stored, and it replaces any earlier entry for the
                // same udid.
                mmm.add(gattCharacteristic);
            }

            gattCharacteristicData.add(gattCharacteristicGroupData);
        }
        // device 별로 characteristics 저장
        mGattCharacteristics.put(udid,mmm);
    }


    /**
     * Matches a UUID string against either its 16-bit short form or the whole string. For
     * "00002902-0000-1000-8000-00805f9b34fb", characters 4 to 8 are "2902", so the value "2902"
     * matches, and so does the full string. The short part is lowercased while value is compared
     * as given, so callers pass hex letters in lowercase. udid must be at least 8 characters long
     * or substring throws.
     */
    public boolean compareUdidShort(String udid, String value) {
        boolean r = udid.substring(4, 8).toLowerCase().equals(value);
        if (r == false) {
            r = udid.equals(value);
        }
        return r;
    }

    /**
     * Writes hex or text bytes to a descriptor, searching every service of the held GATT. The
     * characteristic is matched by its full UUID string and the descriptor by short or full UUID.
     * For each match it turns on local notifications, starts the write and calls back {"r":...}
     * with whether the write was started; the device's answer comes later in onDescriptorWrite.
     * Several matches mean several callbacks, and no match calls back {"r":false,"msg":"not
     * found"}.
     */
    public void writeDescriptor(JSONObject param, DevilBleCallback callback) {
        String udid = param.optString("udid");
        String service = param.optString("service");
        String characteristic = param.optString("characteristic");
        String hex = param.optString("hex", null);
        String text = param.optString("text", null);
        String descriptor = param.optString("descriptor",null);


        // Hex takes precedence over text; with neither given, the value is null.
        byte[] valueByte = getHexOrTextToByte(hex,  text);

        // No held GATT for udid makes the next call throw; DevilExceptionHandler handles it and
        // the callback is not called.
        BluetoothGatt bluetoothGatt = bluetoothGattMap.get(udid);

        try {
            List<BluetoothGattService> serviceList = bluetoothGatt.getServices();
            boolean founded = false;
            for(BluetoothGattService s : serviceList) {
                List<BluetoothGattCharacteristic> characteristicList = s.getCharacteristics();

                for(BluetoothGattCharacteristic c : characteristicList) {
                    if (c.getUuid().toString().equals(characteristic)) {

                        List<BluetoothGattDescriptor> descriptors = c.getDescriptors();
                        for(BluetoothGattDescriptor d : descriptors) {
                            if (compareUdidShort(d.getUuid().toString(), descriptor)) {
                                d.setValue(valueByte);
                                // Android passes value changes to onCharacteristicChanged only
                                // after this local switch, which is separate from the descriptor
                                // write sent to the device.
                                bluetoothGatt.setCharacteristicNotification(c, true);
                                boolean r = bluetoothGatt.writeDescriptor(d);
                                callback.onComplete(new JSONObject().put("r", r));
                                founded = true;
                            }
                        }
                    }
                }
            }
            if (!founded) {
                callback.onComplete(new JSONObject().put("r",false).put("msg","not found"));
            }

        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    /** The notify switch-on writes still to go, the first one being written. */
    List<JSONObject> notifyWrites = new ArrayList<>();

    /** Writes the first queued notify switch-on; one the GATT refuses is dropped for the next. */
    void writeNextNotify() {
        // writeDescriptor calls back synchronously, so a refused write removes the head and tries
        // the next one at once, within this call. A write that starts leaves the head in place
        // until onDescriptorWrite removes it. For example, queue [A,B] with A refused becomes [B],
        // and B is written immediately.
        if (notifyWrites.size() > 0) writeDescriptor(notifyWrites.get(0), new DevilBleCallback() {
            @Override
            public void onComplete(JSONObject param) {
                if (!param.optBoolean("r")) {
                    notifyWrites.remove(0);
                    writeNextNotify();
                }
            }
        });
    }

    /**
     * Keyed by the device and the characteristic UUID, so the same characteristic on two devices
     * has an entry each.
     */
    Map<String /* Characteristic udid*/ , LastNotifyInfo> lastNotifyValue = new HashMap<String,LastNotifyInfo>();

    /**
     * One entry per device-and-characteristic key, holding the last delivered notify value and its
     * arrival time.
     */
    class LastNotifyInfo {
        long time;
        String characteristicUdid;
        byte[] lastValueBytes;
    }

    /**
     * Returns true when the same bytes arrive for this key (device and characteristic UUID) less
     * than 200 ms after the last recorded value. A dropped duplicate does not refresh the entry, so
     * timing runs from the last delivered value. With equal values at 0, 150 and 250 ms, the first
     * is delivered, the second is dropped (150 < 200) and the third is delivered (250 - 0 >= 200).
     */
    public boolean isCharacteristicSameByte(String characteristicUuid, byte[] byteValue) {
        LastNotifyInfo currentInfo = new LastNotifyInfo();
        currentInfo.time = System.currentTimeMillis();
        currentInfo.characteristicUdid = characteristicUuid;
        currentInfo.lastValueBytes = byteValue;

        // 이전 value 와 200ms 미만 + byte 값 같으면 true
        if (lastNotifyValue.get(characteristicUuid) != null) {
            LastNotifyInfo lastInfo = lastNotifyValue.get(characteristicUuid);

            // Arrays.equals compares contents, so a fresh byte array holding the same bytes still
            // counts as a duplicate.
            if (currentInfo.time - lastInfo.time < 200 && Arrays.equals(lastInfo.lastValueBytes,currentInfo.lastValueBytes)) {
                return true;
            }
        }

        lastNotifyValue.put(characteristicUuid,currentInfo);
        return false;
    }

    /**
     * Builds a JSON payload from the characteristic's current value and hands it on the main
     * looper to the read listener (isNotify false) or the notify listener (isNotify true). The
     * read listener is one-shot and cleared after use; the notify listener stays registered.
     * Notify values repeated within 200 ms for the same device and characteristic are dropped
     * before any JSON is built.
     */
    public void readValueToCallback(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean isNotify) {
        try {

            String udid = gatt.getDevice().toString();
            byte[] value = characteristic.getValue();

            if (isNotify) {
                if (isCharacteristicSameByte(udid + "/" + characteristic.getUuid().toString(), value)) {
                    return;
                }
            }

            // "hex" and "text" describe the same bytes; text is a UTF-8 decode, so binary data
            // yields replacement characters.
            String valueHex = DevilUtil.byteArrayToHex(value);
            String valueString = new String(value, "utf-8");

            // The payload is built on the Bluetooth callback thread and carries getBleList's
            // snapshot of the scan results.
            final JSONObject j = new JSONObject()
                    .put("udid", udid)
                    .put("name", gatt.getDevice().getName())
                    .put("list", getBleList())
                    .put("hex", valueHex)
                    .put("text", valueString)
                    .put("characteristic", characteristic.getUuid());

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The listener is read when the post runs, so one registered after the
                        // value arrived but before delivery still receives it.
                        if (!isNotify && callbackRead != null) {
                            DebugView.log(DebugView.TYPE.BLE, "READ", j);
                            callbackRead.onComplete(j);
                            callbackRead = null;
                        } else if (isNotify && callbackNotify != null) {
                            DebugView.log(DebugView.TYPE.BLE, "NOTIFY", j);
                            callbackNotify.onComplete(j);
                        }
                    } catch (Exception e) {
                        DevilExceptionHandler.handle(e);
                    }
                }
            });


        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * Builds the same payload as readValueToCallback, but for a descriptor, adding "r":true and
     * the descriptor UUID. callbackReadDescriptor is not cleared, so the same listener also
     * receives later descriptor reads.
     */
    public void readValueDescriptorToCallback(BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {
        try {
            String udid = gatt.getDevice().toString();
            byte[] value = descriptor.getValue();
            String valueHex = DevilUtil.byteArrayToHex(value);
            String valueString = new String(value, "utf-8");

            final JSONObject j = new JSONObject()
                    .put("r", true)
                    .put("udid", udid)
                    .put("name", gatt.getDevice().getName())
                    .put("list", getBleList())
                    .put("hex", valueHex)
                    .put("text", valueString)
                    .put("characteristic", descriptor.getCharacteristic().getUuid())
                    .put("descriptor", descriptor.getUuid());

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (callbackReadDescriptor != null) {
                            DebugView.log(DebugView.TYPE.BLE, "READ DESCRIPTOR", j);
                            callbackReadDescriptor.onComplete(j);
                        }
                    } catch (Exception e) {
                        DevilExceptionHandler.handle(e);
                    }
                }
            });

        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * Stores the listener, then asks the GATT to read every descriptor under the named
     * characteristic whose UUID matches in short or full form. Values arrive through
     * onDescriptorRead, and only successful reads reach the listener. If no descriptor matches, it
     * calls back {"r":false,...} at once; a refused request is only logged.
     */
    public void readDescriptor(JSONObject param, DevilBleCallback callbackReadDescriptor) {
        try {


            // param
            String udid = param.optString("udid");
            String service = param.optString("service");
            String characteristic = param.optString("characteristic");
            String descriptor = param.optString("descriptor",null);

            // Set before the lookup, so it replaces any earlier descriptor listener even when this
            // call finds nothing.
            this.callbackReadDescriptor = callbackReadDescriptor;

            BluetoothGatt bluetoothGatt = bluetoothGattMap.get(udid);

            List<BluetoothGattService> serviceList = bluetoothGatt.getServices();
            boolean founded = false;
            for(BluetoothGattService s : serviceList) {
                List<BluetoothGattCharacteristic> characteristicList = s.getCharacteristics();

                for(BluetoothGattCharacteristic c : characteristicList) {
                    if (c.getUuid().toString().equals(characteristic)) {
                        List<BluetoothGattDescriptor> d = c.getDescriptors();
                        for(BluetoothGattDescriptor e : d ) {
                            if (compareUdidShort(e.getUuid().toString(), descriptor)) {
                                founded = true;
                                boolean readRequest  = bluetoothGatt.readDescriptor(e);
                                DebugView.log(DebugView.TYPE.BLE, "READ Descriptor request " + (readRequest ? "success" : "fail"),param);
                            }
                        }

                    }
                }

            }

            if (!founded) {
                DebugView.log(DebugView.TYPE.BLE, "READ Descriptor request fail",param);
                callbackReadDescriptor.onComplete(new JSONObject().put("r",false).put("msg","readDescriptor BLE not found"));
            }

        }
        catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * Sets the one-shot read listener and starts a read of each characteristic with this UUID. The
     * value reaches the listener through onCharacteristicRead, and only on GATT_SUCCESS. An
     * unknown characteristic reports nothing, and a refused request is only logged.
     */
    public void read(JSONObject param, DevilBleCallback callbackRead) {
        try {
            // param
            String udid = param.optString("udid");
            String service = param.optString("service");
            String characteristic = param.optString("characteristic");

            this.callbackRead = callbackRead;

            BluetoothGatt bluetoothGatt = bluetoothGattMap.get(udid);

            List<BluetoothGattService> serviceList = bluetoothGatt.getServices();
            for(BluetoothGattService s : serviceList) {

                List<BluetoothGattCharacteristic> characteristicList = s.getCharacteristics();

                for(BluetoothGattCharacteristic c : characteristicList) {
                    if (c.getUuid().toString().equals(characteristic)) {

                        try {
                            DebugView.log(DebugView.TYPE.BLE, "READ request",new JSONObject().put("udid",udid)
                                    .put("service_udid",service)
                                    .put("characteristic_udid",characteristic));

                            boolean readRequest = bluetoothGatt.readCharacteristic(c);
                            if (readRequest) {
                                DebugView.log(DebugView.TYPE.BLE, "READ request success",new JSONObject().put("characteristic",characteristic));
                            }
                            else {
                                DebugView.log(DebugView.TYPE.BLE, "READ request failed",new JSONObject().put("characteristic",characteristic));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                    }
                }
            }
        }
        catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }

    }

    /**
     * Turns a "hex" or "text" parameter into bytes, trying hex first. In text, the literal escapes
     * \r, \n and \t become carriage return, line feed and tab before UTF-8 encoding. For example,
     * the four characters a, backslash, n, b become the bytes 61 0A 62. Returns null when both
     * inputs are null.
     */
    public byte[] getHexOrTextToByte(String hex, String text) {

        byte[] valueByte = null;

        // text, hex
        if (hex != null) {
            valueByte = DevilUtil.hexToByteArray(hex);
        }
        else if (text != null) {
            text = text.replace("\\r","\r");
            text = text.replace("\\r","\r");
            text = text.replace("\\r","\r");
            text = text.replace("\\n","\n");
            text = text.replace("\\n","\n");
            text = text.replace("\\n","\n");
            text = text.replace("\\t","\t");
            text = text.replace("\\t","\t");
            text = text.replace("\\t","\t");

            valueByte = text.getBytes(StandardCharsets.UTF_8);
        }

        return valueByte;
    }

    /**
     * Writes bytes to every characteristic with this UUID on the held GATT and calls back
     * {"r":...} right after each write request, telling whether it was started. The device's
     * answer only reaches onCharacteristicWrite, which logs it. A missing GATT throws, and
     * DevilExceptionHandler handles it without a callback; an unknown characteristic calls back
     * nothing.
     */
    public void send(JSONObject param, DevilBleCallback callback) {
        try {
            // param
            String udid = param.optString("udid");
            String service = param.optString("service");
            String characteristic = param.optString("characteristic");
            String hex = param.optString("hex", null);
            String text = param.optString("text", null);

            byte[] valueByte = getHexOrTextToByte(hex,  text);

            BluetoothGatt bluetoothGatt = bluetoothGattMap.get(udid);
            if (bluetoothGatt==null) {
                throw new RuntimeException("No Ble connected - " + udid);
            }

            List<BluetoothGattService> serviceList = bluetoothGatt.getServices();
            for(BluetoothGattService s : serviceList) {

                List<BluetoothGattCharacteristic> characteristicList = s.getCharacteristics();

                for(BluetoothGattCharacteristic c : characteristicList) {
                    if (c.getUuid().toString().equals(characteristic)){

                        // writeCharacteristic sends whatever value the characteristic object
                        // holds, so the value must be set first.
                        c.setValue(valueByte);



                        try {
                            DebugView.log(DebugView.TYPE.BLE, "WRITE request",new JSONObject().put("udid",udid)
                                    .put("service_udid",service)
                                    .put("characteristic_udid",characteristic)
                                    .put("hex",hex)
                                    .put("text",text));

                            boolean writeRequest = bluetoothGatt.writeCharacteristic(c);
                            if (writeRequest) {
                                DebugView.log(DebugView.TYPE.BLE, "WRITE request success",new JSONObject().put("characteristic",characteristic));
                            }
                            else {
                                DebugView.log(DebugView.TYPE.BLE, "WRITE request failed",new JSONObject().put("characteristic",characteristic));
                            }

                            JSONObject j = new JSONObject().put("r",writeRequest);
                            callback.onComplete(j);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }

            }
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }

    }

    /**
     * Registers a persistent listener by event name: "connected", "disconnected", "notify",
     * "advertise" or "discovered". Any other name is ignored, and a null callback unregisters that
     * event.
     */
    public void callback(String type, DevilBleCallback callback) {
        if ("connected".equals(type)) {
            callbackConnect = callback;
        }
        else if ("disconnected".equals(type)) {
            callbackDisconnect = callback;
        }
        else if ("notify".equals(type)) {
            callbackNotify = callback;
        }
        else if ("advertise".equals(type)) {
            callbackAdvertise = callback;
        }
        else if ("discovered".equals(type)) {
            callbackDiscovered = callback;
        }
    }

    /**
     * Live connections keyed by udid: added by connect and removed by disconnect, by release and
     * when the stack reports STATE_DISCONNECTED.
     */
    Map<String /* device udid */, BluetoothGatt> bluetoothGattMap = new HashMap<String,BluetoothGatt>();
    /**
     * Every GATT ever opened by connect; release uses it to reach connections that the live map no
     * longer holds.
     */
    Map<String /* device udid */, BluetoothGatt> bluetoothGattMapHistory = new HashMap<String,BluetoothGatt>();

    /**
     * Single-method listener that takes a JSONObject result. It runs on the main looper for posted
     * events and on the caller's thread for immediate replies such as send.
     */
    public interface DevilBleCallback {
        void onComplete(JSONObject param);
    }

    DevilBleCallback callbackNotify;
    /**
     * One callback object serves all connections, so each method tells devices apart by
     * gatt.getDevice().toString(). The stack calls it on a binder thread, so listener work is
     * posted to the main looper.
     */
    private final BluetoothGattCallback btleGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            try {
                String udid = gatt.getDevice().toString();
                switch (newState) {
                    case BluetoothProfile.STATE_CONNECTED:
                        // Service discovery starts as soon as the link is up, through the GATT
                        // held for this udid; its result arrives in onServicesDiscovered.
                        bluetoothGattMap.get(udid).discoverServices();

                        if (callbackConnect != null) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {

                                    try {
                                        DebugView.log(DebugView.TYPE.BLE, "CONNECTED",new JSONObject().put("udid",udid).put("name",gatt.getDevice().getName()));
                                        JSONObject j = new JSONObject();
                                        j.put("udid", udid);
                                        j.put("name", gatt.getDevice().getName());
                                        j.put("list", getBleList());

                                        callbackConnect.onComplete(j);
                                    } catch (Exception e) {
                                        DevilExceptionHandler.handle(e);
                                    }

                                }
                            });
                        }
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        String name = gatt.getDevice().getName();
                        // Removed right away, so getBleList in the posts below already reports
                        // this device as "disconnected".
                        bluetoothGattMap.remove(udid);
                        // The device's queued notify switch-ons go with it; a write of it that
                        // was under way gets no answer, so the next one starts.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // Checks whether the queue head belongs to this device before its
                                // entries are removed. Only then is the next write started,
                                // because a head for another device is still waiting for its own
                                // answer.
                                boolean writing = notifyWrites.size() > 0 && udid.equals(notifyWrites.get(0).optString("udid"));
                                notifyWrites.removeIf(w -> udid.equals(w.optString("udid")));
                                if (writing) writeNextNotify();
                            }
                        });

                        if (callbackDisconnect != null) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {

                                    try {
                                        DebugView.log(DebugView.TYPE.BLE, "DISCONNECTED",new JSONObject().put("udid",udid).put("name",name).put("list", getBleList()));

                                        // The GATT is closed inside this post, which runs only
                                        // when a disconnected listener is registered.
                                        gatt.close();

                                        // Checked again because the listener may have been cleared
                                        // between posting and running.
                                        if (callbackDisconnect != null) {
                                            JSONObject j = new JSONObject();
                                            j.put("udid", udid);
                                            j.put("name", name);
                                            j.put("list", getBleList());
                                            callbackDisconnect.onComplete(j);
                                        }

                                    } catch (Exception e) {
                                        DevilExceptionHandler.handle(e);
                                    }

                                }
                            });
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                DevilExceptionHandler.handle(e);
            }

        }

        // Builds {"udid","service":[{"udid","primary","characteristic":[...]}]} for the discovered
        // listener. For every characteristic that can notify, it also switches notifications on
        // locally and queues a 0100 write to the characteristic's 2902 descriptor. It runs on the
        // main looper, which keeps all queue changes on that thread.
        public void callDiscoverCallback(BluetoothGatt gatt) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (callbackDiscovered != null) {

                            JSONObject j = new JSONObject();
                            j.put("udid", gatt.getDevice().toString());
                            JSONArray ser = new JSONArray();
                            j.put("service", ser);
                            List<BluetoothGattService> serviceList = gatt.getServices();
                            for(BluetoothGattService s : serviceList) {
                                JSONObject ss = new JSONObject();
                                ss.put("udid",s.getUuid());
                                ss.put("primary",s.getType()==BluetoothGattService.SERVICE_TYPE_PRIMARY);
                                ser.put(ss);

                                JSONArray chars = new JSONArray();
                                ss.put("characteristic",chars);

                                List<BluetoothGattCharacteristic> characteristicList = s.getCharacteristics();
                                for(BluetoothGattCharacteristic c : characteristicList) {

                                    JSONObject w = new JSONObject();
                                    // Characters 4 to 8 of the UUID in upper case; for example,
                                    // "0000abcd-0000-1000-8000-00805f9b34fb" gives "ABCD".
                                    w.put("udid_name", c.getUuid().toString().substring(4,8).toUpperCase());
                                    w.put("udid",c.getUuid());
                                    w.put("instanceId",c.getInstanceId());
                                    // "p" is the raw property bitmask, and the flags below spell
                                    // out its bits; for example, 0x12 gives "read" (0x02) and
                                    // "notify" (0x10).
                                    w.put("p",c.getProperties());
                                    if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_BROADCAST)!=0) {
                                        w.put("broadcast", true);
                                    }
                                    if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ)!=0) {
                                        w.put("read", true);
                                    }
                                    if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)!=0) {
                                        w.put("write_no_response", true);
                                    }
                                    if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE)!=0) {
                                        w.put("write", true);
                                    }
                                    if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY)!=0) {
                                        w.put("notify", true);
                                        gatt.setCharacteristicNotification(c, true);


                                        // CCCD(2902) 에 notify 활성화 값을 기록
                                        List<BluetoothGattDescriptor> descriptorList = c.getDescriptors();
                                        for (BluetoothGattDescriptor d : descriptorList) {

                                            // Every characteristic with NOTIFY gets notifications
                                            // switched on locally and 0100 written to its 2902
                                            // descriptor. That is the standard Client
                                            // Characteristic Configuration value for notifications
                                            // (0x0001, little-endian). This runs only while a
                                            // "discovered" callback is registered. The writes are
                                            // queued: a GATT takes one at a time.
                                            if(compareUdidShort(d.getUuid().toString(),"2902")) {
                                                notifyWrites.add(new JSONObject()
                                                        .put("udid",gatt.getDevice().toString())
                                                        .put("service", s.getUuid().toString())
                                                        .put("characteristic", c.getUuid().toString())
                                                        .put("descriptor","2902")
                                                        .put("hex", "0100"));
                                                // Starts the queue only when this entry is its sole
                                                // element. Otherwise a write is already under way,
                                                // and onDescriptorWrite reaches this entry in turn.
                                                if (notifyWrites.size() == 1) writeNextNotify();
                                            }

                                        }
                                    }
                                    if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE)!=0) {
                                        w.put("indicate", true);
                                    }
                                    if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE)!=0) {
                                        w.put("signedWrite", true);
                                    }

                                    chars.put(w);
                                }
                            }


                            DebugView.log(DebugView.TYPE.BLE, "DISCOVERED",j);
                            // The listener gets the tree only after every notify write for this
                            // device has been queued.
                            callbackDiscovered.onComplete(j);
                        }
                    } catch (Exception e) {
                        DevilExceptionHandler.handle(e);
                    }
                }
            });
        }

        // Stores the flattened characteristics, logs each UUID and forwards to
        // callDiscoverCallback when a discovered listener is set; it runs the same way whatever
        // status says.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            String udid = gatt.getDevice().toString();
            displayGattServices(udid, bluetoothGattMap.get(udid).getServices());
            List<BluetoothGattCharacteristic> list = mGattCharacteristics.get(udid);
            for(BluetoothGattCharacteristic c : list) {
                Log.i(TAG, String.format("BLE Descriptor try : c = %s", c.getUuid()));
            }

            if (callbackDiscovered != null) {
                callDiscoverCallback(gatt);
            }
        }

        // Only logs the result; send has already called back with whether the write was started.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            try {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    DebugView.log(DebugView.TYPE.BLE, "WRITE success",new JSONObject().put("characteristic",characteristic.getUuid()));
                } else {
                    DebugView.log(DebugView.TYPE.BLE, "WRITE fail",new JSONObject().put("characteristic",characteristic.getUuid()));
                }
            }
            catch (Exception e) {
                DevilExceptionHandler.handle(e);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // A failed read does not reach the listener, which stays set for the next successful
            // read.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                readValueToCallback(gatt, characteristic, false);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            // Every notification or indication goes to readValueToCallback with isNotify true,
            // where repeats within 200 ms are filtered out.
            readValueToCallback(gatt, characteristic, true);

        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            // Only GATT_SUCCESS forwards the value to the descriptor-read listener; other statuses
            // are logged or ignored and the listener is not called.
            switch (status) {
                case BluetoothGatt.GATT_SUCCESS:
                    byte[] resultValue = descriptor.getValue();
                    Log.i(TAG, String.format("BLE Descriptor: c=%s d=%s v=%s", descriptor.getCharacteristic().getUuid(), descriptor.getUuid(), DevilUtil.byteArrayToHex(resultValue)));
                    readValueDescriptorToCallback(gatt, descriptor);
                    break;
                case BluetoothGatt.GATT_FAILURE:
                    Log.i(TAG, "BLE Descriptor: GATT_FAILURE");
                    break;
                case BluetoothGatt.GATT_READ_NOT_PERMITTED:
                    Log.i(TAG, "BLE Descriptor: GATT_READ_NOT_PERMITTED");
                    break;
                default:
                    break;
            }
        }

        // Results are only logged; no user callback is called. The next queued notify switch-on
        // goes once the one written before it has answered.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The head is removed only when it matches this device and characteristic, so
                    // a script's own descriptor write on another characteristic does not advance
                    // the queue. Any status counts as an answer, so a failed write also moves on.
                    if (notifyWrites.size() > 0 && notifyWrites.get(0).optString("udid").equals(gatt.getDevice().toString())
                            && notifyWrites.get(0).optString("characteristic").equals(descriptor.getCharacteristic().getUuid().toString())) {
                        notifyWrites.remove(0);
                        writeNextNotify();
                    }
                }
            });
            // status only decides what is logged; a successful write logs the written value.
            switch (status) {
                case BluetoothGatt.GATT_SUCCESS:
                    byte[] resultValue = descriptor.getValue();
                    Log.i(TAG, String.format("BLE Descriptor: c=%s d=%s v=%s", descriptor.getCharacteristic().getUuid(), descriptor.getUuid(), DevilUtil.byteArrayToHex(resultValue)));
                    break;
                case BluetoothGatt.GATT_FAILURE:
                    break;
                case BluetoothGatt.GATT_READ_NOT_PERMITTED:
                    break;
                case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Adds colons to a bare address of at least 12 characters, e.g. "aabbccddeeff" becomes
     * "aa:bb:cc:dd:ee:ff", and characters past the twelfth are dropped. A string that already
     * contains ":" passes through unchanged, and anything else, such as "aabb", gives "".
     */
    public String toMac(String value) {
        if(!value.contains(":")
                && value.length() >= 12) {

            value = value.substring(0, 2) + ":" + value.substring(2, 4) + ":" + value.substring(4, 6) + ":" + value.substring(6, 8) + ":" + value.substring(8, 10) + ":" + value.substring(10, 12);
        }

        if (value.contains(":")) {
            return value;
        }
        return "";
    }
}
