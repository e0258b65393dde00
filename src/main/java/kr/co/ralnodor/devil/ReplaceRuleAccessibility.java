/*
 * Sets a view's accessibility description from data. construct stores the layer's "accessibility"
 * mapping expression, and each applyRule evaluates that expression against the data object.
 */
package kr.co.ralnodor.devil;

import android.content.Context;
import android.view.View;

import java.util.Map;

import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;

public class ReplaceRuleAccessibility extends ReplaceRule {
    @Override
    public void construct(Context context, WildCardMeta parentLayerMeta, View parentLayerView, WildCardFrameLayout replaceView, JSONObject replaceJsonLayer, int replaceType, Map<String, Object> targetDataJsonForLink) {
        super.construct(context, parentLayerMeta, parentLayerView, replaceView, replaceJsonLayer, replaceType, targetDataJsonForLink);
        replaceJsonKey = replaceJsonLayer.optString("accessibility") ;
        this.replaceView = replaceView ;
    }

    @Override
    public void applyRule(Context context, WildCardMeta layerWildCardMeta, NativeObject targetJson) {
        String interpreted = MappingSyntaxInterpreter.interpret(replaceJsonKey, targetJson) ;
        // When the expression yields null, the description falls back to the layer's "name", taken
        // from the layer that super.construct stored.
        if ( interpreted != null ) {
            replaceView.setContentDescription(interpreted);
        } else {
            replaceView.setContentDescription(replaceJsonLayer.optString("name")) ;
        }
    }
}
