/*
 * Drives the wifi actions of a DeviceScreen built with DevilPermission and checks each answer the
 * script gets back. The wifi state is read from the ConnectivityManager network info, and the scan
 * list comes from the WifiManager results. Joining a network goes through ConnectivityManager
 * network callbacks. s.await(name, n) is read in order, so the count rises by one with each
 * repeated tap of the same action.
 */
package kr.co.ralnodor.devil.core.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

import kr.co.ralnodor.devil.DeviceScreen;
import kr.co.ralnodor.devil.core.permission.DevilPermission;

@RunWith(RobolectricTestRunner.class)
public class DevilWifiTest {

    /**
     * Builds a scan entry with only the name and the capability string set, the two fields the
     * list reads here.
     */
    static ScanResult network(String ssid, String capabilities) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.capabilities = capabilities;
        return result;
    }

    @Test
    public void stateListAndConnect() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // A connected wifi NetworkInfo makes both the wifi and isWifi answers report on.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        DeviceScreen s = new DeviceScreen(DevilPermission.class);
        s.tap("wifi_state");
        assertTrue(s.await("wifi", 1).getBoolean("on"));
        assertTrue(s.await("isWifi", 1).getBoolean("on"));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        s.tap("wifi_state");
        // The second answer of each name reflects the disconnected state set just above.
        assertFalse(s.await("wifi", 2).getBoolean("on"));
        assertFalse(s.await("isWifi", 2).getBoolean("on"));

        // The list: hidden networks left out, WPA/WPA2 as WPA, WEP, open networks without a type.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE);
        List<ScanResult> results = new ArrayList<>();
        results.add(network("Home", "[WPA2-PSK-CCMP][ESS]"));
        // The empty SSID is the hidden entry that must be dropped, which leaves three entries in
        // scan order.
        results.add(network("", "[WPA2-PSK-CCMP][ESS]"));
        results.add(network("Cafe", "[ESS]"));
        results.add(network("Old", "[WEP][ESS]"));
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(results);
        s.tap("wifi_list");
        // The results are set before the tap, and this broadcast after it delivers them to the
        // listener that the list action waits on.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        JSONArray list = s.await("wifiList", 1).getJSONArray("list");
        assertEquals(3, list.length());
        assertEquals("Home", list.getJSONObject(0).getString("ssid"));
        assertEquals("WPA", list.getJSONObject(0).getString("type"));
        // "[ESS]" alone carries no security, so Cafe has no type key at all, not an empty one.
        assertFalse(list.getJSONObject(1).has("type"));
        assertEquals("WEP", list.getJSONObject(2).getString("type"));

        // Joining asks the system for the network and answers once it is available, or not.
        s.tap("wifi_connect");
        // Each connect tap registers one network request; with only one registered, the first
        // callback is that request.
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
        ConnectivityManager.NetworkCallback joined = shadowOf(cm).getNetworkCallbacks().iterator().next();
        joined.onAvailable(ShadowNetwork.newInstance(7));
        assertTrue(s.await("wifiConnect", 1).getBoolean("ok"));
        assertTrue("the request stays, so the joined network is kept", shadowOf(cm).getNetworkCallbacks().contains(joined));
        s.tap("wifi_connect");
        // Copying the callbacks first keeps the loop off the live collection while the callbacks
        // run, and only the new request is failed.
        for (ConnectivityManager.NetworkCallback request : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
            if (request != joined) {
                request.onUnavailable();
            }
        }
        // onUnavailable makes the second connect answer ok false.
        assertFalse(s.await("wifiConnect", 2).getBoolean("ok"));
    }
}
