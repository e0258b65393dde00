package kr.co.ralnodor.devil;

import android.view.View;

import org.json.JSONObject;

public class ReplaceRuleLocalImage extends ReplaceRule {
    /**
     * Forwards its arguments, with the fixed value 5, to the base constructor.
     */
    public ReplaceRuleLocalImage(String rawObjectString, View parentTemplate, JSONObject replaceJsonLayer, String jsonRawSource){
        super(rawObjectString,parentTemplate,5,replaceJsonLayer,jsonRawSource);
    }
}
