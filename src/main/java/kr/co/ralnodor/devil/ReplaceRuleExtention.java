/*
 * Rule record typed RULE_TYPE_EXTENSION that adds three public slots for other code to fill in.
 */
package kr.co.ralnodor.devil;

import android.view.View;

import org.json.JSONObject;

public class ReplaceRuleExtention extends ReplaceRule {

    public Object extensionHolder = null ;
    public boolean constructed = false ;
    /**
     * Starts at -1 until other code sets it.
     */
    public int extraInt = -1 ;

    public ReplaceRuleExtention(String nodeName, View replaceView, JSONObject replaceJsonLayer, String replaceJsonKey) {
        super(nodeName, replaceView, RULE_TYPE_EXTENSION, replaceJsonLayer, replaceJsonKey);
    }
}
