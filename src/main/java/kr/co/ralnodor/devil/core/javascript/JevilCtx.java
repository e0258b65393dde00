/*
 * Wraps one Rhino engine session for running screen scripts. The constructor enters a Context,
 * builds a standard scope and registers the host classes, including any custom ones from DevilSdk.
 * code then publishes the activity, meta, data and this context on the current JevilInstance and
 * evaluates the script in the shared scope. It reports the outcome through a CodeComplete
 * callback. The scope is reused by every code call, so script variables carry over, and release
 * ends the session.
 */
package kr.co.ralnodor.devil.core.javascript;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.core.DevilSdk;
import kr.co.ralnodor.devil.core.debug.DebugView;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class JevilCtx {

    Jevil jevil = null;
    Context context;
    Scriptable scope;

    public JevilCtx(android.content.Context context) {
        jevil = new Jevil();
        // Context.enter ties this Context to the calling thread, which is why release pairs it
        // with Context.exit.
        this.context = Context.enter();
        this.context.setLanguageVersion(Context.VERSION_ES6);
        this.context.setOptimizationLevel(-1);
        scope = this.context.initStandardObjects();
        // If one defineClass call fails, the exception is only printed and the other classes are
        // still defined.
        List<Class> classes = new ArrayList<>(Arrays.asList(Jevil.class, JevilAnimation.class));
        classes.addAll(DevilSdk.getCustomJevil());
        for (Class custom : classes) {
            try {
                ScriptableObject.defineClass(scope, custom);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only the first code call binds data into the scope; later calls keep that object unless
     * putData replaces it.
     */
    boolean dataInitialized = false;

    public void putData(NativeObject data) {
        scope.put("data", scope, data);
    }

    public Object code(Activity activity, String script, NativeObject data, WildCardMeta meta, CodeComplete caller) throws Exception {
        JevilInstance.getCurrentInstance().setActivity(activity);
        JevilInstance.getCurrentInstance().setMeta(meta);
        JevilInstance.getCurrentInstance().setData(data);
        JevilInstance.getCurrentInstance().setJevilCtx(this);
        reserveCallback = caller;

        DebugView.timeStamp("JevilCtx putData thisData Start");
        JSONArray configList = WildCardConstructor.getInstance().getProject().optJSONArray("config_list");
        if (dataInitialized == false) {
            scope.put("data", scope, data);
            dataInitialized = true;
        }
        DebugView.timeStamp("JevilCtx putData thisData End");

        try {

            if (meta != null) {
                //find thisData
                DebugView.timeStamp("JevilCtx Find thisData Start");
                // thisData is rebound on each call that has a meta and left as it was when meta is
                // null.
                scope.put("thisData", scope, meta.correspondData);
                DebugView.timeStamp("JevilCtx Find thisData End");
            }


            DebugView.timeStamp("JevilCtx evaluateString Start");
            Object ret = context.evaluateString(scope, "" + script, "js", 1, null);
            DebugView.timeStamp("JevilCtx evaluateString End");
            // Success is reported once evaluation returns without throwing; the error argument is
            // null in both branches.
            caller.complete(true, null);
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            // Failures are not rethrown despite the throws clause: the callback is told false,
            // DevilExceptionHandler gets the error, and null is returned.
            caller.complete(false, null);
            DevilExceptionHandler.handle(activity, data, e);
            return null;
        }
    }

    public void release() {
        Context.exit();
        RhinoUtil.releaseFunction(this);
    }

    /**
     * Joins the segments that findCore collected. For example, when key items holds an array whose
     * element 2 is find, the result is .items[2]. Matching is by reference, not by equal content.
     */
    public String find(JSONObject json, JSONObject find) throws Exception {
        List<String> path = new ArrayList<>();
        if (findCore(json, find, path) == false)
            throw new Exception("thisData not exists");
        String result = "";
        for (String p : path) result += p;
        return result;
    }

    /**
     * Depth-first search by identity. Each level that finds the target prepends its own segment
     * after the recursive call returns, so the segments end up ordered from the root down. Scalars
     * and non-matching containers return false and add nothing, and the first match in key order
     * wins.
     */
    public boolean findCore(Object src, JSONObject find, List<String> path) {
        if (src == find)
            return true;
        if (src instanceof JSONObject) {
            JSONObject job = (JSONObject) src;
            Iterator<String> keys = job.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (findCore(job.opt(key), find, path)) {
                    path.add(0, "." + key);
                    return true;
                }
            }
            return false;
        } else if (src instanceof JSONArray) {
            JSONArray jar = (JSONArray) src;
            for (int n = 0; n < jar.length(); n++) {
                if (findCore(jar.opt(n), find, path)) {
                    path.add(0, "[" + n + "]");
                    return true;
                }
            }
        }
        return false;
    }

    CodeComplete reserveCallback;

    public interface CodeComplete {
        void complete(boolean success, String error);
    }

    public NativeObject getData() {
        return (NativeObject) scope.get("data", scope);
    }
}
