/*
 * Builds and refreshes a strip view from a layer's JSON. construct adds the strip to the parent
 * layout and takes its styling from named child layers given in the "strip" object. The text
 * colour and size of unselected items come from the off node's text child. Selected-item text and
 * side padding come from the on node. The indicator colour and height come from an underline layer
 * inside the on node. update later binds a list from the script scope to the strip and hides the
 * strip's parent when that list is empty.
 */
package kr.co.ralnodor.devil;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import kr.co.ralnodor.devil.core.javascript.RhinoUtil;
import kr.co.ralnodor.devil.view.WildCardStrip;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

public class WildCardConstructorStripMaker {
    public static WildCardStrip construct(Context context, JSONObject wcLayer, WildCardFrameLayout parentLayout) {
        WildCardStrip wildCardStrip = new WildCardStrip(context);
        JSONObject wcStrip = wcLayer.optJSONObject("strip");

        parentLayout.addView(wildCardStrip, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // These are layer names that are looked up among the children of this layer, not JSON
        // keys.
        String offNodeName = wcStrip.optString("offnode");
        String onNodeName = wcStrip.optString("onnode");
        String underlineName = wcStrip.optString("underline");

        // offNode
        JSONObject offNodeJSON = getChildLayer(wcLayer, offNodeName);
        // Each styling step is skipped when its named child or text child is missing, which leaves
        // the strip's own defaults in place.
        if(offNodeJSON != null) {
            JSONObject offText = getChildLayerByClass(offNodeJSON, "text");
            if(offText != null) {
                JSONObject textSpec = offText.optJSONObject("textSpec");
                // The raw textSize is converted through the text-process callback, which keeps
                // strip text in the same units as other text.
                float textSizeDip = WildCardConstructor.getTextProcessCallback().getTextSizeDip(textSpec.optInt("textSize"));
                // Color.parseColor throws IllegalArgumentException for an empty or unrecognised
                // colour string.
                wildCardStrip.setTextColor(Color.parseColor(textSpec.optString("textColor")));
                wildCardStrip.setTextSize(textSizeDip);
            }
        }

        // onNode
        JSONObject onNodeJSON = getChildLayer(wcLayer, onNodeName);
        if(onNodeJSON != null) {
            JSONObject onText = getChildLayerByClass(onNodeJSON, "text");
            if(onText != null) {
                JSONObject textSpec = onText.optJSONObject("textSpec");
                float textSizeDip = WildCardConstructor.getTextProcessCallback().getTextSizeDip(textSpec.optInt("textSize"));
                wildCardStrip.setSelectedTextColor(Color.parseColor(textSpec.optString("textColor")));
                wildCardStrip.setSelectedTextSize(textSizeDip);
            }

            // onnode 의 왼쪽 마진을 좌우 패딩으로 쓰고, 패딩 영역에도 그린다.
            FrameLayout.LayoutParams onNodeLP = WildCardConstructor.getLayoutParam(context, onNodeJSON);
            // The on node's left margin becomes both the left and the right padding, so the items
            // get symmetric side insets.
            wildCardStrip.setPadding(onNodeLP.leftMargin, 0, onNodeLP.leftMargin, 0);
            // Turning off clipping lets items and the indicator draw into the padding area.
            wildCardStrip.setClipToPadding(false);
        }


        // underline
        if(onNodeJSON != null) {
            // The underline is searched among the on node's children, so it has no effect unless
            // the on node exists.
            JSONObject underlineJSON = getChildLayer(onNodeJSON, underlineName);
            if (underlineJSON != null) {
                int indicatorColor = Color.parseColor(underlineJSON.optString("backgroundColor"));
                FrameLayout.LayoutParams underlineLP = WildCardConstructor.getLayoutParam(context, underlineJSON);
                wildCardStrip.setIndicatorColor(indicatorColor);
                // The indicator height is taken as-is from the height that getLayoutParam computes
                // for the underline layer.
                wildCardStrip.setIndicatorHeight(underlineLP.height);
            }
        }
        return wildCardStrip;
    }

    /**
     * Returns the first child in "layers" whose name equals layerKey, so a later child with the
     * same name is never found, and returns null when none match.
     */
    private static JSONObject getChildLayer(JSONObject wcLayer, String layerKey) {
        JSONArray childs = wcLayer.optJSONArray("layers");
        for(int i=0; i<childs.length(); i++) {
            JSONObject child = childs.optJSONObject(i);
            if(child.optString("name").equals(layerKey)) {
                return child;
            }
        }
        return null;
    }

    private static JSONObject getChildLayerByClass(JSONObject wcLayer, String _class) {
        JSONArray childs = wcLayer.optJSONArray("layers");
        for(int i=0; i<childs.length(); i++) {
            JSONObject child = childs.optJSONObject(i);
            // A child without "_class" yields an empty string and never matches.
            if(_class.equals(child.optString("_class"))) {
                return child;
            }
        }
        return null;
    }

    /**
     * Rebinds the strip to the list found in the scope, using textJson as the key for each item's
     * text.
     */
    public static void update(Context context, ReplaceRuleStrip replaceRuleStrip, NativeObject jsScope) {
        JSONObject stripJson = replaceRuleStrip.replaceJsonLayer.optJSONObject("strip");
        String textJsonKey = stripJson.optString("textJson");
        WildCardStrip stripView = (WildCardStrip) replaceRuleStrip.replaceView;
        // Brings the strip in front of its siblings in the parent container so the other children
        // do not cover it.
        stripView.bringToFront();
        Object stripListJsonObj = MappingSyntaxInterpreter.getJsonWithPath(jsScope, stripJson.optString("listJson"));
        // The value at the "listJson" path is cast to a NativeArray before it is converted to a
        // JSONArray.
        JSONArray stripListJson = RhinoUtil.toJsonArray((NativeArray) stripListJsonObj);
        stripView.setData(stripListJson, textJsonKey);
        // An empty list sets the parent to GONE, which also removes it from the layout space, and
        // any later non-empty list shows it again.
        if(stripListJson.length() == 0) {
            ((View) stripView.getParent()).setVisibility(View.GONE);
        } else {
            ((View) stripView.getParent()).setVisibility(View.VISIBLE);
        }
        // Called after setData so the strip redraws with the new items.
        stripView.notifyDataSetChanged();
    }
}
