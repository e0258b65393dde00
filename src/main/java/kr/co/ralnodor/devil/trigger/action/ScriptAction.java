package kr.co.ralnodor.devil.trigger.action;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.core.javascript.JevilCtx;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;
import kr.co.ralnodor.devil.trigger.Trigger;

/**
 * Runs a statement as JavaScript of the screen. The screen that built the block runs it as its
 * "script" custom action; a block built without a screen callback runs it in the current script
 * context.
 */
public class ScriptAction extends Action {

    String script;

    public ScriptAction(Context context, WildCardMeta meta, String script) {
        super(context, meta);
        this.script = script;
    }

    @Override
    public void act(Trigger trigger) {
        super.act(trigger);
        View node = trigger == null ? null : trigger.node;
        if (meta.wildCardConstructorInstanceCallback != null) {
            List<String> params = new ArrayList<String>();
            params.add(script);
            meta.wildCardConstructorInstanceCallback.onInstanceCustomAction(context, meta, "script", params, node);
            return;
        }

        JevilInstance current = JevilInstance.getCurrentInstance();
        JevilCtx jevilCtx = current.getJevilCtx();
        if (jevilCtx == null) {
            return;
        }
        meta.lastClick = node;
        try {
            jevilCtx.code(current.getActivity(), script, current.getData(), meta, new JevilCtx.CodeComplete() {
                @Override
                public void complete(boolean success, String error) {
                }
            });
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }
}
