/*
 * Shows a pick list of JSON objects in a dialog and reports the tapped row's key to a
 * SelectListener. Either constructor stores the list, the property names used to read each row's
 * key and label, the selected key, optional title and button text, colors, size and a placement
 * mode. onCreate sets up the window for that mode and inflates the layout, and show() fills in the
 * views after the base show has run. Each row shows its translated label, colored as selected when
 * its key equals selectedKey, and tapping a row dismisses the dialog before the callback runs.
 */
package kr.co.ralnodor.devil.core.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.extra.FlexScreen;
import kr.co.ralnodor.lang.Lang;

import org.json.JSONArray;
import org.json.JSONObject;

public class DevilSelectDialog extends Dialog {

    Activity activity;
    JSONArray list;
    /**
     * jsonKey and jsonValue are property names read from every list object: the first gives the
     * key compared with selectedKey and passed to the callback, the second the text shown in the
     * row.
     */
    String title, yes, selectedKey, jsonKey, jsonValue;
    /**
     * w and h are in sketch units and are turned into pixels only for "point" placement.
     */
    int w, h;
    int textColorNormal, textColorSelected, yesButtonTextColor;
    /**
     * show picks the placement: "bottom", "top" and "point" are handled, and any other value, null
     * included, keeps the layout's default placement.
     */
    String show;
    /**
     * Anchor for "point" placement; only the JSON constructor sets it.
     */
    View view;
    SelectListener callback;

    /**
     * Colors, w and h take the defaults that the JSON constructor gives when its keys are missing.
     * No anchor view is given here.
     */
    public DevilSelectDialog(Activity activity, JSONArray list, String jsonKey, String jsonValue, String selectedKey, String title, String yes, String show, SelectListener callback) {

        super(activity);
        this.activity = activity;
        this.list = list;
        this.jsonKey = jsonKey;
        this.jsonValue = jsonValue;
        this.selectedKey = selectedKey;
        this.callback = callback;
        this.title = title;
        this.yes = yes;
        this.show = show;
        this.textColorSelected = Color.parseColor("#5596E0");
        this.textColorNormal = Color.parseColor("#000000");
        this.yesButtonTextColor = Color.parseColor("#5596E0");
        // A "point" list is half as wide by default: 150 against 300.
        this.w = "point".equals(show) ? 150 : 300;
        this.h = FrameLayout.LayoutParams.WRAP_CONTENT;
    }

    /**
     * A missing key keeps its default, so without "key" and "value" entries rows are read from
     * properties literally named key and value. Color strings go through Color.parseColor, which
     * throws IllegalArgumentException on a string it cannot parse, and "view" must hold a
     * FrameLayout or the cast fails.
     */
    public DevilSelectDialog(Activity activity, JSONArray list, JSONObject json, SelectListener callback) {

        super(activity);
        this.activity = activity;
        this.list = list;

        if(json.has("title"))
            this.title = json.optString("title");
        if(json.has("yes"))
            this.yes = json.optString("yes");
        if(json.has("selectedKey"))
            this.selectedKey = json.optString("selectedKey");
        if(json.has("show"))
            this.show = json.optString("show");
        if(json.has("key"))
            this.jsonKey = json.optString("key");
        else
            this.jsonKey = "key";
        if(json.has("value"))
            this.jsonValue = json.optString("value");
        else
            this.jsonValue = "value";
        if(json.has("textColorSelected"))
            this.textColorSelected = Color.parseColor(json.optString("textColorSelected"));
        else
            this.textColorSelected = Color.parseColor("#5596E0");
        if(json.has("textColorNormal"))
            this.textColorNormal = Color.parseColor(json.optString("textColorNormal"));
        else
            this.textColorNormal = Color.parseColor("#000000");
        if(json.has("yesButtonTextColor"))
            this.yesButtonTextColor = Color.parseColor(json.optString("yesButtonTextColor"));
        else
            this.yesButtonTextColor = Color.parseColor("#5596E0");
        this.callback = callback;

        if(json.has("w")) {

            this.w = json.optInt("w");
        }
        else {
            if("point".equals(this.show))
                this.w = 150;
            else
                this.w = 300;
        }

        if(json.has("h")) {

            this.h = json.optInt("h");
        }
        else {
            this.h = FrameLayout.LayoutParams.WRAP_CONTENT;
        }

        if(json.has("view"))
            this.view = (FrameLayout)json.opt("view");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView, so it is done here; the
        // transparent background lets the layout's own rounded drawables show.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Window window = this.getWindow();
        // The window spans the full width; the visible box is sized through margins and layout
        // parameters on R.id.root in show().
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // Top and bottom modes pin the window to that edge with a matching animation style;
        // "point" pins it to the top-left so the margins set in show() count from that corner.
        if("bottom".equals(this.show)) {
            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.windowAnimations = R.style.devil_block_dialog_show_bottom;
            window.setAttributes(wlp);
            window.setGravity(Gravity.BOTTOM);
        }
        else if("top".equals(this.show)) {
            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.windowAnimations = R.style.devil_block_dialog_show_top;
            window.setAttributes(wlp);
            window.setGravity(Gravity.TOP);
        }
        else if("point".equals(this.show)) {
            window.setGravity(Gravity.TOP | Gravity.LEFT);
        }
        this.setCancelable(true);

        this.setContentView(R.layout.devil_select_dialog);
    }

    @Override
    public void show() {

        // super.show() runs onCreate on first use, so the views looked up below exist only after
        // this call.
        super.show();

        // The same full-width, wrap-content size as in onCreate is set again now that the window
        // is showing.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        // root sits inside a FrameLayout, so its parameters are cast to FrameLayout.LayoutParams
        // and edited in place below.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)findViewById(R.id.root).getLayoutParams();

        ((View)findViewById(R.id.root).getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        if("top".equals(this.show))
            findViewById(R.id.root).setBackgroundResource(R.drawable.devil_round_white_bottom_round);
        else if("bottom".equals(this.show))
            findViewById(R.id.root).setBackgroundResource(R.drawable.devil_round_white_top_round);
        // Edge modes drop all margins so the panel meets the screen edges.
        if("bottom".equals(this.show) || "top".equals(this.show)) {
            lp.leftMargin = 0;
            lp.topMargin = 0;
            lp.rightMargin = 0;
            lp.bottomMargin = 0;
        }
        else if("point".equals(this.show) && this.view != null) {

            // place the list next to the center of the anchor view, flipping toward the screen center
            // (without an anchor the list keeps the default placement)
            int[] loc = new int[2];
            this.view.getLocationOnScreen(loc);
            // Example: on a 1080 x 1920 screen, an anchor centered at (800, 1200), a converted
            // width of 400 px, five rows and 3 px per dp, x is past 540 so it becomes 400, and y
            // is past 960 so it drops by 150 x 5 to 450.
            int x = loc[0] + this.view.getWidth() / 2;
            int y = loc[1] + this.view.getHeight() / 2;
            int w = WildCardConstructor.convertSketchToPixel(activity, this.w);
            int h = WildCardConstructor.convertSketchToPixel(activity, this.h);
            int wr = FlexScreen.getInstance().getScreenWidth();
            int hr = FlexScreen.getInstance().getScreenHeight();

            if(x > wr / 2)
                x -= w;
            if(y  > hr / 2)
                y -= (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, activity.getResources().getDisplayMetrics()) * list.length();

            lp.leftMargin = x;
            lp.topMargin = y;
            lp.gravity = Gravity.TOP | Gravity.LEFT;
            lp.rightMargin = 0;
            lp.bottomMargin = 0;
            lp.width = w;
            // Only a positive converted height is applied; otherwise lp.height keeps its layout
            // value.
            if(h > 0)
                lp.height = h;
        }

        TextView titleView = (TextView)findViewById(R.id.title);
        // A null title hides both the title and its divider line.
        if(this.title != null) {
            titleView.setText(Lang.trans(title));
            findViewById(R.id.title_line).setVisibility(View.VISIBLE);
        }
        else {
            titleView.setVisibility(View.GONE);
            findViewById(R.id.title_line).setVisibility(View.GONE);
        }
        TextView cancel = (TextView)findViewById(R.id.cancel);
        // The yes text labels a button that only dismisses the dialog and never calls the
        // callback; with yes null the button and its divider are hidden.
        if(yes != null) {
            findViewById(R.id.btn_line).setVisibility(View.VISIBLE);
            cancel.setText(Lang.trans(yes));
            cancel.setTextColor(yesButtonTextColor);
            cancel.setVisibility(View.VISIBLE);
        }
        else {
            cancel.setVisibility(View.GONE);
            findViewById(R.id.btn_line).setVisibility(View.GONE);
        }

        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dismiss();
            }
        });

        ListView listView = (ListView)findViewById(R.id.list);
        listView.setAdapter(new BaseAdapter() {

            @Override
            public int getCount() {
                return  list.length();
            }

            @Override
            public Object getItem(int position) {
                // getItem and getItemId both return the position itself, not the JSON object.
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View contentView, ViewGroup parent) {

                // The click listener is attached only when a row is first inflated; recycled rows
                // keep it and read their current position from the tag set below, so the tag must
                // be refreshed on every bind.
                if(contentView == null) {
                    contentView = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.devil_select_view_item, null);
                    contentView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            try {
                                // dismiss runs first, so the dialog closes even if the callback
                                // throws; any exception, such as from a null callback or a row
                                // that is not a JSON object, is only printed.
                                dismiss();

                                Integer index = (Integer)v.getTag();
                                callback.onSelect(index, list.optJSONObject(index).optString(jsonKey));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

                TextView titleView = (TextView)contentView.findViewById(R.id.title);
                titleView.setText(Lang.trans(list.optJSONObject(position).optString(jsonValue)));

                // optString gives an empty string for a missing key, so a row without a key never
                // matches a non-empty selectedKey, and a null selectedKey matches no row.
                if(list.optJSONObject(position).optString(jsonKey).equals(selectedKey))
                    titleView.setTextColor(textColorSelected);
                else
                    titleView.setTextColor(textColorNormal);

                contentView.setTag(position);

                return contentView;
            }
        });
    }

    /**
     * Receives the tapped row's index and the string stored under jsonKey in that row.
     */
    public interface SelectListener {

        public void onSelect(int i, String key);
    }
}
