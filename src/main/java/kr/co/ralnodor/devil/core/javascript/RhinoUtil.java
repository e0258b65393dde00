/*
 * Converts data between org.json and Rhino objects and invokes script callbacks. Conversions into
 * Rhino serialize the JSON or map to text and parse it with NativeJSON in the current JevilCtx's
 * context and scope. Conversions out of Rhino walk NativeObject and NativeArray recursively.
 * callbackFunction calls a function only if it was registered under the current JevilCtx, unless
 * forced, and releaseFunction drops a context's registrations.
 */
package kr.co.ralnodor.devil.core.javascript;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.Callable;
import org.mozilla.javascript.ConsString;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;

public class RhinoUtil {

    public static final String TAG = "RhinoUtil";

    public static NativeObject toNativeObject(JSONObject json) {
        Context context = JevilInstance.getCurrentInstance().getJevilCtx().context;
        Scriptable scope = JevilInstance.getCurrentInstance().getJevilCtx().scope;
        // The reviver gets the key in args[0] and the value in args[1] and returns the value
        // unchanged, so parsing behaves as with no reviver. A current JevilCtx must already be
        // set, which JevilCtx.code does.
        return (NativeObject) NativeJSON.parse(context, scope, json.toString(), new Callable() {
            @Override
            public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                return args[1];
            }
        });
    }

    public static NativeArray toNativeArray(JSONArray json) {
        Context context = JevilInstance.getCurrentInstance().getJevilCtx().context;
        Scriptable scope = JevilInstance.getCurrentInstance().getJevilCtx().scope;
        return (NativeArray) NativeJSON.parse(context, scope, json.toString(), new Callable() {
            @Override
            public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                return args[1];
            }
        });
    }

    public static NativeObject toNativeObject2(Map<String, Object> map) throws Exception {
        JSONObject json = new JSONObject();
        // A null map value leaves the key out, because JSONObject.put with null removes the key.
        for (Object k : map.keySet().toArray())
            json.put(k.toString(), map.get(k));
        Context context = JevilInstance.getCurrentInstance().getJevilCtx().context;
        Scriptable scope = JevilInstance.getCurrentInstance().getJevilCtx().scope;
        return (NativeObject) NativeJSON.parse(context, scope, json.toString(), new Callable() {
            @Override
            public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                return args[1];
            }
        });
    }

    public static NativeObject toNativeObject(Map<String, String> map) throws Exception {
        JSONObject json = new JSONObject();
        for (Object k : map.keySet().toArray())
            json.put(k.toString(), map.get(k));
        Context context = JevilInstance.getCurrentInstance().getJevilCtx().context;
        Scriptable scope = JevilInstance.getCurrentInstance().getJevilCtx().scope;
        return (NativeObject) NativeJSON.parse(context, scope, json.toString(), new Callable() {
            @Override
            public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                return args[1];
            }
        });
    }

    /**
     * Null input gives null. Each entry is mapped by value type. A JSONException on an entry falls
     * back to its string form, and if that also fails the entry is skipped. Values of other types
     * go to the last branch, where null values are dropped and the rest are stored as toString
     * text.
     */
    public static JSONObject toJsonObject(NativeObject object) {
        if (object == null)
            return null;
        JSONObject json = new JSONObject();
        for (Map.Entry<Object, Object> entry : object.entrySet()) {
            try {
                if (entry.getValue() instanceof Boolean) {
                    json.put(entry.getKey().toString(), entry.getValue());
                } else if (entry.getValue() instanceof String || entry.getValue() instanceof ConsString) {
                    json.put(entry.getKey().toString(), entry.getValue().toString());
                } else if (entry.getValue() instanceof NativeArray) {
                    json.put(entry.getKey().toString(), toJsonArray((NativeArray) entry.getValue()));
                } else if (entry.getValue() instanceof NativeObject) {
                    json.put(entry.getKey().toString(), toJsonObject((NativeObject) entry.getValue()));
                } else if (entry.getValue() instanceof Double) {
                    // whole-number doubles are stored as int
                    Double v = (Double) entry.getValue();
                    // For example, 3.0 is stored as 3 while 3.5 stays a double. 1e10 keeps its
                    // double form because intValue saturates at the int limit. NaN also fails the
                    // test, put rejects it, and the catch stores it as the text NaN.
                    if (v - v.intValue() == 0)
                        json.put(entry.getKey().toString(), v.intValue());
                    else
                        json.put(entry.getKey().toString(), entry.getValue());
                } else if (entry.getValue() instanceof Integer) {
                    json.put(entry.getKey().toString(), entry.getValue());
                } else {
                    if (entry.getValue() != null)
                        json.put(entry.getKey().toString(), entry.getValue().toString());
                }
            } catch (JSONException jse) {
                try {
                    json.put(entry.getKey().toString(), entry.getValue().toString());
                } catch (JSONException e) {
                }
            }

        }
        return json;
    }

    public static JSONArray toJsonArray(NativeArray array) {
        if (array == null)
            return null;
        JSONArray json = new JSONArray();
        // Elements keep their positions: a null becomes JSONObject.NULL instead of being dropped
        // as in toJsonObject.
        for (Object o : array) {
            if (o instanceof NativeObject)
                json.put(RhinoUtil.toJsonObject((NativeObject) o));
            else if (o instanceof NativeArray)
                json.put(RhinoUtil.toJsonArray((NativeArray) o));
            else if (o instanceof Boolean || o instanceof Integer)
                json.put(o);
            else if (o == null)
                json.put(JSONObject.NULL);
            else if (o instanceof Double)
                // Whole-number doubles are stored as int, as toJsonObject stores them.
                json.put((Double) o - ((Double) o).intValue() == 0 ? (Object) ((Double) o).intValue() : o);
            else {
                // Other scalar elements are stringified. Text that parses as a JSON object becomes
                // an object.
                try {
                    // For example, the string {"a":1} becomes a nested object, while [1] or hello
                    // stays a string.
                    json.put(new JSONObject(o.toString()));
                } catch (JSONException je) {
                    json.put(o.toString());
                }
            }

        }
        return json;
    }


    /**
     * Maps each JevilCtx to the functions registered under it. The String values are placeholders,
     * and only the presence of a key is checked.
     */
    static Map<JevilCtx, Map<Function, String>> registeredFunctions = new HashMap<>();

    public static void releaseFunction(JevilCtx jevilCtx) {
        registeredFunctions.remove(jevilCtx);
    }

    /**
     * Null callbacks are ignored. The key is whichever JevilCtx is current at registration time.
     */
    public static void registFunction(Function callback) {
        if (callback == null)
            return;
        JevilCtx key = JevilInstance.getCurrentInstance().getJevilCtx();
        Map<Function, String> localMap = registeredFunctions.get(key);
        if (localMap == null) {
            registeredFunctions.put(key, new HashMap<>());
            localMap = registeredFunctions.get(key);
        }
        localMap.put(callback, "");
    }

    public static Object callbackFunction(Function callback, Object... args) {
        return callbackFunction(false, callback, args);
    }

    public static Object callbackFunction(boolean forceCallbackAllways, Function callback, Object... args) {
        if (callback == null)
            return null;

        // The check uses whichever JevilCtx is current when the callback fires. After
        // releaseFunction, or while another context is current, unforced calls return null without
        // running the function.
        JevilCtx key = JevilInstance.getCurrentInstance().getJevilCtx();
        if (forceCallbackAllways == false && (registeredFunctions.get(key) == null || registeredFunctions.get(key).get(callback) == null)) {
            return null;
        }
        Context context = JevilInstance.getCurrentInstance().getJevilCtx().context;
        Scriptable scope = JevilInstance.getCurrentInstance().getJevilCtx().scope;
        List<Object> liArgs = new ArrayList<>();
        for (int n = 0; n < args.length; n++) {
            // JSONObject arguments become Rhino objects. Others, JSONArray included, go through
            // javaToJS, which wraps non-primitive Java objects.
            if (args[n] instanceof JSONObject) {
                liArgs.add(Context.javaToJS(RhinoUtil.toNativeObject((JSONObject) args[n]), scope));
            } else {
                liArgs.add(Context.javaToJS(args[n], scope));
            }
        }
        // The function is called with itself as this, and its return value is passed back
        // unchanged.
        return callback.call(context, scope, callback, liArgs.toArray());
    }
}
