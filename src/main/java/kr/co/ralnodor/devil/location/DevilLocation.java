/*
 * Gets the device position through the Android LocationManager and turns coordinates or typed text
 * into address parts through the Kakao local API and Google's maps API. Every outcome goes to a
 * DevilLocationCallback as a JSONObject whose "r" field says whether it worked. One shared
 * instance holds the pending callback, the place flag and the place type between startLocation and
 * postLocation, so a later request that passes the permission and location checks replaces an
 * earlier callback that has not yet fired. startLocation asks for permission and checks location
 * services, then either posts the last network fix or waits for a single fresh update.
 * postLocation either answers with bare coordinates or hands off to a reverse-geocoding request,
 * and each path that answers through the stored callback clears it afterwards. The two search
 * methods take their own callback and leave the shared state alone.
 */
package kr.co.ralnodor.devil.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import java.net.URLEncoder;
import java.util.HashMap;

import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.core.beacon.DevilBeacon;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;
import kr.co.ralnodor.devil.core.permission.DevilPermission;

import org.json.JSONArray;
import org.json.JSONObject;

public class DevilLocation {

    /**
     * Created lazily by getInstance and then reused, which lets the listener and the response
     * handlers reach the same pending callback.
     */
    private static DevilLocation instance;
    /** Hosts of the Kakao local API and of Google's maps API; a run may point them at another server. */
    public static String KAKAO_API = "https://dapi.kakao.com";
    public static String GOOGLE_API = "https://maps.googleapis.com";
    /**
     * Set on every granted request from the activity passed in, and used later by the listener to
     * stop its own updates.
     */
    private LocationManager lm;
    /**
     * Receives fresh fixes only, because it is registered only in startLocation's fresh branch;
     * the three provider and status hooks are left empty on purpose.
     */
    private LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            try {
                // Posts through whatever activity the current JevilInstance holds, not the
                // activity passed to startLocation, because the listener outlives that call.
                postLocation(JevilInstance.getCurrentInstance().getActivity(), location);
                // Unregistering after the first fix makes a fresh request a one-shot, even though
                // requestLocationUpdates would otherwise keep delivering updates every second.
                lm.removeUpdates(locationListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

    };

    /**
     * True when postLocation should reverse-geocode the fix into address parts instead of
     * returning only latitude and longitude.
     */
    boolean place;
    /**
     * Set only by getCurrentPlace; the value "kakao" selects the Kakao reverse lookup, and any
     * other value, including an empty string, selects Google.
     */
    String placeType;
    /**
     * The pending answer for startLocation's flow; it is set to null after it fires, and
     * postLocation does nothing while it is null.
     */
    DevilLocationCallback callback;

    public static DevilLocation getInstance() {
        if (instance == null)
            instance = new DevilLocation();
        return instance;
    }

    /**
     * Reports plain coordinates; the "fresh" option (default false) decides whether to wait for a
     * new fix or use the last network fix.
     */
    public void getCurrentLocation(JSONObject option, Activity activity, DevilLocationCallback callback) {
        startLocation(activity, callback, false, option.optBoolean("fresh", false));
    }

    /**
     * Stores the option's "type" before starting so that postLocation can pick the geocoding
     * service once the fix arrives.
     */
    public void getCurrentPlace(Activity activity, JSONObject option, DevilLocationCallback callback) {
        this.placeType = option.optString("type");
        startLocation(activity, callback, true, option.optBoolean("fresh", false));
    }

    /**
     * The outcome always arrives through the permission callback, never directly; a refused
     * permission yields onComplete(null) and not an "r" false object, so callbacks must handle
     * null.
     */
    public void startLocation(Activity activity, DevilLocationCallback callback, boolean place, boolean fresh) {
        DevilPermission.getInstance().request(activity, new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION
                        , Manifest.permission.ACCESS_COARSE_LOCATION
                },
                new DevilPermission.PermissionCallback() {
                    @Override
                    public void onComplete(boolean isGranted) {
                        try {
                            if (isGranted) {
                                // When location services are off, this answers at once with code
                                // "location" and leaves the shared state from any earlier request
                                // in place.
                                if (!DevilBeacon.isLocationOn(activity)) {
                                    callback.onComplete(new JSONObject().put("r", false).put("code", "location").put("msg", "위치 서비스를 켜주세요"));
                                    return;
                                }
                                // The flag and callback are stored only after the checks pass,
                                // because postLocation and the listener read them later from the
                                // fields and not from these parameters.
                                DevilLocation.this.place = place;
                                DevilLocation.this.callback = callback;
                                lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
                                // Cancels any fresh request still waiting so that an older
                                // registration cannot answer the new callback.
                                lm.removeUpdates(locationListener);

                                // Read in both branches but used only when fresh is false; it can
                                // be null if the network provider has never produced a fix.
                                Location cur = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                                // The criteria ask for fine and high-accuracy readings with
                                // bearing, and getBestProvider with true limits the choice to
                                // enabled providers.
                                if (fresh) {
                                    Criteria c = new Criteria();
                                    c.setAccuracy(Criteria.ACCURACY_FINE);
                                    c.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
                                    c.setBearingAccuracy(Criteria.ACCURACY_HIGH);
                                    c.setBearingRequired(true);

                                    // 프로바이더 얻기
                                    String provider = lm.getBestProvider(c, true);
                                    // Updates are wanted at least 1000 ms and 1.0 m apart; a null
                                    // looper makes the callbacks arrive on the calling thread.
                                    lm.requestLocationUpdates(provider, 1000, 1.0f, locationListener, null);
                                } else {
                                    // Without a cached fix the non-fresh path gives up at once
                                    // with code "location" and does not fall back to requesting an
                                    // update.
                                    if (cur == null) {
                                        callback.onComplete(new JSONObject().put("r", false).put("code", "location").put("msg", "일시적으로 현재 주소를 가져올 수 없습니다"));
                                    } else {
                                        postLocation(activity, cur);
                                    }
                                }
                            } else {
                                // A refused permission is reported as a null response, not as an
                                // error object.
                                callback.onComplete(null);
                            }
                        } catch (Exception e) {
                            DevilExceptionHandler.handle(e);
                        }
                    }
                });
    }

    /**
     * Looks up a free-text address with the Kakao address search and answers with "r" true and a
     * "list" of flattened address objects; the REST key is read from the app manifest's meta-data.
     */
    public void searchKoreanDongWithKakao(Activity activity, String key, DevilLocationCallback callback) {
        try {
            Context c = activity.getApplicationContext();
            String kakaoRest = null;
            String packageName = c.getPackageName();
            Bundle metaData = null;
            // A missing key ends up in the outer catch and goes to DevilExceptionHandler; in that
            // case the callback is never called.
            metaData = c.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData;
            kakaoRest = metaData.getString("com.kakao.sdk.RestKey");
            if(kakaoRest == null || kakaoRest.isEmpty())
                throw new Exception("No Kakao Rest Key");

            HashMap<String, String> header = new HashMap<>();
            header.put("Authorization", "KakaoAK " + kakaoRest);
            // The query is URL-encoded as UTF-8 so that Korean text and spaces survive in the
            // query string.
            WildCardConstructor.networkImageLoader.onHttpGet(KAKAO_API + "/v2/local/search/address.json?query=" + URLEncoder.encode(key, "utf-8"), header, new WildCardConstructor.WildCardHttpResponse() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        JSONObject res = new JSONObject();
                        JSONArray list = new JSONArray();
                        res.put("list", list);
                        // A null response, which is how a failed request arrives, is answered with
                        // only "r" false and no list.
                        if(response != null){
                            JSONArray docs = response.optJSONArray("documents");
                            for(int i=0; i < docs.length(); i++){
                                JSONObject d = docs.optJSONObject(i);
                                // Entries with an "address" object use it; every other entry is
                                // read from "road_address". Each list item carries the same seven
                                // keys whichever source is used.
                                if(d.has("address") && d.optJSONObject("address") != null){
                                    JSONObject r = new JSONObject()
                                            .put("address", d.optJSONObject("address").optString("address_name"))
                                            .put("address1", d.optJSONObject("address").optString("region_1depth_name"))
                                            .put("address2", d.optJSONObject("address").optString("region_2depth_name"))
                                            .put("address3", d.optJSONObject("address").optString("region_3depth_name"))
                                            .put("address4", d.optJSONObject("address").optString("region_3depth_h_name"))
                                            .put("lng", d.optJSONObject("address").optString("x"))
                                            .put("lat", d.optJSONObject("address").optString("y"));
                                    // Moves region_3depth_h_name into address3 when
                                    // region_3depth_name is empty. For example, address3 "" with
                                    // address4 "X" becomes address3 "X" with address4 "".
                                    if(r.optString("address3", "").isEmpty() && !r.optString("address4", "").isEmpty()){
                                        r.put("address3", r.optString("address4"));
                                        r.put("address4", "");
                                    }
                                    list.put(r);
                                } else {
                                    JSONObject r = new JSONObject()
                                            .put("address", d.optJSONObject("road_address").optString("address_name"))
                                            .put("address1", d.optJSONObject("road_address").optString("region_1depth_name"))
                                            .put("address2", d.optJSONObject("road_address").optString("region_2depth_name"))
                                            .put("address3", d.optJSONObject("road_address").optString("region_3depth_name"))
                                            .put("address4", d.optJSONObject("road_address").optString("region_3depth_h_name"))
                                            .put("lng", d.optJSONObject("road_address").optString("x"))
                                            .put("lat", d.optJSONObject("road_address").optString("y"));
                                    if(r.optString("address3", "").isEmpty() && !r.optString("address4", "").isEmpty()){
                                        r.put("address3", r.optString("address4"));
                                        r.put("address4", "");
                                    }
                                    list.put(r);
                                }
                            }
                            // The list keeps the same order as the response's "documents" array
                            // and can be empty while "r" is still true.
                            callback.onComplete(res.put("r", true));
                        } else {
                            callback.onComplete(new JSONObject().put("r", false));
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
     * Autocompletes text with Google's place autocomplete API, limited to geocode types and
     * Korean-language results, and keeps only predictions typed sublocality_level_2 that have at
     * least three terms.
     */
    public void search(Activity activity, String key, DevilLocationCallback callback) {

        // A result of 0 means the string resource is absent; the method then reports through
        // DevilExceptionHandler and never calls the callback.
        int id = activity.getResources().getIdentifier("google_place_api_key", "string", activity.getPackageName());

        if (id <= 0) {
            DevilExceptionHandler.handle(new Exception("No google_place_api_key in string.xml"));
            return;
        }

        String url = GOOGLE_API + "/maps/api/place/autocomplete/json?language=ko&key=" + activity.getResources().getString(id) + "&types=geocode";
        try {
            url += "&input=" + URLEncoder.encode(key, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The device's ANDROID_ID is sent as the session token, so every search from one device
        // shares the same token.
        url += "&sessiontoken=" + Settings.Secure.getString(JevilInstance.getCurrentInstance().getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);

        WildCardConstructor.networkImageLoader.onHttpGet(url, new HashMap<String, String>(), new WildCardConstructor.WildCardHttpResponse() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A failed request gives a null response, answered without a message.
                    if (response == null || response.has("error_message")) {
                        // Google reports API-level failures in "error_message", and that text is
                        // passed on as "msg".
                        callback.onComplete(new JSONObject().put("r", false).put("msg", response != null ? response.optString("error_message") : null));
                        return;
                    }

                    JSONArray r = new JSONArray();
                    JSONArray pred = response.optJSONArray("predictions");
                    for (int i = 0; i < pred.length(); ++i) {
                        JSONObject cur = pred.optJSONObject(i);
                        JSONArray terms = cur.optJSONArray("terms");
                        // With fewer than three terms the prediction is dropped, because the
                        // backward walk below needs at least two terms besides the skipped last
                        // one.
                        if (terms.length() >= 3) {
                            JSONArray types = cur.optJSONArray("types");
                            // Only predictions whose types include sublocality_level_2 are kept;
                            // all others are ignored without notice.
                            if (contains(types, "sublocality_level_2")) {
                                int valueCount = 0;
                                String address1 = "";
                                String address2 = "";
                                String address3 = "";
                                String address4 = "";
                                // The last term is skipped; the rest are read from the broadest region down
                                for (int x = terms.length() - 2; x >= 0; --x) {
                                    // valueCount maps the walk order onto fields. With four terms
                                    // [t0,t1,t2,t3], x runs 2,1,0, which gives address1=t2,
                                    // address2=t1, address3=t0 and leaves address4 empty; only a
                                    // prediction with five or more terms fills address4.
                                    if (valueCount == 0)
                                        address1 = terms.optJSONObject(x).optString("value");
                                    if (valueCount == 1)
                                        address2 = terms.optJSONObject(x).optString("value");
                                    if (valueCount == 2)
                                        address3 = terms.optJSONObject(x).optString("value");
                                    if (valueCount == 3)
                                        address4 = terms.optJSONObject(x).optString("value");
                                    valueCount += 1;
                                }

                                JSONObject c = new JSONObject();
                                c.put("terms", terms);
                                // Joins with single spaces even when parts are empty, so the
                                // three-term case ends in a trailing space.
                                c.put("address", address1 + " " + address2 + " " + address3 + " " + address4);
                                c.put("address1", address1);
                                c.put("address2", address2);
                                c.put("address3", address3);
                                c.put("address4", address4);
                                r.put(c);
                            }
                        }
                    }
                    // Answers "r" true even when no prediction passed the filters, in which case
                    // the list is empty.
                    callback.onComplete(new JSONObject().put("r", true).put("list", r));
                } catch (Exception e) {
                    DevilExceptionHandler.handle(e);
                }
            }
        });
    }

    /**
     * Compares each element as a string and returns false for a null array rather than failing,
     * which lets callers pass optJSONArray results straight in.
     */
    public boolean contains(JSONArray array, String s) {
        for (int x = 0; array != null && x < array.length(); ++x) {
            if (array.optString(x).equals(s))
                return true;
        }
        return false;
    }

    /**
     * Reverse-geocodes the fix with Google's geocode API and answers the stored callback with
     * address1..address4 plus lat and lng.
     */
    public void requestPlaceFromGoogle(Activity activity, Location cur){
        int id = activity.getResources().getIdentifier("google_place_api_key", "string", activity.getPackageName());

        if (id <= 0) {
            DevilExceptionHandler.handle(new Exception("No google_place_api_key in string.xml"));
            return;
        }

        String apiKey = activity.getResources().getString(id);
        // Coordinates are joined with Java's default double-to-string conversion, latitude first,
        // as Google's latlng parameter expects.
        String url = GOOGLE_API + "/maps/api/geocode/json?latlng=" + cur.getLatitude() + "," + cur.getLongitude() +  "&key=" + apiKey + "&language=ko";
        WildCardConstructor.networkImageLoader.onHttpGet(url, new HashMap<String, String>(), new WildCardConstructor.WildCardHttpResponse() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A failed request gives a null response, answered without a message.
                    if (response == null || response.has("error_message")) {
                        callback.onComplete(new JSONObject().put("r", false).put("msg", response != null ? response.optString("error_message") : null));
                        callback = null;
                        return;
                    }

                    JSONArray res = response.optJSONArray("results");
                    if(res.length() > 0) {
                        String address1 = "";
                        String address2 = "";
                        String address3 = "";
                        String address4 = "";

                        // Prefer the components of the first result that carries a postal code
                        JSONArray address_components = res.optJSONObject(0).optJSONArray("address_components");
                        // The search stops at the first result whose types include postal_code; if
                        // none does, the first result's components stay selected.
                        for (int i = 0; i < res.length(); ++i) {
                            JSONObject r = res.optJSONObject(i);
                            JSONArray types = r.optJSONArray("types");
                            boolean isOk = false;
                            for (int y = 0; y < types.length(); ++y) {
                                if (types.optString(y).equals("postal_code")) {
                                    address_components = res.optJSONObject(i).optJSONArray("address_components");
                                    isOk = true;
                                    break;
                                }
                            }
                            if (isOk)
                                break;
                        }

                        // Scans from the end to find administrative_area_level_1 and reads the
                        // components just before it as ever finer regions. For example, with that
                        // component at index 3, address2 comes from index 2, address3 from index
                        // 1, and address4 from index 0 only if index 0 is typed sublocality.
                        for (int x = address_components.length() - 1; x >= 0; --x) {
                            if (contains(address_components.optJSONObject(x).optJSONArray("types"), "administrative_area_level_1")) {
                                address1 = address_components.optJSONObject(x).optString("short_name");

                                // Each offset is checked against zero so that an
                                // administrative_area_level_1 found at index 0 or 1 leaves the
                                // missing finer parts empty.
                                int val = x - 1;
                                if (val >= 0) {
                                    address2 = address_components.optJSONObject(val).optString("short_name");
                                }
                                val = x - 2;
                                if (val >= 0) {
                                    address3 = address_components.optJSONObject(val).optString("short_name");
                                }

                                val = x - 3;
                                if (val >= 0) {
                                    if (contains(address_components.optJSONObject(val).optJSONArray("types"), "sublocality")) {
                                        address4 = address_components.optJSONObject(val).optString("short_name");
                                    }
                                }

                                break;
                            }
                        }

                        // Latitude and longitude come from the device fix rather than from
                        // Google's result; address parts stay empty if no
                        // administrative_area_level_1 component was found.
                        callback.onComplete(new JSONObject().put("r", true).put("address1", address1)
                                .put("address2", address2).put("address3", address3).put("address4", address4)
                                .put("lat", cur.getLatitude()).put("lng", cur.getLongitude()));
                        // Clearing the field stops a late response from answering twice and makes
                        // postLocation ignore any further fixes until startLocation runs again.
                        callback = null;
                    }
                } catch (Exception e) {
                    DevilExceptionHandler.handle(e);
                }
            }
        });
    }

    /**
     * Reverse-geocodes through Kakao in two steps: coord2address for the region names, then an
     * address search on the joined name to obtain coordinates for it.
     */
    public void requestPlaceFromKakao(Activity activity, Location cur){
        int id = activity.getResources().getIdentifier("KakaoRestKey", "string", activity.getPackageName());

        if (id <= 0) {
            DevilExceptionHandler.handle(new Exception("No KakaoRestKey in string.xml"));
            return;
        }

        String apiKey = activity.getResources().getString(id);
        // Kakao takes x as longitude and y as latitude, the reverse of Google's latlng order
        // above.
        String url = KAKAO_API + "/v2/local/geo/coord2address.json?x=" + cur.getLongitude() + "&y=" + cur.getLatitude() + "&input_coord=WGS84";
        // The key here comes from the KakaoRestKey string resource, not from the manifest
        // meta-data that searchKoreanDongWithKakao reads.
        WildCardConstructor.networkImageLoader.onHttpGet(url, new HashMap<String, String>(){{
            put("Authorization", "KakaoAK " + apiKey);
        }}, new WildCardConstructor.WildCardHttpResponse() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A failed request gives a null response, answered without a message.
                    if (response == null || response.has("error_message")) {
                        callback.onComplete(new JSONObject().put("r", false).put("msg", response != null ? response.optString("error_message") : null));
                        callback = null;
                        return;
                    }

                    JSONArray res = response.optJSONArray("documents");
                    if(res.length() > 0) {
                        String address1 = "";
                        String address2 = "";
                        String address3 = "";
                        String address4 = "";
                        JSONObject addressObject = res.optJSONObject(0).optJSONObject("address");
                        address1 = addressObject.optString("region_1depth_name");
                        address2 = addressObject.optString("region_2depth_name");
                        address3 = addressObject.optString("region_3depth_name");
                        address4 = addressObject.optString("region_3depth_h_name");
                        // address4 is added only when it is non-empty. For example, parts
                        // "A","B","C","" give "A B C", while a non-empty "D" gives "A B C D".
                        String address = address1 + " " + address2 + " " + address3;
                        if(address4 != null && 0 < address4.length()){
                            address += " " + address4;
                        }

                        // The result is built before the second request so that the nested handler
                        // can add lat and lng to it or mark it failed.
                        JSONObject result = new JSONObject().put("r", true).put("address1", address1)
                                .put("address2", address2).put("address3", address3).put("address4", address4)
                                .put("address", address);
                        // Look the address up again to get its coordinates
                        String addrUrl = KAKAO_API + "/v2/local/search/address.json?query=" + URLEncoder.encode(address, "UTF-8");
                        WildCardConstructor.networkImageLoader.onHttpGet(addrUrl, new HashMap<String, String>(){{
                            put("Authorization", "KakaoAK " + apiKey);
                        }}, new WildCardConstructor.WildCardHttpResponse() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    // A null response from the second request is treated the same
                                    // as an empty documents list.
                                    JSONArray res = response != null ? response.optJSONArray("documents") : null;
                                    if(res != null && res.length() > 0) {
                                        JSONObject addressObject = res.optJSONObject(0);
                                        result.put("lat", addressObject.optDouble("y"));
                                        result.put("lng", addressObject.optDouble("x"));
                                    } else {
                                        // When the address cannot be looked up again, the region
                                        // names are still sent but with "r" false and no lat or
                                        // lng.
                                        result.put("r", false);
                                    }

                                    callback.onComplete(result);
                                    callback = null;
                                } catch (Exception e) {
                                    DevilExceptionHandler.handle(e);
                                }
                            }
                        });
                    } else {
                        // An empty documents list is answered with "msg" "No Result" and no
                        // address parts.
                        callback.onComplete(new JSONObject().put("r", false).put("msg", "No Result"));
                        callback = null;
                    }
                } catch (Exception e) {
                    DevilExceptionHandler.handle(e);
                }
            }
        });
    }

    /**
     * Does nothing when no callback is pending, which drops fixes that arrive after an answer has
     * already been sent.
     */
    public void postLocation(final Activity activity, final Location location) throws Exception {
        if (callback != null) {
            // In place mode the answer comes later from the chosen geocoding request, which clears
            // the callback itself.
            if (place) {
                if("kakao".equals(placeType)){
                    requestPlaceFromKakao(activity, location);
                } else {
                    requestPlaceFromGoogle(activity, location);
                }
            } else {
                // A plain location answer carries the device coordinates as numbers and then
                // clears the callback so it fires only once.
                callback.onComplete(new JSONObject().put("r", true).put("lat", location.getLatitude()).put("lng", location.getLongitude()));
                callback = null;
            }
        }
    }

    /**
     * Single-method interface for every result here; the JSONObject is null only when location
     * permission was refused.
     */
    public interface DevilLocationCallback {
        void onComplete(JSONObject response);
    }
}
