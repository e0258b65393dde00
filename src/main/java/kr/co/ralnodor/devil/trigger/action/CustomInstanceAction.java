package kr.co.ralnodor.devil.trigger.action;

import android.content.Context;

import java.util.List;

import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.trigger.Trigger;

/**
 * An action the engine does not know, handed with its params and the triggering view to the
 * instance callback of the meta (the screen that built the block).
 */
public class CustomInstanceAction extends Action {

    String action;
    List<String> params;

    public CustomInstanceAction(Context context, WildCardMeta meta, String action, List<String> params) {
        super(context, meta);
        this.action = action;
        this.params = params;
    }

    @Override
    public void act(Trigger trigger) {
        super.act(trigger);
        meta.wildCardConstructorInstanceCallback.onInstanceCustomAction(context, meta, action, params, trigger == null ? null : trigger.node);
    }
}
