/*
 * Scans for and joins Wi-Fi networks on behalf of an Activity, reporting each outcome through
 * WifiCallback. getList asks for location and Wi-Fi permissions, stores the activity and callback
 * in fields, registers the shared scan receiver and starts a scan. The receiver reads those
 * fields, unregisters itself on the first broadcast, builds a JSON list of networks and clears the
 * callback. connect picks a path by API level: from Q it goes through connectQ, which requests a
 * network bound to the SSID and binds the process to it, and below Q it waits on a state-change
 * broadcast. A second getList call overwrites the stored activity and callback before the first
 * scan result arrives.
 */
package kr.co.ralnodor.devil.core.wifi;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.List;

import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.core.permission.DevilPermission;

import org.json.JSONArray;
import org.json.JSONObject;

public class DevilWifi {

    /**
     * Assigned only in getList's granted branch, and the scan receiver reads it, so getList must
     * run before that receiver is used.
     */
    WifiManager wifiManager;
    /**
     * success tells the outcome, and data is null on permission failure and in both connectQ
     * results.
     */
    public interface WifiCallback {
        public void onComplete(boolean success, String messages, JSONObject data);
    }

    Activity activity = null;
    WifiCallback callback = null;

    /**
     * Reports whether the legacy TYPE_WIFI network info says connected. It checks for an active
     * connection, not whether the Wi-Fi radio is switched on.
     */
    public static boolean wifiIsOn(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifi.isConnected()){
            return true;
        }
        else{
            return false;
        }
    }

    public void getList(final Activity activity, final WifiCallback callback) {
        this.callback = callback;
        this.activity = activity;
        DevilPermission
                .getInstance()
                .request(activity,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_WIFI_STATE,
                                Manifest.permission.CHANGE_WIFI_STATE},
                        new DevilPermission.PermissionCallback() {
                            @Override
                            public void onComplete(boolean granted) {
                                if (granted) {
                                    wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                                    IntentFilter intentFilter = new IntentFilter();
                                    intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
                                    // The receiver is registered before startScan so that a result
                                    // broadcast arriving right after the scan is not missed.
                                    activity.registerReceiver(mWifiScanReceiver, intentFilter);
                                    wifiManager.startScan();
                                } else {
                                    // On denial no receiver is registered and no scan starts, so
                                    // this is the only callback for the call.
                                    callback.onComplete(false, "Permission is not accquired.", null);
                                }
                            }
                        });
    }

    /**
     * Shared by every getList call; it depends on the activity, wifiManager and callback fields
     * that getList sets.
     */
    private final BroadcastReceiver mWifiScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            try {
                // Unregistering first means only one scan broadcast is handled per registration,
                // even if this handler later throws.
                activity.unregisterReceiver(this);
                if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                    List<ScanResult> scanResults = wifiManager.getScanResults();
                    if (callback != null) {
                        JSONArray array = new JSONArray();
                        for(ScanResult result : scanResults) {
                            // Networks with a null or empty SSID, such as hidden networks, are
                            // left out of the list.
                            if(result.SSID == null || result.SSID.equals("")) continue;
                            Log.i("Devil Wifi List", result.toString());
                            JSONObject obj = new JSONObject().put("ssid", result.SSID);
                            // Both WPA2 and WPA map to "WPA", and WEP maps to "WEP". An open
                            // network gets no "type" key. For example, "[WPA2-PSK-CCMP][ESS]"
                            // gives "WPA", while "[ESS]" gives only "ssid".
                            if(result.capabilities.contains("WPA2")){
                                obj.put("type", "WPA");
                            } else if(result.capabilities.contains("WPA")){
                                obj.put("type", "WPA");
                            } else if(result.capabilities.contains("WEP")){
                                obj.put("type", "WEP");
                            }
                            array.put(obj );
                        }
                        // The result has the shape {"list":[{"ssid":"...","type":"..."}]}, with an
                        // empty message.
                        callback.onComplete(true, "", new JSONObject().put("list", array));
                        // Clearing the callback makes any later delivery skip the report, so each
                        // getList call reports at most once.
                        callback = null;
                    }
                }
            } catch (Exception e) {
                // Errors such as a JSON failure go to DevilExceptionHandler, and the callback is
                // not called for that scan.
                DevilExceptionHandler.handle(activity, null, e );
            }
        }
    };


    /**
     * Uses WifiNetworkSpecifier, which needs API 29. A null pass builds an open-network request,
     * and any other pass is used as a WPA2 passphrase.
     */
    public void connectQ(Activity activity, String ssid, String pass, WifiCallback callback){

        WifiNetworkSpecifier wifiNetworkSpecifier;
        if(pass == null){
            wifiNetworkSpecifier = new WifiNetworkSpecifier.Builder().setSsid(ssid).build();
        }else{
            wifiNetworkSpecifier = new WifiNetworkSpecifier.Builder().setSsid(ssid)
                    .setWpa2Passphrase(pass).build();
        }

        // Removing NET_CAPABILITY_INTERNET lets a Wi-Fi network without internet access match, for
        // example a device's own access point.
        NetworkRequest networkRequest = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED).setNetworkSpecifier(wifiNetworkSpecifier).build();
        ConnectivityManager cm = (ConnectivityManager)activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        cm.requestNetwork(networkRequest, new ConnectivityManager.NetworkCallback(){
            @Override
            public void onAvailable(@NonNull Network network) {
                super.onAvailable(network);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    // Binding the process makes the app's later sockets use the joined network
                    // instead of the default one.
                    cm.bindProcessToNetwork(network);
                } else {
                    ConnectivityManager.setProcessDefaultNetwork(network);
                }
                // The result is posted to the main looper so the callback runs on the main thread
                // rather than the thread that delivers network callbacks.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            // Success passes null message and null data, unlike the pre-Q path,
                            // which passes "" and an empty JSONObject.
                            callback.onComplete(true, null, null);
                        }catch(Exception ex){
                            ex.printStackTrace();
                        }
                    }
                });
                // The request stays registered: unregistering it would release the joined network.
            }

            @Override
            public void onUnavailable() {
                super.onUnavailable();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            callback.onComplete(false, null, null);
                        }catch(Exception ex){
                            ex.printStackTrace();
                        }
                    }
                });

                // The request is released only after failure, since there is no network to keep.
                cm.unregisterNetworkCallback(this);
            }
        });

    }

    /**
     * From API 29 joins through connectQ. Below that it does not start a connection itself: it
     * waits for a NETWORK_STATE_CHANGED broadcast in which the current SSID equals ssid.
     */
    public void connect(final Activity activity, final String ssid, String pass, final WifiCallback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            connectQ(activity, ssid, pass, callback);
            return;
        }
        // Each connect call below Q registers its own receiver, which captures this call's ssid
        // and callback.
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try{
                    if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                        NetworkInfo mNetworkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                        if (ConnectivityManager.TYPE_WIFI == mNetworkInfo.getType()) {

                            WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                            WifiInfo connection = wifiManager.getConnectionInfo();
                            // getSSID returns the SSID in double quotes, so they are stripped
                            // before comparing. For example, "\"Home\"" becomes "Home".
                            String ssidValue = connection.getSSID().replaceAll("\"", "");

                            if(ssid.equals(ssidValue)){
                                // Unregistering on the first match stops later state broadcasts
                                // for the same SSID from reporting success again.
                                activity.unregisterReceiver(this);
                                // Success is reported after a 2000 ms sleep on a background
                                // thread, then posted to the main looper for the callback.
                                Thread t = new Thread(new Runnable() {
                                    public void run() {
                                        try {
                                            Thread.sleep(2000);
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    callback.onComplete(true, "", new JSONObject());
                                                }
                                            });
                                        } catch (Exception e) {e.printStackTrace();}
                                    }
                                });
                                t.start();

                            }
                        }
                    }
                }catch(Exception ex){
                    // Failures inside the handler, such as a missing network info extra, go to
                    // DevilExceptionHandler and leave the receiver registered.
                    DevilExceptionHandler.handle(activity, null, ex );
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // The receiver is removed only when the SSID matches, and there is no timeout, so the
        // callback fires only if that network becomes current.
        activity.registerReceiver(broadcastReceiver, intentFilter);
    }
}
