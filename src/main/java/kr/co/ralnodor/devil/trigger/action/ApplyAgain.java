package kr.co.ralnodor.devil.trigger.action;

import android.content.Context;

import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.trigger.Trigger;

/**
 * The "update" statement: applies the meta's rules again with its data as it is now, so values
 * changed by earlier actions such as setValue show on screen.
 */
public class ApplyAgain extends Action {

    String param;

    public ApplyAgain(Context context, WildCardMeta meta, String param) {
        super(context, meta);
        this.param = param;
    }

    @Override
    public void act(Trigger trigger) {
        super.act(trigger);
        meta.update(context);
    }
}
