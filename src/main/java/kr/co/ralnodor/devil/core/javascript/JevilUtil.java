/*
 * Static helpers for the script bridge. They cover a text rewrite applied to script source, the
 * HTTP header set built from the project's header_list, and typed getters over NativeObject
 * properties. The getters turn JavaScript numbers, strings and booleans into Java values, with
 * defaults for missing keys.
 */
package kr.co.ralnodor.devil.core.javascript;

import java.util.HashMap;
import java.util.Map;

import kr.co.ralnodor.devil.WildCardConstructor;

import org.json.JSONArray;
import org.mozilla.javascript.ConsString;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

public class JevilUtil {

    /**
     * Each pass inserts ''+ before the first function keyword after a call to the keyword. For
     * example, alertThen('x', function(){...}) becomes alertThen('x', ''+function(){...}), so the
     * function's source text is passed as a string.
     */
    public static String transCode(String code) {
        code = transCodeCore(code, "getThen");
        code = transCodeCore(code, "postThen");
        code = transCodeCore(code, "confirm");
        code = transCodeCore(code, "alertThen");
        code = transCodeCore(code, "finishThen");
        code = transCodeCore(code, "popupSelect");
        return code;
    }

    private static String transCodeCore(String code, String keyword) {
        StringBuffer sb = new StringBuffer(code);
        // The match is plain text, so occurrences inside strings, comments or longer names also
        // count. A match with no later "function" ends the rewriting.
        int n = sb.indexOf(keyword + "(", 0);
        while (n != -1) {
            // The next keyword search resumes at the rewritten function, so the same function is
            // not rewritten twice.
            n = n + 1;
            int fd = sb.indexOf("function", n);
            if (fd == -1) break;
            sb.replace(fd, fd + 8, "\'\'+function");
            n = sb.indexOf(keyword + "(", fd);
        }
        return sb.toString();
    }

    public static Map<String, String> getHttpProjectHeader() {
        JSONArray headers = WildCardConstructor.getInstance().getProject().optJSONArray("header_list");
        Map<String, String> headerData = new HashMap<>();
        // With no header_list, only the access token entry can appear. Content such as {token} has
        // its braces removed and is looked up with Jevil.get, and it is added only when the value
        // is not null.
        for (int n = 0; headers != null && n < headers.length(); n++) {
            String header = headers.optJSONObject(n).optString("header");
            String content = headers.optJSONObject(n).optString("content");
            if (content.startsWith("{")) {
                String value = Jevil.get(content.replace("{", "").replace("}", ""));
                if (value != null)
                    headerData.put(header, value);
            } else {
                headerData.put(header, content);
            }
        }
        // Applied last, so a stored x-access-token overrides a header_list entry of that name.
        String access = Jevil.get("x-access-token");
        if (access != null)
            headerData.put("x-access-token", access);
        return headerData;
    }

    public static void put(NativeObject object, String key, Object value) {
        object.put(key, object, value);
    }

    public static boolean has(NativeObject object, String key) {
        // Absent keys read as null here, so they count as missing.
        return object.get(key) != null;
    }

    public static boolean empty(NativeObject object, String key) {
        // A present value that is neither a ConsString nor a String fails the cast.
        if (object.get(key) == null)
            return true;
        if (object.get(key) instanceof ConsString) {
            ConsString consString = (ConsString) object.get(key);
            return consString.length() == 0;
        } else {
            String value = (String) object.get(key);
            return value.isEmpty();
        }
    }

    public static NativeObject getObject(NativeObject object, String key) {
        return (NativeObject) object.get(key);
    }


    public static boolean getBoolean(NativeObject object, String key) {
        if (object.get(key) == null)
            return false;
        return (Boolean) object.get(key);
    }

    public static Boolean getBoolean(NativeObject object, String key, boolean defaultValue) {
        if (has(object, key))
            return (Boolean) object.get(key);
        return defaultValue;
    }

    public static String getString(NativeObject object, String key) {
        if (object.get(key) == null)
            return null;
        return object.get(key).toString();
    }

    public static String getString(NativeObject object, String key, String defaultValue) {
        if (has(object, key))
            return object.get(key).toString();
        return defaultValue;
    }

    public static int getInt(NativeObject object, String key) {
        return getInt(object, key, 0);
    }

    public static int getInt(NativeObject object, String key, int defaultValue) {
        // JavaScript numbers usually arrive as Double and are truncated toward zero, so 3.9 yields
        // 3. Numeric strings are parsed, and a non-numeric string throws NumberFormatException.
        Object o = object.get(key);
        if (o != null) {
            if (o instanceof Double)
                return ((Double) o).intValue();
            else if (o instanceof String)
                return Integer.parseInt((String) o);
            return (Integer) o;
        }
        return defaultValue;
    }

    public static NativeArray getArray(NativeObject object, String key) {
        return (NativeArray) object.get(key);
    }

    public static Long getLong(NativeObject object, String key) {
        return getLong(object, key, 0L);
    }

    public static Long getLong(NativeObject object, String key, long defaultValue) {
        Object o = object.get(key);
        if (o != null) {
            if (o instanceof Double)
                return ((Double) o).longValue();
            else if (o instanceof String)
                return Long.parseLong((String) o);
            // Any other Number is narrowed with longValue; a non-Number fails the cast.
            return ((Number) o).longValue();
        }
        return defaultValue;
    }
}
