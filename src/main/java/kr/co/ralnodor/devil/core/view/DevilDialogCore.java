/*
 * Builds a dialog for a list selection from a JSON option block and stores the list, labels, size
 * and callback. onCreate gives the window no title, a transparent background and full width. When
 * `show` is "top" or "bottom" it also pins the window to that edge with a matching slide
 * animation, then inflates the selection layout. show re-applies the full-width size after the
 * window appears.
 */
package kr.co.ralnodor.devil.core.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import kr.co.ralnodor.devil.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class DevilDialogCore extends Dialog {
    Activity activity;
    JSONArray list;
    String yes, selectedKey, show, jsonKey, jsonValue, title;
    SelectListener callback;
    View view;
    int w,h;
    /**
     * Callback that receives the index and key of a chosen item.
     */
    public interface SelectListener {
        public void onSelect(int index, String key);
    }

    public DevilDialogCore(Activity context, JSONArray list, JSONObject block, SelectListener callback) {
        super(context);
        this.activity = context;
        this.list = list;
        if(block.has("title"))title = block.optString("title");
        if(block.has("yes"))yes = block.optString("yes");
        if(block.has("selectedKey"))selectedKey = block.optString("selectedKey");
        if(block.has("show"))show = block.optString("show");
        // Names of the JSON fields that hold each item's key and label, defaulting to "key" and
        // "value".
        if(block.has("key"))jsonKey = block.optString("key");
        else jsonKey = "key";
        if(block.has("value"))jsonValue = block.optString("value");
        else jsonValue = "value";
        this.callback = callback;

        // A missing width defaults to 300, and a missing height to WRAP_CONTENT.
        if(block.has("w"))w = block.optInt("w");
        else w = 300;

        if(block.has("h"))h = block.optInt("h");
        else h = ViewGroup.LayoutParams.WRAP_CONTENT;

        // The "view" entry must hold a FrameLayout object, not JSON data; any other type throws
        // ClassCastException.
        if(block.has("view"))view = (FrameLayout)block.opt("view");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature has to be requested before setContentView below, or the platform
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Window window = getWindow();

        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // A `show` value other than "bottom" or "top" keeps the default gravity and window
        // animation.
        if("bottom".equals(show)) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.windowAnimations = R.style.devil_block_dialog_show_bottom;
            window.setAttributes(layoutParams);
            window.setGravity(Gravity.BOTTOM);
        } else if("top".equals(show)) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.windowAnimations = R.style.devil_block_dialog_show_top;
            window.setAttributes(layoutParams);
            window.setGravity(Gravity.TOP);
        }

        setCancelable(true);
        setContentView(R.layout.devil_select_dialog);
    }
    @Override
    public void show() {
        super.show();
        Window window = getWindow();
        // The width and height are set again after super.show(), once the window is on screen, so
        // it keeps full width and wrapped height.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        View root = findViewById(R.id.root);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) root.getLayoutParams();
    }
}
