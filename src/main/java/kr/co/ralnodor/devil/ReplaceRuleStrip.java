/*
 * Declares the strip rule, passing its node name, view and layer JSON to ReplaceRule as
 * RULE_TYPE_STRIP with a null key.
 */
package kr.co.ralnodor.devil;

import android.view.View;

import org.json.JSONObject;

public class ReplaceRuleStrip extends ReplaceRule{
    public ReplaceRuleStrip(String nodeName, View replaceView, JSONObject replaceJsonLayer){
        super(nodeName,replaceView,RULE_TYPE_STRIP,replaceJsonLayer,null);
    }
}
