/*
 * Rule record typed RULE_TYPE_HIDDEN; it only fills the base fields through the five-argument
 * constructor.
 */
package kr.co.ralnodor.devil;

import android.view.View;

import org.json.JSONObject;

public class ReplaceRuleHidden extends ReplaceRule {
    public ReplaceRuleHidden(String nodeName, View replaceView, JSONObject replaceJsonLayer, String replaceJsonKey) {
        super(nodeName, replaceView, RULE_TYPE_HIDDEN, replaceJsonLayer, replaceJsonKey);
    }
}
