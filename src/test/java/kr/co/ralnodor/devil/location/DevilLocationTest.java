/*
 * Tests DevilLocation with DevilPermission through a DeviceScreen. Location permissions are
 * granted and location mode is set to high accuracy, so lookups start from the last network fix
 * set in setUp. One test covers the current position, reverse lookups through the Google and Kakao
 * services, and an address search. The other covers a fresh fix, an empty result, an unreachable
 * service, a missing fix and location turned off. The Google lookup uses the GOOGLE_API address,
 * which the second test changes.
 */
package kr.co.ralnodor.devil.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kr.co.ralnodor.devil.DeviceScreen;
import kr.co.ralnodor.devil.core.permission.DevilPermission;

@RunWith(RobolectricTestRunner.class)
public class DevilLocationTest {
    Application app;
    LocationManager lm;

    /**
     * Builds a fix with only the provider, the coordinates and the current time set.
     */
    static Location at(String provider, double lat, double lng) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted before any tap, so the actions go ahead without a
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // With location mode off, the location action answers with an error, as the second test
        // shows.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        lm = app.getSystemService(LocationManager.class);
        // Near Yeoksam-dong, Gangnam-gu, Seoul.
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, at(LocationManager.NETWORK_PROVIDER, 37.5004, 127.0366));
    }

    @Test
    public void locationPlaceAndSearch() throws Exception {
        DeviceScreen s = new DeviceScreen(DevilLocation.class, DevilPermission.class);
        s.tap("location");
        // The answer echoes the last network fix set in setUp.
        JSONObject here = s.await("location", 1);
        assertEquals(37.5004, here.getDouble("lat"), 1e-9);
        assertEquals(127.0366, here.getDouble("lng"), 1e-9);

        s.tap("place_google");
        JSONObject google = s.await("place", 1);
        assertEquals(true, google.getBoolean("r"));
        // The Google answer splits the address into three levels.
        assertEquals("서울", google.getString("address1"));
        assertEquals("강남구", google.getString("address2"));
        assertEquals("역삼동", google.getString("address3"));

        s.tap("place_kakao");
        JSONObject kakao = s.await("place", 2);
        assertEquals(true, kakao.getBoolean("r"));
        // Kakao returns the full address, a fourth level, and its own coordinates, which differ
        // from the fix.
        assertEquals("서울 강남구 역삼동 역삼1동", kakao.getString("address"));
        assertEquals("역삼1동", kakao.getString("address4"));
        assertEquals(37.5006, kakao.getDouble("lat"), 1e-9);
        assertEquals(127.0364, kakao.getDouble("lng"), 1e-9);

        s.tap("place_search");
        JSONObject search = s.await("search", 1);
        JSONArray list = search.getJSONArray("list");
        // The search yields one match, and its lat comes back as a string.
        assertEquals(1, list.length());
        assertEquals("서울 강남구 역삼동 737", list.getJSONObject(0).getString("address"));
        assertEquals("역삼동", list.getJSONObject(0).getString("address3"));
        assertEquals("역삼1동", list.getJSONObject(0).getString("address4"));
        assertEquals("37.5006", list.getJSONObject(0).getString("lat"));
    }

    @Test
    public void freshFixMissingFixServicesOffAndNoPlace() throws Exception {
        DeviceScreen s = new DeviceScreen(DevilLocation.class, DevilPermission.class);
        // A fresh request waits for the next fix, answers once and stops listening.
        s.tap("location_fresh");
        // A GPS fix simulated after the tap answers the pending request, and afterwards no update
        // listener is left.
        shadowOf(lm).simulateLocation(at(LocationManager.GPS_PROVIDER, 35.1631, 129.1636));
        JSONObject fresh = s.await("location", 1);
        assertEquals(35.1631, fresh.getDouble("lat"), 1e-9);
        assertEquals(0, shadowOf(lm).getLocationUpdateListeners().size());

        // Out at sea: Kakao finds no address.
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, at(LocationManager.NETWORK_PROVIDER, 33.0, 131.0));
        s.tap("place_kakao");
        JSONObject none = s.await("place", 1);
        // No address gives r false with the message "No Result".
        assertEquals(false, none.getBoolean("r"));
        assertEquals("No Result", none.getString("msg"));

        // Google's place service out of reach: the request fails and is answered.
        DevilLocation.GOOGLE_API = "http://127.0.0.1:9";
        s.tap("place_google");
        // The failed request still answers, with r false.
        assertEquals(false, s.await("place", 2).getBoolean("r"));

        // With no last fix, location fails with code "location".
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
        s.tap("location");
        JSONObject missing = s.await("location", 2);
        assertEquals(false, missing.getBoolean("r"));
        assertEquals("location", missing.getString("code"));

        // With location mode off, location answers r false with a message asking the user to turn
        // location services on.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        s.tap("location");
        JSONObject off = s.await("location", 3);
        assertEquals(false, off.getBoolean("r"));
        assertEquals("위치 서비스를 켜주세요", off.getString("msg"));
    }
}
