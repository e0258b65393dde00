/*
 * Makes a layer view clickable and runs its configured action when tapped. With "clickContent" the
 * text is parsed as actions; otherwise "clickJavascript" is run as a script. The listener reads
 * the action text from the view's tag at click time, and only applyRule stores it there, so
 * applyRule must run before a click. Each click first runs the layer's "nodeClicked" triggers and
 * then reports a click event named by "ga", or by the node name when "ga" is empty.
 */
package kr.co.ralnodor.devil;

import android.content.Context;
import android.view.View;

import java.util.Map;

import kr.co.ralnodor.devil.core.debug.DebugView;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.core.javascript.RhinoUtil;
import kr.co.ralnodor.devil.extra.WildCardTrace;
import kr.co.ralnodor.devil.trigger.Trigger;
import kr.co.ralnodor.devil.trigger.action.Action;

import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;

public class ReplaceRuleClick extends ReplaceRule {

    @Override
    public void construct(Context context, WildCardMeta parentLayerMeta, View parentLayerView, WildCardFrameLayout replaceView, JSONObject replaceJsonLayer, int replaceType, Map<String, Object> targetDataJsonForLink) {
        super.construct(context, parentLayerMeta, parentLayerView, replaceView, replaceJsonLayer, replaceType, targetDataJsonForLink);
        final String nodeName = replaceJsonLayer.optString("name");
        final WildCardMeta wcMeta = parentLayerMeta;
        this.replaceView = replaceView;
        final String gaEvent = replaceJsonLayer.optString("ga");
        final String gaDataPath = replaceJsonLayer.optString("gaData");
        if (replaceJsonLayer.has("clickContent")) {
            replaceJsonKey = replaceJsonLayer.optString("clickContent", nodeName);
            replaceView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    try {
                        // The tag is read at click time, so the text applied most recently by
                        // applyRule is the one that runs.
                        final String clickContent = (String) view.getTag();
                        wcMeta.doAllActionOfTrigger(nodeName, "nodeClicked");
                        Action.parseAndConducts(new Trigger(context, wcMeta, "nodeClicked", nodeName, replaceView), clickContent, context, wcMeta);
                        // No event data is sent on this path; only the script path below looks up
                        // "gaData".
                        WildCardEventTracker.getInstance().onClickEvent(gaEvent.isEmpty() ? nodeName : gaEvent, null);
                    } catch ( Exception e ) {
                        DevilExceptionHandler.handle(e);
                    }
                }
            });
        } else {
            // If the key is missing, optString gives an empty string.
            replaceJsonKey = replaceJsonLayer.optString("clickJavascript");
            replaceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        DebugView.timeStamp("Click Start") ;
                        final String clickContent = (String) view.getTag();
                        wcMeta.doAllActionOfTrigger(nodeName, "nodeClicked");
                        Action.script( new Trigger(context, wcMeta, "nodeClicked", nodeName, replaceView), clickContent, context, wcMeta);
                        NativeObject gaData = null;
                        if (gaDataPath != null && !(gaDataPath.equals(""))) {
                            // The value found at this path in the meta's correspondData must be a
                            // NativeObject; any other type makes the cast throw, and WildCardTrace
                            // handles it.
                            gaData = (NativeObject) MappingSyntaxInterpreter.getJsonWithPath(wcMeta.correspondData, gaDataPath);
                        }
                        WildCardEventTracker.getInstance().onClickEvent(gaEvent.isEmpty() ? nodeName : gaEvent, RhinoUtil.toJsonObject(gaData));
                        DebugView.timeStamp("Click End") ;
                    } catch ( Exception e ) {
                        WildCardTrace.e(e);
                    }
                }
            });
        }
        // The node name also serves as the default accessibility description.
        replaceView.setFocusable(true);
        replaceView.setContentDescription(nodeName);
        // The press effect stays on unless "disableEffect" is exactly "Y"; "y" or any other value
        // keeps it enabled.
        if ( !"Y".equals(replaceJsonLayer.optString("disableEffect")) ) {
            replaceView.setEffect(true) ;
        } else {
            replaceView.setEffect(false) ;
        }
        replaceView.setClickable(true);
    }

    @Override
    public void applyRule(Context context, WildCardMeta layerWildCardMeta, NativeObject targetJson) {
        // Stores the raw action text as the tag. It is not evaluated against targetJson.
        replaceView.setTag(replaceJsonKey);
    }

}
