/*
 * Links an event type, a node name and its view to an ordered list of actions. The second
 * constructor turns each element of a JSON array into an Action through Action.parse. doAllActions
 * then runs the actions in the order they were added.
 */
package kr.co.ralnodor.devil.trigger;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.extra.WildCardTrace;
import kr.co.ralnodor.devil.trigger.action.Action;

import org.json.JSONArray;

public class Trigger {
    public static final String NODE_NAME_ROOT = "NODE_NAME_ROOT";
    public static final String NODE_IMPRESSED = "nodeImpressed";
    public static final String NODE_CLICKED = "nodeClicked";
    public static final String APPLY_RULE_ALL = "applyRuleAll";
    public static final String VIEW_PAGER_CHANGED = "viewPagerChanged";

    public String type;
    public View node;
    public String nodeName;

    /**
     * getActions returns this same list, so changes a caller makes to it affect later doAllActions
     * runs.
     */
    List<Action> actions = new ArrayList<Action>();

    public Trigger(Context context, WildCardMeta meta, String type, String nodeName, View node) {
        this.type = type;
        this.nodeName = nodeName;
        this.node = node;
    }

    public Trigger(Context context, WildCardMeta meta, String type, String nodeName, View node, JSONArray triggerActions) {
        this.type = type;
        this.nodeName = nodeName;
        this.node = node;

        // Each element is read as a string statement and parsed into an Action. triggerActions
        // must not be null.
        for (int i = 0; i < triggerActions.length(); i++) {
            Action action = Action.parse(context, meta, triggerActions.optString(i));
            addAction(action);
        }

    }

    public void addAction(Action action) {
        actions.add(action);
    }

    public void addAction(List<Action> actions) {
        // Appends the given actions after the existing ones and keeps their order.
        this.actions.addAll(actions);
    }

    public void doAllActions() {
        for (Action action : actions) {
            // Each action's exception is logged and skipped, so one failing action does not stop
            // the ones after it.
            try {
                // The trigger passes itself, so an action can read its type, nodeName and node.
                action.act(this);
            } catch (Exception ex) {
                WildCardTrace.e(ex);
            }
        }
    }

    public List<Action> getActions() {
        return actions;
    }


}
