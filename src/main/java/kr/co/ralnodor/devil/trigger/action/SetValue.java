/*
 * Writes a value into meta.correspondData after interpreting it against that same data. toJsonPath
 * uses ">" between levels: the last segment is the key and the rest is resolved with
 * getJsonWithPath. For example, "user>name" writes key "name" into the object at path "user", and
 * "count" writes "count" at the root.
 */
package kr.co.ralnodor.devil.trigger.action;

import android.content.Context;

import kr.co.ralnodor.devil.MappingSyntaxInterpreter;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.core.javascript.JevilUtil;
import kr.co.ralnodor.devil.trigger.Trigger;

import org.mozilla.javascript.NativeObject;

/**
 * Set Json Value Action
 */
public class SetValue extends Action {

    String value;
    String toJsonPath;

    public SetValue(Context context, WildCardMeta meta, String toJsonPath, String value) {
        super(context, meta);
        this.toJsonPath = toJsonPath;
        this.value = value;
    }

    @Override
    public void act(Trigger trigger) {
        super.act(trigger);
        // The value is interpreted before the write, so it sees the data as it was before this
        // action ran.
        String interpreted = MappingSyntaxInterpreter.interpret(value, meta.correspondData);

        int index = toJsonPath.lastIndexOf(">");
        String key = null;
        NativeObject map = null;
        if (index == -1) {
            key = toJsonPath;
            map = meta.correspondData;
        } else {
            String path = toJsonPath.substring(0, index);
            key = toJsonPath.substring(index + 1);
            // The path must resolve to a NativeObject. Any other result fails this cast, outside
            // the try below.
            map = (NativeObject)MappingSyntaxInterpreter.getJsonWithPath(meta.correspondData, path);
        }

        try {
            // Only a failure of the put itself is caught and printed.
            JevilUtil.put(map, key, interpreted);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
