package kr.co.ralnodor.devil;

import android.view.View;

import org.json.JSONObject;

public class ReplaceRuleImageResource extends ReplaceRule{
    /**
     * Forwards its arguments, with the fixed value 12, to the base constructor.
     */
    public ReplaceRuleImageResource(String rawObjectString, View parentTemplate, JSONObject replaceJsonLayer, String jsonRawSource){
        super(rawObjectString,parentTemplate,12,replaceJsonLayer,jsonRawSource);
    }
}
