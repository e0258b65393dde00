/*
 * A frame layout that hosts a footer block. setFooterBlock builds the block's layout into this
 * view through WildCardConstructor, applies the block's rules with the given data, and keeps the
 * WildCardMeta stored on the built layout. setData and update both go through that meta, so they
 * require setFooterBlock to have run first.
 */
package kr.co.ralnodor.devil.core;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.WildCardFrameLayout;
import kr.co.ralnodor.devil.WildCardMeta;

import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;

public class DevilFooter extends WildCardFrameLayout {
    JSONObject block;
    Activity activity;
    Context context;
    View view;
    WildCardMeta meta;
    boolean inited;
    public DevilFooter(Context context) {
        super(context);
        this.context = context;
    }

    public DevilFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public void setFooterBlock(Activity activity, JSONObject block, WildCardMeta.WildCardConstructorInstanceCallback callback, NativeObject correspondData) {
        this.activity = activity;
        this.block = block;
        inited = false;
        // Built with the application context and placed inside this view, which is passed as the
        // parent.
        WildCardFrameLayout layout = (WildCardFrameLayout) WildCardConstructor.constructLayer(activity.getApplicationContext(), this, block, callback);
        view = layout;
        // Meta is read from the layout's wcMeta tag; setData, update and getMeta all use it.
        meta = (WildCardMeta) layout.getTag(R.id.wcMeta);
        WildCardConstructor.applyRule(activity, layout, correspondData);
    }

    public void setData(NativeObject data) {
        // Replaces only the data; call update to apply it to the views.
        meta.correspondData = data;
    }

    public void update() {
        meta.update(activity);
    }

    public WildCardMeta getMeta() {
        return meta;
    }
}
