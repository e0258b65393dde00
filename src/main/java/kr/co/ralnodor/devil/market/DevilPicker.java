/*
 * Turns a vertical RecyclerView into a scroll-wheel picker bound to script data. The constructor
 * reads the data paths from the market JSON keys select2 to select6. created finds the list, pads
 * it so any row can sit at the vertical centre, and listens for scrolling. picker_shape finds the
 * row nearest the centre, fades the other rows and shows the centre row's label. When scrolling
 * stops, that row's value is written to the watched key and an optional script runs. update works
 * the other way: it scrolls to the row whose value matches the watched key, and data_index, shared
 * by both directions, stops it from scrolling to the row already selected.
 */
package kr.co.ralnodor.devil.market;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.RepeatRuleRecyclerViewAdapter;
import kr.co.ralnodor.devil.WildCardFrameLayout;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.WildCardUtil;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.core.javascript.JevilCtx;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;
import kr.co.ralnodor.devil.core.javascript.JevilUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

public class DevilPicker extends MarketComponent{

    /**
     * Pixel height of one row, converted from the Sketch frame height of the "picker_cell" layer;
     * it is used to centre a row when scrolling to it.
     */
    int picker_cell_height;
    /**
     * Pixel height of the picker container, taken from its layout params; half of it is the centre
     * line that rows are measured against.
     */
    int height;
    RecyclerView picker_list;
    TextView picker_selected_text;

    /**
     * List index of the selected row; -1 means none, which forces update to scroll to the next
     * match.
     */
    int data_index = -1;
    /**
     * Path in correspondData to the array of items; json_key names the item field used as the
     * value, json_value names the field shown as the label, and watch_key is where the selected
     * value is stored.
     */
    String list_key;
    String json_key;
    String json_value;
    String watch_key;
    String value_selected_script;
    RepeatRuleRecyclerViewAdapter picker_list_adapter = null;
    /**
     * Remembered at creation so scroll events that arrive while another activity is current are
     * ignored.
     */
    Activity currentActivity;

    public DevilPicker(Context context, JSONObject marketJson, WildCardMeta meta, WildCardFrameLayout replaceView) {
        super(context, marketJson, meta, replaceView);

        // optString returns "" for a missing key, so value_selected_script is never null here, and
        // an empty string is what turns the script off.
        list_key = marketJson.optString("select2");
        json_key = marketJson.optString("select3");
        json_value = marketJson.optString("select4");
        watch_key = marketJson.optString("select5");
        value_selected_script = marketJson.optString("select6");

    }

    /**
     * Depth-first search of the layer tree by "name", checking a layer before its children;
     * returns the first match, or null when no layer matches.
     */
    JSONObject findLayer( JSONObject layer, String layerName )
    {
        if( layer.optString("name").equals(layerName) ) return layer;

        JSONArray child_layers = layer.optJSONArray("layers");
        for( int i=0; child_layers!=null && i<child_layers.length(); i++ )
        {
            JSONObject found = findLayer( child_layers.optJSONObject(i), layerName );
            if( found != null )
                return found;
        }
        return null;
    }

    @Override
    public void created() {
        super.created();

        currentActivity = JevilInstance.getCurrentInstance().getActivity();

        // The adapter is only null before the first setup, so calling created again does not add a
        // second scroll listener.
        if( picker_list_adapter == null )
        {
            View picker_container = meta.getView("picker_list");

            // The "picker_list" view must be a FrameLayout whose first child is the RecyclerView;
            // the adapter must be a RepeatRuleRecyclerViewAdapter.
            picker_list = (RecyclerView) ((FrameLayout) meta.getView("picker_list")).getChildAt(0);
            picker_list_adapter = (RepeatRuleRecyclerViewAdapter) picker_list.getAdapter();
            picker_selected_text = meta.getTextView("picker_selected_text");

            picker_selected_text.setText("");


            height = picker_container.getLayoutParams().height;
            JSONObject picker_cell = findLayer( meta.cloudJson, "picker_cell" );
            // Example: a Sketch frame height of 60 is converted by convertSketchToPixel into the
            // device pixel height used for centring.
            picker_cell_height = WildCardUtil.convertSketchToPixel( context, (float)picker_cell.optJSONObject("frame").optDouble("h") );
            // Padding of half the view height lets the first and last items reach the center
            picker_list.setPadding( 0, height/2, 0, height/2 );

            picker_list.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    try {
                        // Scroll callbacks can still arrive after the user has moved to another
                        // screen; they are dropped so they do not write into that screen's data.
                        if (currentActivity!=JevilInstance.getCurrentInstance().getActivity()) return;

                        if (newState == RecyclerView.SCROLL_STATE_IDLE) {

                            // picker_shape returns -1 when the list has no child views, and then
                            // nothing is written.
                            data_index = picker_shape();
                            if( data_index < 0 ) return;

                            NativeArray list = JevilUtil.getArray(meta.correspondData, list_key);
                            NativeObject cur = (NativeObject) list.get(data_index);
                            // The centred item's json_key value becomes the watched value, which
                            // the next update matches back to the same row.
                            JevilUtil.put(meta.correspondData, watch_key, cur.get(json_key) );

                            if( value_selected_script != null && !value_selected_script.isEmpty() )
                            {
                                picker_list_adapter.preventNextUpdate();

                                JevilInstance.getCurrentInstance().getJevilCtx().code(JevilInstance.getCurrentInstance().getActivity(), value_selected_script, meta.correspondData, meta, new JevilCtx.CodeComplete() {
                                    @Override
                                    public void complete(boolean success, String msg) {

                                    }
                                });
                            }
                        }
                    } catch (Exception e) {
                        DevilExceptionHandler.handle(e);
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Refreshes the fading and the label on every scroll step; the returned index
                    // is only used once scrolling stops.
                    picker_shape();
                }
            });

            // The first update came before this setup, so the watched row is scrolled to now.
            data_index = -1;
            // Runs update again now that picker_list exists, so the row matching the watched value
            // is scrolled into place.
            update(context, meta.correspondData);
        }
    }

    @Override
    public void update(Context context, NativeObject data) {
        super.update(context, data);

        // Does nothing until the watched key exists in the data, so the picker keeps its current
        // position until a value is set.
        if( JevilUtil.has(meta.correspondData,watch_key) ) {

            NativeArray list = JevilUtil.getArray(meta.correspondData, list_key);
            int index = 0;
            while (list != null && index < list.getLength()) {
                NativeObject cur = (NativeObject) list.get(index);
                // The first item whose json_key text equals the watched text is chosen; later
                // duplicates are never reached.
                if (JevilUtil.getString(meta.correspondData, watch_key).equals(JevilUtil.getString(cur, json_key))) {

                    if (data_index != index) {

                        if (picker_list != null) {
                            LinearLayoutManager layoutManager = (LinearLayoutManager) picker_list.getLayoutManager();
                            // The offset is measured from the start after padding, so the row's
                            // top lands half a row above the centre line. Example: height 400
                            // gives 200 of padding; a row of 80 with offset -40 has its top at 160
                            // and its middle at 200.
                            layoutManager.scrollToPositionWithOffset(index, -picker_cell_height / 2);
                        }

                        data_index = index;
                    }

                    break;
                }
                index++;
            }

            // Posted to run after the current message, giving the RecyclerView time to lay out the
            // new scroll position before distances are measured.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    picker_shape();
                }
            });
        }
    }


    public int picker_shape()
    {
        int decide_index = -1;

        if (picker_list != null) {
            int count = picker_list.getChildCount();

            // Starting value larger than any expected pixel distance, so the first child always
            // becomes the nearest row.
            int min_top = 100000;
            int min_index = -1;

            Log.i("PICKER", "picker_shape");
            for (int i = 0; i < count; i++) {
                View childView = picker_list.getChildAt(i);
                // The tag holds the data position, not the child index, because the children are
                // only the rows currently visible.
                int index = (int) childView.getTag( R.id.wcVpPosition );


                // Despite its name, this is the child's vertical middle, which is compared with
                // the list's centre line.
                int childTop = childView.getTop() + childView.getHeight() / 2;

                int dist = Math.abs(childTop - height / 2);
                if (dist < min_top) {
                    min_top = dist;
                    min_index = index;
                }

                // Fade items by their distance from the center
                float r = 1f - ((float) dist / (height / 2));

                // Example with height 400: dist 0 gives alpha 1.0, dist 100 gives r 0.5 and alpha
                // 0.6, dist 200 gives 0.2; rows farther than half the height drop below 0.2.
                childView.setAlpha((r * 0.8f) + 0.2f);
            }

            // The comparison is strictly smaller, so on a tie the first child in layout order
            // wins.
            if( min_index >= 0  ) {
                NativeArray list = JevilUtil.getArray(meta.correspondData, list_key);
                NativeObject cur = (NativeObject) list.get(min_index);
                picker_selected_text.setText(JevilUtil.getString(cur, json_value));
                Log.i("PICKER", "picker_shape, decide index = " + min_index);

                decide_index = min_index;
            }
        }

        return decide_index;
    }
}
