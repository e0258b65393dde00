/*
 * Scans for nearby Bluetooth LE devices through one shared instance and reports them as JSON. scan
 * checks location and Bluetooth state, asks for permissions, prepares the scanner and settings,
 * stores the callback and calls startScanning. leScanCallback then parses the first sighting of
 * each device with an advertising parser and posts it to onFound on the main thread. btScanning
 * and devicesDiscovered are shared between startScanning, stopScanning and the scan callback, so a
 * scan must be stopped before a new one with different filters can begin.
 */
package kr.co.ralnodor.devil.core.beacon;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.neovisionaries.bluetooth.ble.advertising.ADPayloadParser;
import com.neovisionaries.bluetooth.ble.advertising.ADStructure;
import com.neovisionaries.bluetooth.ble.advertising.EddystoneTLM;
import com.neovisionaries.bluetooth.ble.advertising.EddystoneUID;
import com.neovisionaries.bluetooth.ble.advertising.EddystoneURL;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.devil.core.permission.DevilPermission;

import org.json.JSONObject;

public class DevilBeacon {

    /**
     * onComplete reports whether a scan started, or why it did not, using the r and msg keys;
     * onFound receives one JSON object per newly seen device.
     */
    public interface DevilBeaconCallback {
        void onComplete(boolean r, JSONObject j);
        void onFound(JSONObject j);
    }

    private static final String TAG = "DEVIL_BEACON";

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static DevilBeacon instance = null;
    public static DevilBeacon getInstance()
    {
        if (instance == null) {
            instance = new DevilBeacon();
        }
        return instance;
    }

    private BluetoothManager btManager;
    private BluetoothLeScanner btScanner;
    private BluetoothAdapter btAdapter;
    /**
     * True between startScanning and stopScanning; it blocks a second start and causes late scan
     * results to be dropped.
     */
    private Boolean btScanning = false;
    /**
     * Keyed by the device's string form, so each device is reported once per scan; cleared on
     * every start and stop.
     */
    private Map<String, BluetoothDevice> devicesDiscovered = new HashMap<>();
    private List<ScanFilter> filters;
    private ScanSettings scanSettings;
    private DevilBeaconCallback callback;

    public static boolean isLocationOn(Context ctx) {
        // A LOCATION_MODE of 0, or a missing setting through the default 0, means location is off.
        return Settings.Secure.getInt(ctx.getContentResolver(), Settings.Secure.LOCATION_MODE, 0) != 0;
    }

    public static boolean isBluetoothOn(Context ctx) {
        BluetoothManager mBluetoothManager = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        return mBluetoothManager.getAdapter().isEnabled();
    }

    public void scan(DevilActivity activity, JSONObject o, DevilBeaconCallback c) {
        String []permissions = new String[] {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH
        };

        // Both states are read before the permission request, so the result reflects the moment
        // scan was called.
        boolean isLocation = DevilBeacon.isLocationOn(activity);
        boolean isBluetoothOn = DevilBeacon.isBluetoothOn(activity);

        DevilPermission.getInstance().request(activity, permissions, new DevilPermission.PermissionCallback() {
            @Override
            public void onComplete(boolean r) {
                try {
                    // The failure object carries r false and both flags; checks run location, then
                    // Bluetooth, then permission, so a denied permission is reported only when
                    // both services were on.
                    JSONObject o = new JSONObject().put("r", false)
                            .put("isLocation",isLocation)
                            .put("isBluetoothOn", isBluetoothOn);

                    if (!isLocation) {
                        c.onComplete(false, o.put("msg", "Location Off"));
                        return;
                    }

                    if (!isBluetoothOn) {
                        c.onComplete(false, o.put("msg", "BluetoothOn Off"));
                        return;
                    }


                    if (!r) {
                        c.onComplete(false, o.put("msg", "No permission"));
                        return;
                    }

                    // The manager and adapter are fetched once and reused by later scans.
                    if (btManager == null) {
                        btManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
                        btAdapter = btManager.getAdapter();
                    }

                    filters = new ArrayList<ScanFilter>();

                    ScanSettings.Builder builder = new ScanSettings.Builder();
                    // Low-latency mode trades battery use for faster delivery of results.
                    scanSettings = builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

                    if (btAdapter != null && !btAdapter.isEnabled()) {
                    } else {
                        btScanner = btAdapter.getBluetoothLeScanner();
                    }

                    // Replaces any earlier callback; startScanning and leScanCallback both read
                    // this field.
                    callback = c;
                    // An empty list means no MAC filters, so every advertising device is seen.
                    startScanning(new ArrayList<>());

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private ScanCallback leScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            // Results arriving after stopScanning are ignored.
            if (!btScanning) return;

            String deviceName = result.getDevice().toString();
            byte []pData = result.getScanRecord().getBytes();
            String mac = result.getDevice().getAddress();
            int rssi = result.getRssi();

            try {
                // Only the first sighting of a device is parsed and reported; the put below
                // records every result, so repeat sightings fall through.
                if (callback != null && devicesDiscovered.get(deviceName) == null) {
                    ADPayloadParser parser = ADPayloadParser.getInstance();
                    List<ADStructure> structures = parser.parse(pData);

                    // The reported object holds mac and, when an Eddystone URL frame is present,
                    // its url.
                    JSONObject o = new JSONObject().put("mac", mac);
                    for (ADStructure strution : structures) {
                        if(strution instanceof EddystoneUID)
                        {
                            EddystoneUID x = (EddystoneUID)strution;

                            byte []namespaceId = x.getNamespaceId();
                            byte []instanceId = x.getInstanceId();
                            byte []beaconId = x.getBeaconId();
                        } else if(strution instanceof EddystoneURL) {
                            EddystoneURL x = (EddystoneURL) strution;
                            o.put("url", x.getURL().toString());
                        } else if(strution instanceof EddystoneTLM) {
                            EddystoneTLM x = (EddystoneTLM) strution;
                        }
                    }

                    // onFound is posted to the main looper so that the caller handles it on the UI
                    // thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            try {
                                callback.onFound(o);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

                devicesDiscovered.put(deviceName, result.getDevice());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> result) {

        }
    };

    public boolean startScanning(List<String> macAddress) {
        // A scan already in progress makes this return true without starting another scan or
        // calling onComplete again.
        if (btScanning) {
            return true;
        }

        btScanning = true;
        // Clearing the discovered devices lets every device be reported afresh in the new scan.
        devicesDiscovered.clear();
        filters.clear();

        // Each MAC address becomes its own filter; a device matching any of them is reported.
        if (macAddress.size() > 0) {
            for(String mac:macAddress) {
                ScanFilter.Builder builder = new ScanFilter.Builder();
                builder.setDeviceAddress(mac);
                filters.add(builder.build());
            }
        }
        // startScan runs on a background thread; success is reported with r true only when a
        // scanner exists, and a thrown exception is reported with r false and its text.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (btScanner != null) {
                        btScanner.startScan(filters, scanSettings, leScanCallback);

                        if (callback != null) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                public void run() {
                                    try {
                                        callback.onComplete(true, new JSONObject().put("r", true));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A scan that fails to start is no scan: the next request may start one.
                    btScanning = false;
                    if (callback != null) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                try {
                                    callback.onComplete(false, new JSONObject().put("r", false).put("msg", e.toString()));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
            }
        });

        // The return value is always true; the real outcome arrives through onComplete.
        return true;
    }
    public void stopScanning() {
        // btScanning is cleared before stopScan is queued, so results that arrive in between are
        // already dropped.
        try {
            devicesDiscovered.clear();
            btScanning = false;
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
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
