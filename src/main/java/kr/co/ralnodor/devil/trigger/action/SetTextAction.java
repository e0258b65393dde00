package kr.co.ralnodor.devil.trigger.action;

import android.content.Context;

import kr.co.ralnodor.devil.MappingSyntaxInterpreter;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.trigger.Trigger;

/**
 * Sets the text of the named text node. The value is interpreted against the meta's data when the
 * action runs, so "'Hi'" sets the literal and "user>name" sets that value.
 */
public class SetTextAction extends Action {

    String nodeName;
    String value;

    public SetTextAction(Context context, WildCardMeta meta, String nodeName, String value) {
        super(context, meta);
        this.nodeName = nodeName;
        this.value = value;
    }

    @Override
    public void act(Trigger trigger) {
        super.act(trigger);
        String text = MappingSyntaxInterpreter.interpret(value, meta.correspondData);
        meta.getTextView(nodeName).setText(text == null ? "" : text);
    }
}
