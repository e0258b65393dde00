/*
 * Declares the local-image rule, which only passes its node name, view, layer JSON and key to
 * ReplaceRule as RULE_TYPE_LOCAL_IMAGE.
 */
package kr.co.ralnodor.devil;

import android.view.View;

import org.json.JSONObject;

public class ReplaceRuleLocalImage extends ReplaceRule {
    public ReplaceRuleLocalImage(String nodeName, View replaceView, JSONObject replaceJsonLayer, String replaceJsonKey){
        super(nodeName,replaceView,RULE_TYPE_LOCAL_IMAGE,replaceJsonLayer,replaceJsonKey);
    }
}
