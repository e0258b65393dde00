package kr.co.ralnodor.devil.trigger.action;

import android.content.Context;

import java.util.List;

import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.trigger.Trigger;

/**
 * An action the engine does not know, for a block built without an instance callback. It goes to
 * the custom action callback set through WildCardConstructor.setOnCustomAction, and does nothing
 * while none is set.
 */
public class CustomAction extends Action {

    String action;
    List<String> params;

    public CustomAction(Context context, WildCardMeta meta, String action, List<String> params) {
        super(context, meta);
        this.action = action;
        this.params = params;
    }

    @Override
    public void act(Trigger trigger) {
        super.act(trigger);
        if (WildCardConstructor.customActionCallback != null) {
            WildCardConstructor.customActionCallback.onAction(context, meta, action, params, trigger == null ? null : trigger.node);
        }
    }
}
