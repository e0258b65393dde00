/*
 * Creates a full-size video view inside the layer and configures it from the layer's "video" JSON.
 * On migration, it keeps the video playing instead of rebuilding it. construct must run first,
 * because it attaches the view and stores it in replaceView. applyRule then resolves the preview
 * and video URLs against the script scope and passes them, with the flags, to that view. migration
 * moves the next rule's video view into this rule's parent and takes it over as its own
 * replaceView.
 */
package kr.co.ralnodor.devil;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.Map;

import kr.co.ralnodor.devil.view.WildCardVideoView;

import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;

public class ReplaceRuleVideo extends ReplaceRule {

    @Override
    public void construct(final Context context, WildCardMeta meta, View scrollView, WildCardFrameLayout parentLayout, JSONObject wcLayer, int layerIndex, Map<String, Object> jsContext) {
        super.construct(context, meta, scrollView, parentLayout, wcLayer, layerIndex, jsContext);

        try {
            WildCardVideoView videoView = new WildCardVideoView(context);
            videoView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.LEFT));
            parentLayout.addView(videoView);
            this.replaceView = videoView;

            JSONObject wcVideo = wcLayer.optJSONObject("video");
            // If the layer has no "video" object, wcVideo is null and the resulting exception is
            // caught below, so the view stays attached without a controller.
            String showController = wcVideo.optString("showController");

            // optString returns an empty string for a missing key, so the controller is built only
            // when the value is exactly "Y".
            if("Y".equals(showController)) {
                videoView.constructController();
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void applyRule(Context context, WildCardMeta meta, NativeObject jsScope) {
        JSONObject videoLayer = replaceJsonLayer.optJSONObject("video");
        String videoUrl = videoLayer.optString("videoUrl");
        String previewUrl = videoLayer.optString("previewUrl");
        String autoPlay = videoLayer.optString("autoPlay");
        String blockClick = videoLayer.optString("blockClick");
        // Only the exact value "center_inside" turns centre-inside scaling on; any other or
        // missing value turns it off.
        String scaleType = videoLayer.optString("scaleType");
        ((WildCardVideoView)replaceView).setCenterInside("center_inside".equals(scaleType));

        // Both URLs may hold mapping expressions, so they are resolved against jsScope before they
        // reach the view.
        previewUrl = MappingSyntaxInterpreter.interpret(previewUrl, jsScope);
        videoUrl = MappingSyntaxInterpreter.interpret(videoUrl, jsScope);

        ((WildCardVideoView)replaceView).setPreview(previewUrl);
        ((WildCardVideoView)replaceView).setAutoPlay("Y".equals(autoPlay));
        ((WildCardVideoView)replaceView).blockClick("Y".equals(blockClick));

        ((WildCardVideoView)replaceView).setVideo(videoUrl);
    }


    @Override
    public void migration(Context context, ReplaceRule nextReplaceRule) {
        super.migration(context, nextReplaceRule);

        // 비디오는 파괴하지 않고 부모를 변경한다.
        ReplaceRuleVideo nextRuleVideo = (ReplaceRuleVideo)nextReplaceRule;
        // removeParent is the container that currently holds this rule's view, and it becomes the
        // container for the next rule's view.
        ViewGroup removeParent = ((ViewGroup)replaceView.getParent());
        ViewGroup addParent = ((ViewGroup)nextRuleVideo.replaceView.getParent());
        WildCardVideoView nextVideo = (WildCardVideoView)nextRuleVideo.replaceView;
        WildCardVideoView lastVideo = (WildCardVideoView)replaceView;
        // The playback position is read before the view is moved, so it can be restored after the
        // move.
        int lastPosition = nextVideo.getLastPosition();

        // Both views leave their parents before the add, because Android refuses to add a view
        // that still has a parent.
        removeParent.removeView(replaceView);
        addParent.removeView(nextRuleVideo.replaceView);
        removeParent.addView(nextRuleVideo.replaceView);
        this.replaceView = nextRuleVideo.replaceView;
        // The moved view resumes from the position read before it was detached.
        nextVideo.seekTo(lastPosition);
    }
}
