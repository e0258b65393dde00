/*
 * Rule typed RULE_TYPE_ICON. Its static update shows only the children whose wcName tag equals the
 * value that replaceJsonKey evaluates to, and hides every other child.
 */
package kr.co.ralnodor.devil;

import android.view.View;

import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;

public class ReplaceRuleIcon extends ReplaceRule {
    public ReplaceRuleIcon(String nodeName, View replaceView, JSONObject replaceJsonLayer, String replaceJsonKey) {
        super(nodeName, replaceView, RULE_TYPE_ICON, replaceJsonLayer, replaceJsonKey);
    }

    public static void update(ReplaceRuleIcon target, NativeObject targetJson) {
        String status = MappingSyntaxInterpreter.interpret(target.replaceJsonKey, targetJson) ;
        // A null result leaves all visibilities unchanged, and a value that matches no child hides
        // them all. For example, with children named "on" and "off" and a status of "on", "on"
        // becomes visible and "off" becomes GONE.
        if (status != null) {
            WildCardFrameLayout parent = (WildCardFrameLayout) target.replaceView ;
            for (int i = 0; i < parent.getChildCount(); i++) {
                // Every child is cast to WildCardFrameLayout, so a child of any other type makes
                // the cast throw.
                WildCardFrameLayout child = (WildCardFrameLayout) parent.getChildAt(i);
                if ( status.equals(child.getTag(R.id.wcName)) ) {
                    child.setVisibility(View.VISIBLE);
                } else {
                    child.setVisibility(View.GONE);
                }
            }
        }
    }
}
