package kr.co.ralnodor.devil;

import android.view.View;

import org.json.JSONObject;

public class ReplaceRuleStrip extends ReplaceRule{
    public ReplaceRuleStrip(String rawObjectString, View parentTemplate, JSONObject replaceJsonLayer){
        // Forwards its arguments, with the fixed value 14 and a null raw source, to the base
        // constructor.
        super(rawObjectString,parentTemplate,14,replaceJsonLayer,null);
    }
}
