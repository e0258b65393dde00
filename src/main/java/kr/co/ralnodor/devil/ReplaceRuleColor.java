/*
 * Recolours a layer from data. construct replaces replaceJsonLayer with the layer's "colorMapping"
 * object, which may hold a "b" and an "f" expression. applyRule evaluates each against the data
 * object. "b" sets the view's own fill, or a plain background, and for bordered views without "f"
 * it sets the border too. "f" colours a lone text child, a lone image child, the border, or the
 * background, checked in that order.
 */
package kr.co.ralnodor.devil;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import java.util.Map;

import kr.co.ralnodor.devil.core.debug.DevilException;

import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;

public class ReplaceRuleColor extends ReplaceRule {

    @Override
    public void construct(Context context, WildCardMeta parentLayerMeta, View targetLayerView, WildCardFrameLayout replaceView, JSONObject replaceJsonLayer, int replaceType, Map<String, Object> targetDataJsonForLink) {
        super.construct(context, parentLayerMeta, targetLayerView, replaceView, replaceJsonLayer, replaceType, targetDataJsonForLink);
        try {
            this.replaceView = replaceView;
            // From here on, replaceJsonLayer holds only the mapping object, not the whole layer.
            this.replaceJsonLayer = replaceJsonLayer.optJSONObject("colorMapping");
        } catch (Exception e) {
            e.printStackTrace() ;
        }
    }

    @Override
    public void applyRule(Context context, WildCardMeta layerWildCardMeta, NativeObject targetJson) {
        final JSONObject jLayerJson = replaceJsonLayer ;
        if ( jLayerJson.has("b") ) {
            final String rule = MappingSyntaxInterpreter.interpret(jLayerJson.optString("b"), targetJson);
            if (rule != null) {
                try {
                    // An empty result is ignored. A string that Color.parseColor rejects throws
                    // IllegalArgumentException, which is caught and printed.
                    if ( rule.length() > 0 ) {
                        final int colorInt = Color.parseColor(rule);
                        // A non-null fillpaint means the layout paints its own fill, so the colour
                        // goes to that fill rather than to the background.
                        if (((WildCardFrameLayout) replaceView).fillpaint != null) {
                            ((WildCardFrameLayout) replaceView).setFillColor(colorInt);
                            replaceView.invalidate();
                            // optString gives "" when "f" is missing, so the border follows the
                            // fill colour only when there is no "f" rule and the border width is
                            // positive.
                            if (jLayerJson.optString("f").length() == 0 && ((WildCardFrameLayout) replaceView).borderWidth > 0) {
                                ((WildCardFrameLayout) replaceView).setBorderColor(colorInt, ((WildCardFrameLayout) replaceView).borderWidth);
                            }
                        } else {
                            replaceView.setBackgroundColor(colorInt);
                        }
                    }
                } catch ( Exception e ) {
                    e.printStackTrace();
                }
            }
        }
        if ( jLayerJson.has("f") ) {
            String rule = MappingSyntaxInterpreter.interpret(jLayerJson.optString("f"), targetJson);
            if ( ( rule != null ) && (rule.length() > 0) ) {
                // Stricter than "b": only seven-character "#rrggbb" values pass. For example,
                // "#ff0000" is accepted, but "#80ff0000" or "red" raises DevilException, which is
                // not caught here.
                if ( rule.length() == 7 && (rule.startsWith("#")  ) ) {
                    int colorInt = Color.parseColor(rule);
                    if (replaceView instanceof WildCardFrameLayout) {
                        if (((WildCardFrameLayout) replaceView).getChildCount() == 1 && ((WildCardFrameLayout) replaceView).getChildAt(0) instanceof WildCardTextView) {
                            WildCardTextView target = (WildCardTextView) (((WildCardFrameLayout) replaceView).getChildAt(0));
                            target.setTextColor(colorInt);
                        } else if (((WildCardFrameLayout) replaceView).getChildCount() == 1 && ((WildCardFrameLayout) replaceView).getChildAt(0) instanceof ImageView) {
                            ImageView target = (ImageView) (((WildCardFrameLayout) replaceView).getChildAt(0));
                            target.setColorFilter(colorInt);
                        } else if (((WildCardFrameLayout) replaceView).borderColor != -1) {
                            ((WildCardFrameLayout) replaceView).setBorderColor(colorInt, ((WildCardFrameLayout) replaceView).borderWidth);
                        } else {
                            replaceView.setBackgroundColor(colorInt);
                        }
                    } else {
                        replaceView.setBackgroundColor(colorInt);
                    }
                } else {
                    throw new DevilException("Color should be likes #ffffff. bad case ("+rule+")");
                }
            }
        }
    }
}
