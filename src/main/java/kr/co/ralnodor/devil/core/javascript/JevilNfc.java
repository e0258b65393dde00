/*
 * Bridges NFC reading to scripts. start registers the script callback for the current JevilCtx and
 * begins a DevilNfc read, whose result comes back through RhinoUtil.callbackFunction; stop ends
 * reading.
 */
package kr.co.ralnodor.devil.core.javascript;

import kr.co.ralnodor.devil.ble.DevilNfc;

import org.json.JSONObject;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSStaticFunction;

public class JevilNfc extends ScriptableObject {

    @Override
    public String getClassName() {
        return "JevilNfc";
    }


    @JSStaticFunction
    public static void start(NativeObject option, Function callback) {
        // Without this registration, callbackFunction would return without calling the callback.
        RhinoUtil.registFunction(callback);
        DevilNfc.getInstance().read(RhinoUtil.toJsonObject(option), new DevilNfc.DevilNfcReadCallback() {
            @Override
            public void onComplete(JSONObject callbackData) {
                RhinoUtil.callbackFunction(callback, callbackData);
            }
        });
    }

    @JSStaticFunction
    public static void stop() {
        DevilNfc.getInstance().stop();
    }

}
