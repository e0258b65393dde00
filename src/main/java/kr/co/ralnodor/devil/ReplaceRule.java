/*
 * Base rule that ties a view in a constructed layer to data. construct records the layer JSON and
 * its "name", applyRule applies a NativeObject of data to the view, and migration receives an
 * older rule. In this base class those methods record the layer and otherwise do nothing, so
 * subclasses override them. Simpler subclasses only call the five-argument constructor, passing
 * one of the type constants below.
 */
package kr.co.ralnodor.devil;

import android.content.Context;
import android.view.View;

import java.util.Map;

import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;

public class ReplaceRule {

    /**
     * Type codes stored in replaceType; they are not consecutive or ordered.
     */
    public static final int RULE_TYPE_REPEAT = 4 ;
    public static final int RULE_TYPE_LOCAL_IMAGE = 5 ;
    public static final int RULE_TYPE_IMPRESSION = 6 ;
    public static final int RULE_TYPE_HIDDEN = 7 ;
    public static final int RULE_TYPE_REPLACE_URL = 9 ;
    public static final int RULE_TYPE_EXTENSION = 10 ;
    public static final int RULE_TYPE_ICON = 15 ;
    public static final int RULE_TYPE_STRIP = 14 ;
    public static final int RULE_TYPE_RESOURCE_IMAGE = 12 ;
    public View replaceView;
    public int replaceType ;
    public String replaceJsonKey;
    public JSONObject replaceJsonLayer = null ;
    public String nodeName ;
    public ReplaceRule() {
    }

    public ReplaceRule(String nodeName, View replaceView, int replaceType, JSONObject replaceJsonLayer, String replaceJsonKey) {
        this.nodeName = nodeName ;
        this.replaceView = replaceView ;
        this.replaceType = replaceType ;
        this.replaceJsonLayer = replaceJsonLayer ;
        this.replaceJsonKey = replaceJsonKey ;
    }

    /**
     * Only nodeName and replaceJsonLayer are set here. The view passed in is not stored, so
     * subclasses must assign replaceView themselves.
     */
    public void construct(Context context, WildCardMeta parentLayerMeta, View parentLayerView, WildCardFrameLayout replaceView, JSONObject replaceJsonLayer, int replaceType, Map<String, Object> targetDataJsonForLink) {
        nodeName = replaceJsonLayer.optString("name") ;
        this.replaceJsonLayer = replaceJsonLayer ;
    }

    public void applyRule(Context context, WildCardMeta layerWildCardMeta, NativeObject targetJson) {
    }

    public void migration(Context context, ReplaceRule old) {
    }
}
