/*
 * Declares the resource-image rule, which only passes its node name, view, layer JSON and key to
 * ReplaceRule as RULE_TYPE_RESOURCE_IMAGE.
 */
package kr.co.ralnodor.devil;

import android.view.View;

import org.json.JSONObject;

public class ReplaceRuleImageResource extends ReplaceRule{
    public ReplaceRuleImageResource(String nodeName, View replaceView, JSONObject replaceJsonLayer, String replaceJsonKey){
        super(nodeName,replaceView,RULE_TYPE_RESOURCE_IMAGE,replaceJsonLayer,replaceJsonKey);
    }
}
