// Stand-in for the outside place APIs the app calls (Kakao local address search and coord2address, Google geocoding), answering from a small place table.
package console;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers at the real APIs' paths, so the app's hosts only need pointing at the console: each
 * place is a land-lot address with its regions and coordinates. A query matches the places whose
 * address holds every word of it; coordinates match the nearest place within about 5 km.
 */
public class PlaceApi {
    /** address, region 1, 2, 3 (legal dong), administrative dong, lng, lat. */
    private static final String[][] PLACES = {
            {"서울 강남구 역삼동 737", "서울", "강남구", "역삼동", "역삼1동", "127.0364", "37.5006"},
            {"서울 중구 명동2가 31", "서울", "중구", "명동2가", "명동", "126.9838", "37.5637"},
            {"부산 해운대구 우동 1411", "부산", "해운대구", "우동", "우1동", "129.1636", "35.1631"},
            {"세종특별자치시 한솔동 963", "세종특별자치시", "", "", "한솔동", "127.2569", "36.4800"},
    };

    public static boolean answers(String path) {
        return path.equals("/v2/local/search/address.json") || path.equals("/v2/local/geo/coord2address.json")
                || path.equals("/maps/api/geocode/json");
    }

    /** The JSON answer to a GET at one of the paths above, with its query. */
    public static JSONObject answer(String path, JSONObject query) throws Exception {
        if (path.startsWith("/v2/")) {
            JSONArray documents = new JSONArray();
            if (path.endsWith("address.json") && !path.contains("coord2")) {
                String[] words = query.optString("query").trim().split("\\s+");
                for (String[] place : PLACES) {
                    boolean all = !query.optString("query").trim().isEmpty();
                    for (String word : words) {
                        all &= (place[0] + " " + place[4]).contains(word);
                    }
                    if (all) {
                        JSONObject address = kakaoAddress(place);
                        documents.put(new JSONObject().put("address_name", place[0]).put("address_type", "REGION_ADDR")
                                .put("x", place[5]).put("y", place[6]).put("address", address).put("road_address", JSONObject.NULL));
                    }
                }
            } else {
                String[] place = nearest(query.optDouble("y"), query.optDouble("x"));
                if (place != null) {
                    documents.put(new JSONObject().put("address", kakaoAddress(place)).put("road_address", JSONObject.NULL));
                }
            }
            return new JSONObject().put("documents", documents)
                    .put("meta", new JSONObject().put("total_count", documents.length()).put("is_end", true));
        }
        if (query.optString("key").isEmpty()) {
            return new JSONObject().put("error_message", "You must use an API key to authenticate each request.")
                    .put("results", new JSONArray()).put("status", "REQUEST_DENIED");
        }
        String[] latlng = query.optString("latlng").split(",");
        String[] place = latlng.length == 2 ? nearest(Double.parseDouble(latlng[0]), Double.parseDouble(latlng[1])) : null;
        JSONArray results = new JSONArray();
        if (place != null) {
            // Components run from the narrowest area to the country, as Google lists them.
            JSONArray components = new JSONArray();
            String dong = place[3].isEmpty() ? place[4] : place[3];
            components.put(component(dong, "political", "sublocality", "sublocality_level_2"));
            if (!place[2].isEmpty()) {
                components.put(component(place[2], "political", "sublocality", "sublocality_level_1"));
            }
            components.put(component(place[1], "administrative_area_level_1", "political"));
            components.put(component("KR", "country", "political"));
            results.put(new JSONObject().put("address_components", components).put("formatted_address", "대한민국 " + place[0])
                    .put("types", new JSONArray().put("political").put("sublocality").put("sublocality_level_2")));
        }
        return new JSONObject().put("results", results).put("status", place == null ? "ZERO_RESULTS" : "OK");
    }

    private static JSONObject kakaoAddress(String[] place) throws Exception {
        return new JSONObject().put("address_name", place[0]).put("region_1depth_name", place[1])
                .put("region_2depth_name", place[2]).put("region_3depth_name", place[3])
                .put("region_3depth_h_name", place[4]).put("x", place[5]).put("y", place[6]);
    }

    private static JSONObject component(String name, String... types) throws Exception {
        return new JSONObject().put("long_name", name).put("short_name", name).put("types", new JSONArray(types));
    }

    private static String[] nearest(double lat, double lng) {
        String[] best = null;
        double bestDistance = 0.05;
        for (String[] place : PLACES) {
            double distance = Math.hypot(Double.parseDouble(place[6]) - lat, Double.parseDouble(place[5]) - lng);
            if (distance < bestDistance) {
                best = place;
                bestDistance = distance;
            }
        }
        return best;
    }
}
