/*
 * Declares the impression rule, which only passes its node name, view, layer JSON and key to
 * ReplaceRule as RULE_TYPE_IMPRESSION.
 */
package kr.co.ralnodor.devil;

import android.view.View;

import org.json.JSONObject;

public class ReplaceRuleImpression extends ReplaceRule {
    public ReplaceRuleImpression(String nodeName, View replaceView, JSONObject replaceJsonLayer, String replaceJsonKey){
        super(nodeName,replaceView,RULE_TYPE_IMPRESSION,replaceJsonLayer,replaceJsonKey);
    }
}
