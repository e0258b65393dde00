package kr.co.ralnodor.devil.core;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.WildCardUtil;

import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;

/**
 * Header whose content is built from the screen's header block, as the footer's is. Its height is
 * the block's height, and in portrait it sits below the status bar offset, as the content does
 * without a header.
 */
public class DevilHeader extends DevilFooter {

    public DevilHeader(Context context) {
        super(context);
    }

    public DevilHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHeaderBlock(Activity activity, JSONObject block, WildCardMeta.WildCardConstructorInstanceCallback callback, NativeObject correspondData) {
        setVisibility(View.VISIBLE);

        // frame.h of -2 means a height that wraps its content; "oh" then holds the designed one.
        JSONObject frame = block.optJSONObject("frame");
        double h = frame.optDouble("h");
        if (h == -2) {
            h = frame.optDouble("oh");
        }
        ViewGroup.LayoutParams lp = getLayoutParams();
        lp.height = WildCardUtil.convertSketchToPixel(activity.getApplicationContext(), (float) h);
        if (lp instanceof MarginLayoutParams) {
            boolean isLandscape = activity instanceof DevilActivity && ((DevilActivity) activity).isLandscape();
            ((MarginLayoutParams) lp).topMargin = isLandscape ? 0 : DevilUtil.getAndroidAdjustY(activity);
        }
        setLayoutParams(lp);

        setFooterBlock(activity, block, callback, correspondData);
    }
}
