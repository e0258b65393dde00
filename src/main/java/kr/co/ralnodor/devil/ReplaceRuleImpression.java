package kr.co.ralnodor.devil;

import android.view.View;

import org.json.JSONObject;

public class ReplaceRuleImpression extends ReplaceRule {
    /**
     * Forwards its arguments, with the fixed value 6, to the base constructor.
     */
    public ReplaceRuleImpression(String rawObjectString, View parentTemplate, JSONObject replaceJsonLayer, String jsonRawSource){
        super(rawObjectString,parentTemplate,6,replaceJsonLayer,jsonRawSource);
    }
}
