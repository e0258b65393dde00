/*
 * Turns a layer's "arrayContent" description into a repeated view whose items are built from
 * template layers and filled from an array inside the bound data. construct runs once and picks a
 * container by repeatType: a horizontal or vertical LinearLayout, a grid, a view pager, a
 * horizontal or vertical RecyclerView, or absolute tag placement inside the parent itself. It adds
 * that container to the parent and keeps it in createdContainer, along with sticky-header and
 * tag-origin state. applyRule runs on each data update. It resolves the array through the
 * ">"-separated targetJson path, stamps WC_INDEX, chooses a template per element from optional
 * "If" expressions, and then either builds or reuses child views itself or hands the data and a
 * template getter to the container's adapter. applyRule casts createdContainer to the type
 * construct made, so both must see the same repeatType.
 */
package kr.co.ralnodor.devil;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.devil.core.DevilUtil;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;
import kr.co.ralnodor.devil.core.javascript.JevilUtil;
import kr.co.ralnodor.devil.extra.WildCardTrace;
import kr.co.ralnodor.devil.trigger.Trigger;
import kr.co.ralnodor.devil.trigger.action.Action;
import kr.co.ralnodor.devil.view.WildCardGridView;
import kr.co.ralnodor.devil.view.WildCardVideoView;
import kr.co.ralnodor.devil.view.WildCardViewPager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

/**
 * construct prepares the container, and applyRule refills it on each update. The fields carry
 * state between the two calls and into the listeners that construct installs.
 */
public class ReplaceRuleRepeat extends ReplaceRule {
    public static final String TAG = "DEVIL_RULE_REPEAT";

    /**
     * These codes are compared with arrayContent.repeatType in both construct and applyRule. A
     * value that matches none of them leaves construct without a container, and applyRule then
     * does nothing beyond stamping WC_INDEX on the data.
     */
    public static final String REPEAT_TYPE_RIGHT = "0";
    public static final String REPEAT_TYPE_BOTTOM = "1";
    public static final String REPEAT_TYPE_GRID = "2";
    public static final String REPEAT_TYPE_VIEWPAGER = "3";
    public static final String REPEAT_TYPE_HLIST = "4";
    public static final String REPEAT_TYPE_VLIST = "5";
    public static final String REPEAT_TYPE_TAG = "6";

    /**
     * This is the view that holds the repeated items. applyRule reads it back with a cast chosen
     * by repeatType. For the tag type it is the parent container itself, and with pull-to-refresh
     * it stays the RecyclerView rather than the refresh wrapper.
     */
    public ViewGroup createdContainer;
    public String replaceType;
    /**
     * Holds one entry per data index, pairing the built view with its template type (1 for
     * default, 2 for selected). The linear and tag branches of applyRule use it to reuse views
     * across updates.
     */
    public List<CreatedViewType> createdRepeatView = new ArrayList<>();

    @Override
    public void construct(Context context, final WildCardMeta wcMeta, View blockBaseView, final WildCardFrameLayout parentContainer, final JSONObject replaceJsonLayer, final int actionIdx, final Map<String, Object> constructInformation) {
        super.construct(context, wcMeta, blockBaseView, parentContainer, replaceJsonLayer, actionIdx, constructInformation);
        String containerSketchNodeName = replaceJsonLayer.optString("name");
        JSONArray layers = replaceJsonLayer.optJSONArray("layers");
        JSONObject triggerMap = replaceJsonLayer.optJSONObject("triggerMap");

        // The template child names gathered below are published to the caller under
        // "shouldContinueChild". The list goes into the map before it is filled, so the caller
        // sees the names added afterwards through the same list object.
        List<String> shouldContinueChild = new ArrayList<>();
        constructInformation.put("shouldContinueChild", shouldContinueChild);


        JSONObject arrayContent = replaceJsonLayer.optJSONObject("arrayContent");
        // The default item template plus optional prefix, suffix and selected variants. applyRule
        // reads these same keys together with their "If" expressions and the numbered templates.
        final String targetNode = arrayContent.optString("targetNode");
        final String targetNodePrefix = arrayContent.optString("targetNodePrefix");
        final String targetNodeSurfix = arrayContent.optString("targetNodeSurfix");
        final String targetNodeSelected = arrayContent.optString("targetNodeSelected");
        if (targetNode != null) shouldContinueChild.add(targetNode);
        if (targetNodePrefix != null) shouldContinueChild.add(targetNodePrefix);
        if (targetNodeSurfix != null) shouldContinueChild.add(targetNodeSurfix);
        if (targetNodeSelected != null) shouldContinueChild.add(targetNodeSelected);

        String repeatType = arrayContent.optString("repeatType");
        // Both values are converted to pixels once here. margin feeds the RecyclerView item
        // decoration, and clipToPadding becomes the trailing padding of the horizontal and
        // vertical lists.
        int margin = WildCardConstructor.convertSketchToPixel(context, arrayContent.optInt("margin", 0));
        int clipToPadding = WildCardConstructor.convertSketchToPixel(context, arrayContent.optInt("clipToPadding"));
        boolean innerLine = "Y".equals(arrayContent.optString("innerLine"));

        JSONObject nodeObject = null;
        for (int i = 0; i < layers.length(); i++) {
            if (targetNode.equals(layers.optJSONObject(i).optString("name"))) {
                nodeObject = layers.optJSONObject(i);
                break;
            }
        }

        ViewGroup newParent = null;
        // A horizontal LinearLayout sized to its content. applyRule adds one child per element, in
        // data order.
        if (REPEAT_TYPE_RIGHT.equals(repeatType)) {
            LinearLayout container = new LinearLayout(context);
            container.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            container.setOrientation(LinearLayout.HORIZONTAL);
            createdContainer = container;
            newParent = container;
            // The left padding is the smallest left margin among the template children, so the
            // first item starts where the leftmost template sits. applyRule zeroes each item's own
            // left margin. Example: templates at left margins 12 and 20 px give a padding of 12.
            int _minLeft = Integer.MAX_VALUE;
            for (int i = 0; layers != null && i < layers.length(); i++) {
                JSONObject target = layers.optJSONObject(i);
                String childName = target.optString("name");
                if (childName.equals(targetNode) ||
                        childName.equals(targetNodeSurfix) ||
                        childName.equals(targetNodePrefix) ||
                        childName.equals(targetNodeSelected)) {
                    FrameLayout.LayoutParams resultLayoutParam = WildCardConstructor.getLayoutParam(context, target);
                    if (_minLeft > resultLayoutParam.leftMargin) {
                        _minLeft = resultLayoutParam.leftMargin;
                    }
                }
            }
            container.setPadding(_minLeft, 0, 0, 0);
        } else if (REPEAT_TYPE_BOTTOM.equals(repeatType)) {
            // Vertical counterpart of the branch above: a LinearLayout sized to its content, with
            // items stacked in data order.
            LinearLayout container = new LinearLayout(context);
            container.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            container.setOrientation(LinearLayout.VERTICAL);
            createdContainer = container;
            newParent = container;
            // The top padding is the smallest top margin among the template children, since
            // applyRule zeroes each item's own top margin. Example: templates at top margins 8 and
            // 30 px give a padding of 8.
            int _minTop = Integer.MAX_VALUE;
            for (int i = 0; layers != null && i < layers.length(); i++) {
                JSONObject target = layers.optJSONObject(i);
                String childName = target.optString("name");
                if (childName.equals(targetNode) ||
                        childName.equals(targetNodeSurfix) ||
                        childName.equals(targetNodePrefix) ||
                        childName.equals(targetNodeSelected)) {
                    FrameLayout.LayoutParams resultLayoutParam = WildCardConstructor.getLayoutParam(context, target);
                    if (_minTop > resultLayoutParam.topMargin) {
                        _minTop = resultLayoutParam.topMargin;
                    }
                }
            }
            container.setPadding(0, _minTop, 0, 0);
        } else if (REPEAT_TYPE_GRID.equals(repeatType)) {
            // The grid keeps the layer's own size but drops its offset, so it sits at the parent
            // container's origin. Items come from RepeatRuleGridViewAdapter once applyRule
            // supplies data and a template getter.
            WildCardGridView newGridView = new WildCardGridView(context);
            newParent = newGridView;
            FrameLayout.LayoutParams layoutParams = WildCardConstructor.getLayoutParam(context, replaceJsonLayer);
            layoutParams.leftMargin = 0;
            layoutParams.topMargin = 0;
            newGridView.setLayoutParams(layoutParams);
            createdContainer = newGridView;
            newGridView.setAdapter(new RepeatRuleGridViewAdapter(context, wcMeta));
            // Inner lines, outer lines and line color are all configured from arrayContent. Outer
            // lines and color are set only when present.
            newGridView.setInnerLine(innerLine);
            if ("Y".equals(arrayContent.optString("outerLine"))) {
                newGridView.setOuterLine(true);
            }
            if (arrayContent.has("lineColor")) {
                newGridView.setLineColor(arrayContent.optString("lineColor"));
            }
        } else if (REPEAT_TYPE_VIEWPAGER.equals(repeatType)) {
            // The view pager takes the layer's size. Its pages come from
            // RepeatRuleViewPagerAdapter, which applyRule fills.
            WildCardViewPager viewPager = new WildCardViewPager(context);
            FrameLayout.LayoutParams layoutParams = WildCardConstructor.getLayoutParam(context, replaceJsonLayer);
            viewPager.setLayoutParams(layoutParams);
            // This params object was already passed to setLayoutParams, so zeroing the margins
            // afterwards still takes effect at the next layout.
            layoutParams.leftMargin = 0;
            layoutParams.topMargin = 0;
            newParent = viewPager;
            createdContainer = viewPager;
            RepeatRuleViewPagerAdapter viewPagerAdapter = new RepeatRuleViewPagerAdapter(context, viewPager, wcMeta);
            // An "infinite" value of "Y" is passed to the adapter. The page listener below takes
            // positions modulo the data length, so it works with positions beyond the array's
            // size.
            viewPagerAdapter.setInfinite("Y".equals(arrayContent.optString("infinite")));
            // Only the default template sets the page width ratio: (item width + twice its left
            // margin) / pager width. Example: item 280 px, left margin 20 px and pager 360 px give
            // (280 + 40) / 360 ≈ 0.89. The same margin pads both sides, and with clipping to
            // padding off the neighbouring pages show in that padding.
            for (int i = 0; i < layers.length(); i++) {
                if (layers.optJSONObject(i).optString("name").equals(targetNode)) {
                    FrameLayout.LayoutParams targetLayoutParam = WildCardConstructor.getLayoutParam(context, layers.optJSONObject(i));
                    float widthW = (targetLayoutParam.width + (targetLayoutParam.leftMargin * 2));
                    widthW = widthW / layoutParams.width;
                    viewPagerAdapter.setContentWidth(widthW);
                    viewPager.setPadding(targetLayoutParam.leftMargin, 0, targetLayoutParam.leftMargin, 0);
                    viewPager.setClipToPadding(false);
                }
            }
            viewPager.setAdapter(viewPagerAdapter);

            // Registers the layer's viewPagerChanged trigger actions, which the page listener
            // fires by layer name on every page change.
            if (triggerMap != null && triggerMap.has("viewPagerChanged")) {
                Trigger trigger = new Trigger(context, wcMeta, "viewPagerChanged", containerSketchNodeName, parentContainer, triggerMap.optJSONArray("viewPagerChanged"));
                wcMeta.addTriggerAction(trigger);
            }
            viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    super.onPageSelected(position);
                    // Reads back the array that applyRule stores under the RidwcCorrespondingData
                    // tag. Before the first applyRule this is null and the loop is skipped.
                    NativeArray correspondingData = (NativeArray) viewPager.getTag(StaticConfig.RidwcCorrespondingData);
                    try {
                        for (int i = 0; correspondingData != null && i < correspondingData.getLength(); i++) {
                            if (!(correspondingData.get(i) instanceof NativeObject)) {
                                continue;
                            }
                            // Exactly one object element is marked WC_SELECTED "Y", and every
                            // other object element gets "N". Example: with 5 elements and position
                            // 12, index 12 % 5 = 2 is selected.
                            if (i == position % correspondingData.getLength()) {
                                JevilUtil.put((NativeObject) correspondingData.get(i), "WC_SELECTED", "Y");
                            } else {
                                JevilUtil.put((NativeObject) correspondingData.get(i), "WC_SELECTED", "N");
                            }
                        }
                        // The actions run after the flags are written, so they see the new
                        // WC_SELECTED values. An impression is then reported for the pager.
                        wcMeta.doAllActionOfTrigger(containerSketchNodeName, "viewPagerChanged");
                        viewPager.triggerImpression();

                        // autoplay videos shortly after the page change
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                WildCardVideoView.autoplay();
                            }
                        }, 300);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else if (REPEAT_TYPE_HLIST.equals(repeatType) || REPEAT_TYPE_VLIST.equals(repeatType)) {
            RecyclerView recyclerView = new RecyclerView(context);
            RecyclerView.LayoutManager layoutManager;
            // A horizontal list always uses a horizontal LinearLayoutManager. The vertical list
            // may become a grid instead.
            if (REPEAT_TYPE_HLIST.equals(repeatType)) {
                layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
            } else {
                // The column count is the layer's frame width divided by the default template's,
                // truncated unless the fraction exceeds 0.95. Example: 360 / 121 ≈ 2.975 rounds up
                // to 3 columns. 360 / 190 ≈ 1.89 gives 1, which falls back to a plain vertical
                // LinearLayoutManager.
                JSONObject repeatLayer = findChild(replaceJsonLayer.optJSONArray("layers"), targetNode);
                int repeatWidth = WildCardConstructor.convertSketchToPixel(context, (float) replaceJsonLayer.optJSONObject("frame").optDouble("w"));
                int itemWidth = WildCardConstructor.convertSketchToPixel(context, (float) repeatLayer.optJSONObject("frame").optDouble("w"));
                float columnCountf = (float) repeatWidth / (float) itemWidth;
                int columnCount = (int) columnCountf;

                if (columnCountf - (float) columnCount > 0.95) {
                    columnCount = (int) Math.ceil(columnCountf);
                }
                if (columnCount > 1) {
                    layoutManager = new GridLayoutManager(context, columnCount);
                } else {
                    layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
                }
            }

            // The sticky scroll listener captures this and casts it to LinearLayoutManager.
            // GridLayoutManager extends LinearLayoutManager, so either choice above passes that
            // cast.
            final RecyclerView.LayoutManager finalLayoutManager = layoutManager;

            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setClipChildren(false);
            // The pixel margin from arrayContent is applied between items through the item
            // decoration. The list fills its parent.
            recyclerView.addItemDecoration(new RepeatRuleRecyclerViewMargin(margin));
            recyclerView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            newParent = recyclerView;
            createdContainer = recyclerView;
            // The adapter starts empty. applyRule later gives it the data array, the repeat type's
            // template getter and the refresh call.
            final RepeatRuleRecyclerViewAdapter recyclerAdapter = new RepeatRuleRecyclerViewAdapter(context, wcMeta);
            recyclerAdapter.setRepeatType(repeatType);
            recyclerView.setAdapter(recyclerAdapter);
            recyclerView.setClipToPadding(false);

            // The scroll listener is attached only from API 23 on. When scrolling settles to idle,
            // it ends any drag in progress, then passes each state change to the adapter.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);

                        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                            if (recyclerAdapter.getDraggedCallback() != null) {
                                recyclerAdapter.getDraggedCallback().endDrag();
                            }
                        }
                        recyclerAdapter.onScrollStateChanged(recyclerView, newState);
                    }
                });
            }

            // The left padding is the smallest left margin among the templates, and the right
            // padding is the clipToPadding value. With clipping to padding off, items scroll
            // through both paddings. Example: margins 16 and 24 with clipToPadding 16 give padding
            // (16, 0, 16, 0).
            if (REPEAT_TYPE_HLIST.equals(repeatType)) {
                int _minLeft = Integer.MAX_VALUE;
                for (int i = 0; layers != null && i < layers.length(); i++) {
                    JSONObject target = layers.optJSONObject(i);
                    String childName = target.optString("name");
                    if (childName.equals(targetNode) ||
                            childName.equals(targetNodeSurfix) ||
                            childName.equals(targetNodePrefix) ||
                            childName.equals(targetNodeSelected)) {
                        FrameLayout.LayoutParams resultLayoutParam = WildCardConstructor.getLayoutParam(context, target);
                        if (_minLeft > resultLayoutParam.leftMargin) {
                            _minLeft = resultLayoutParam.leftMargin;
                        }
                    }
                }
                recyclerView.setPadding(_minLeft, 0, clipToPadding, 0);
            }
            // The vertical list uses the smallest template top margin as its top padding and
            // clipToPadding as its bottom padding.
            if (REPEAT_TYPE_VLIST.equals(repeatType)) {
                int _minTop = Integer.MAX_VALUE;
                for (int i = 0; layers != null && i < layers.length(); i++) {
                    JSONObject target = layers.optJSONObject(i);
                    String childName = target.optString("name");
                    if (childName.equals(targetNode) ||
                            childName.equals(targetNodeSurfix) ||
                            childName.equals(targetNodePrefix) ||
                            childName.equals(targetNodeSelected)) {
                        FrameLayout.LayoutParams resultLayoutParam = WildCardConstructor.getLayoutParam(context, target);
                        if (_minTop > resultLayoutParam.topMargin) {
                            _minTop = resultLayoutParam.topMargin;
                        }
                    }
                }
                recyclerView.setPadding(0, _minTop, 0, clipToPadding);
            }

            // When pullToRefresh is "Y", the RecyclerView is wrapped in a SwipeRefreshLayout whose
            // refresh gesture runs the layer's script.
            if ("Y".equals(arrayContent.optString("pullToRefresh"))) {
                final String pullToRefreshJavascript = arrayContent.optString("pullToRefreshJavascript");

                final SwipeRefreshLayout wrapper = new SwipeRefreshLayout(context);
                wrapper.setEnabled(true);
                final SwipeRefreshLayout.OnRefreshListener onRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        try {
                            // The spinner is cleared at once rather than after the script, so it
                            // never stays on if the script throws.
                            wrapper.setRefreshing(false);
                            String jsStringBackup = pullToRefreshJavascript;

                            // Runs the container's nodeClicked trigger actions, then the
                            // pullToRefreshJavascript through Action.script under a new
                            // nodeClicked Trigger. It then redraws the adapter with whatever data
                            // it holds at that point.
                            wcMeta.doAllActionOfTrigger(containerSketchNodeName, "nodeClicked");
                            Action.script(new Trigger(context, wcMeta, "nodeClicked", containerSketchNodeName, parentContainer), jsStringBackup, context, wcMeta);

                            recyclerAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            DevilExceptionHandler.handle(e);
                        }
                    }
                };
                wrapper.setOnRefreshListener(onRefreshListener);
                FrameLayout.LayoutParams childLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                wrapper.setLayoutParams(childLayoutParams);
                // The RecyclerView moves into the wrapper, and the wrapper becomes what the parent
                // receives. createdContainer still points at the RecyclerView, so applyRule's cast
                // keeps working.
                wrapper.addView(createdContainer);
                newParent = wrapper;
            }

            // A sticky header is supported only for the vertical list. The "sticky" value names
            // the template layer shown as a floating header.
            if (REPEAT_TYPE_VLIST.equals(repeatType) && arrayContent.has("sticky")) {
                String sticky = arrayContent.optString("sticky");

                JSONObject targetObject = null;
                JSONArray nodeObjects = replaceJsonLayer.optJSONArray("layers");

                // The overlay is padded down by the negated Android Y adjustment only when the
                // current DevilActivity has no devilHeader. Otherwise the offset stays 0.
                int statusHeight = 0;
                if(((DevilActivity)JevilInstance.getCurrentInstance().getActivity()).devilHeader == null){
                    statusHeight = -DevilUtil.getAndroidAdjustY(context);
                }
                final int finalStatusHeight = statusHeight;


                // The sticky layer is looked up among the children, or as a referenced block when
                // its name starts with "#". It is built as a separate copy with no parent
                // container, and its top margin is zeroed so it sits flush under the overlay's
                // padding.
                targetObject = findChild(nodeObjects, sticky);
                WildCardFrameLayout stickyViewTemp = (WildCardFrameLayout) WildCardConstructor.constructLayer(context, null, targetObject, null, REPEAT_TYPE_VLIST, wcMeta.wildCardConstructorInstanceCallback);
                final WildCardFrameLayout stickyViewFinal = stickyViewTemp;
                ((ViewGroup.MarginLayoutParams) stickyViewFinal.getLayoutParams()).topMargin = 0;

                // The overlay container spans the parent's width, wraps the copy and starts
                // hidden. The scroll listener alone toggles its visibility afterwards.
                final WildCardFrameLayout stickyContainer = new WildCardFrameLayout(context);
                stickyView = stickyContainer;
                stickyView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT));
                stickyView.setPadding(0, statusHeight, 0, 0);
                stickyView.addView(stickyViewFinal);
                stickyView.setVisibility(View.GONE);

                ((RecyclerView) createdContainer).addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);

                        // Visibility is decided from the first visible position f against
                        // stickyPosition s. While no position has been reported (s is -1), the
                        // overlay stays hidden.
                        if (stickyView == null) return;

                        if(stickyPosition == -1){
                            stickyView.setVisibility(View.GONE);
                        }else{
                            LinearLayoutManager linearLayoutManager = (LinearLayoutManager)finalLayoutManager;
                            int firstView = linearLayoutManager.findFirstVisibleItemPosition();
                            // This local stickyView is the list's own row at stickyPosition, and
                            // is null when that row is not laid out. The overlay is reached as
                            // ReplaceRuleRepeat.this.stickyView.
                            View stickyView = linearLayoutManager.findViewByPosition(stickyPosition);

                            // If f > s the row has scrolled away and the overlay shows. If f == s
                            // or f + 1 == s, it shows only when the row is laid out and its top
                            // minus finalStatusHeight is at or below zero. Otherwise it hides.
                            // Example: s = 5 and f = 3 hides it; f = 6 shows it.
                            if(firstView > stickyPosition){
                                ReplaceRuleRepeat.this.stickyView.setVisibility(View.VISIBLE);
                            }
                            else if(firstView == stickyPosition){
                                if(stickyView == null || stickyView.getTop() - finalStatusHeight > 0){
                                    ReplaceRuleRepeat.this.stickyView.setVisibility(View.GONE);
                                }else{
                                    ReplaceRuleRepeat.this.stickyView.setVisibility(View.VISIBLE);
                                }
                            }
                            else if(firstView+1 == stickyPosition){
                                if(stickyView == null || stickyView.getTop() - finalStatusHeight > 0){
                                    ReplaceRuleRepeat.this.stickyView.setVisibility(View.GONE);
                                }else{
                                    ReplaceRuleRepeat.this.stickyView.setVisibility(View.VISIBLE);
                                }
                            }
                            else{
                                ReplaceRuleRepeat.this.stickyView.setVisibility(View.GONE);
                            }
                        }
                    }
                });

                // The adapter is told the sticky layer's name. Through this callback it reports
                // the position of the matching row.
                recyclerAdapter.setStickyViewLayerName(sticky);
                recyclerAdapter.setStickyUpdateCallback(new RepeatRuleRecyclerViewAdapter.StickyUpdateCallback() {
                    @Override
                    public void onUpdate(int position) {
                        try {
                            // The reported position is stored for the scroll listener. The same
                            // targetJson path is then resolved again from wcMeta.correspondData,
                            // and the element at that position is bound into the overlay copy. A
                            // failure goes to DevilExceptionHandler.
                            stickyPosition = position;

                            String targetJson = arrayContent.optString("targetJson");
                            String[] targetJsons = targetJson.split(">");

                            NativeArray data = (NativeArray) MappingSyntaxInterpreter.getJsonFromString(wcMeta.correspondData, targetJsons,0);

                            WildCardConstructor.applyRule(context, stickyViewFinal, (NativeObject) data.get(stickyPosition));
                        } catch (Exception e) {
                            DevilExceptionHandler.handle(e);
                        }
                    }
                });
            }
        } else if (REPEAT_TYPE_TAG.equals(repeatType)) {
            // Tags are placed by absolute margins inside the parent container itself, so no extra
            // container is made and nothing is added at the end. The smallest left and top
            // template margins become the first tag's origin.
            createdContainer = parentContainer;
            int _minLeft = Integer.MAX_VALUE;
            int _minTop = Integer.MAX_VALUE;

            for (int i = 0; layers != null && i < layers.length(); i++) {
                JSONObject target = layers.optJSONObject(i);
                String childName = target.optString("name");
                if (childName.equals(targetNode) ||
                        childName.equals(targetNodeSurfix) ||
                        childName.equals(targetNodePrefix) ||
                        childName.equals(targetNodeSelected)) {
                    FrameLayout.LayoutParams resultLayoutParam = WildCardConstructor.getLayoutParam(context, target);
                    if (_minLeft > resultLayoutParam.leftMargin) {
                        _minLeft = resultLayoutParam.leftMargin;
                    }
                    if (_minTop > resultLayoutParam.topMargin) {
                        _minTop = resultLayoutParam.topMargin;
                    }
                }
            }

            tagOffsetX = _minLeft;
            tagOffsetY = _minTop;
        }

        // newParent stays null for the tag type and for an unmatched repeatType, so nothing is
        // added then.
        if (newParent != null) {
            parentContainer.addView(newParent);
        }
        // The sticky overlay is added last, so it draws over the list or its refresh wrapper.
        if (stickyView != null) parentContainer.addView(stickyView);
    }


    /**
     * Removes every "#" from the value, e.g. "#card" becomes "card". It then asks the shared
     * WildCardConstructor for the block id with that name and returns that block's JSON.
     */
    public static JSONObject getReferenceBlock(String actionRightValue) {
        String templateName = actionRightValue.replace("#", "");
        String referenceBlockId = WildCardConstructor.getInstance().getBlockIdByName(templateName);
        return WildCardConstructor.getInstance().getBlockJson(referenceBlockId);
    }

    /**
     * Returns null for a null or empty name, or when there are no layers. Callers treat a null
     * result as "this template variant is not configured".
     */
    public static JSONObject findChild(JSONArray layers, String targetNode) {
        if (targetNode == null || targetNode.equals("") || layers == null) {
            return null;
        }

        // A name starting with "#" refers to a separate block by name rather than a sibling layer,
        // so layers is not searched at all.
        if (targetNode.startsWith("#")) {
            return getReferenceBlock(targetNode);
        }

        // The first layer whose name matches wins when names are duplicated.
        for (int i = 0; i < layers.length(); i++) {
            if (targetNode.equals(layers.optJSONObject(i).optString("name"))) {
                return layers.optJSONObject(i);
            }
        }
        return null;
    }


    /**
     * The sticky overlay is created only by construct's vertical-list sticky branch and stays null
     * otherwise. Both construct's final addView and the scroll listener check for that.
     */
    WildCardFrameLayout stickyView;
    /**
     * The adapter row position mirrored by the sticky overlay. -1 means none has been reported
     * yet, and the scroll listener hides the overlay in that case.
     */
    int stickyPosition = -1;

    @Override
    public void applyRule(Context context, final WildCardMeta wcMeta, NativeObject targetData) {
        JSONObject replaceJsonLayer = this.replaceJsonLayer;
        JSONObject arrayContent = replaceJsonLayer.optJSONObject("arrayContent");

        // Besides the default, prefix, suffix and selected templates, up to nine numbered
        // templates (4 to 12) exist, each paired with an "If" expression tested by
        // MappingSyntaxInterpreter.ifexpression against one element. Only the pager and recycler
        // branches consult the numbered ones.
        final String targetNode = arrayContent.optString("targetNode");
        final String targetNodeSurfix = arrayContent.optString("targetNodeSurfix");
        final String targetNodeSurfixIf = arrayContent.optString("targetNodeSurfixIf");
        final String targetNodePrefix = arrayContent.optString("targetNodePrefix");
        final String targetNodePrefixIf = arrayContent.optString("targetNodePrefixIf");
        final String targetNodeSelected = arrayContent.optString("targetNodeSelected");
        final String targetNodeSelectedIf = arrayContent.optString("targetNodeSelectedIf");

        final String targetNode4 = arrayContent.optString("targetNode4");
        final String targetNode4If = arrayContent.optString("targetNode4If");
        final String targetNode5 = arrayContent.optString("targetNode5");
        final String targetNode5If = arrayContent.optString("targetNode5If");
        final String targetNode6 = arrayContent.optString("targetNode6");
        final String targetNode6If = arrayContent.optString("targetNode6If");
        final String targetNode7 = arrayContent.optString("targetNode7");
        final String targetNode7If = arrayContent.optString("targetNode7If");
        final String targetNode8 = arrayContent.optString("targetNode8");
        final String targetNode8If = arrayContent.optString("targetNode8If");
        final String targetNode9 = arrayContent.optString("targetNode9");
        final String targetNode9If = arrayContent.optString("targetNode9If");
        final String targetNode10 = arrayContent.optString("targetNode10");
        final String targetNode10If = arrayContent.optString("targetNode10If");
        final String targetNode11 = arrayContent.optString("targetNode11");
        final String targetNode11If = arrayContent.optString("targetNode11If");
        final String targetNode12 = arrayContent.optString("targetNode12");
        final String targetNode12If = arrayContent.optString("targetNode12If");

        String targetJson = arrayContent.optString("targetJson");
        String repeatType = arrayContent.optString("repeatType");
        // margin is in design units here. Each branch that uses it converts it to pixels itself.
        int margin = arrayContent.optInt("margin");


        // targetJson is a ">"-separated path into targetData, e.g. "result>items" becomes
        // ["result", "items"], which getJsonFromString walks from index 0.
        String[] targetJsons = targetJson.split(">");

        NativeArray parsedData = (NativeArray) MappingSyntaxInterpreter.getJsonFromString(targetData, targetJsons,0);

        // A missing array is replaced by an empty one. Every branch then sees length 0, and the
        // linear and tag branches hide all previously built views.
        if (parsedData == null) {
            parsedData = new NativeArray(0);
        }
        final NativeArray data = parsedData;

        // Stamps each element with its index in WC_INDEX on every pass, so pushed and removed
        // elements keep true indexes. The whole pass is skipped when the first element is not a
        // NativeObject; a later element that is not one is passed over.
        for (int i = 0; data != null && i < data.getLength(); i++) {
            Object d = data.get(i);
            if (i == 0) {
                if (!(d instanceof NativeObject)) {
                    break;
                }
            }
            if (d instanceof NativeObject) JevilUtil.put((NativeObject) d, "WC_INDEX", i);
        }

        final JSONArray childNodes = replaceJsonLayer.optJSONArray("layers");

        // Each template is resolved once per update. A null result for an unconfigured name is
        // checked before its expression is ever evaluated.
        final JSONObject defaultNode = findChild(childNodes, targetNode);
        final JSONObject surfixNode = findChild(childNodes, targetNodeSurfix);
        final JSONObject prefixNode = findChild(childNodes, targetNodePrefix);
        final JSONObject selectedNode = findChild(childNodes, targetNodeSelected);

        final JSONObject targetNode4JO = findChild(childNodes, targetNode4);
        final JSONObject targetNode5JO = findChild(childNodes, targetNode5);
        final JSONObject targetNode6JO = findChild(childNodes, targetNode6);
        final JSONObject targetNode7JO = findChild(childNodes, targetNode7);
        final JSONObject targetNode8JO = findChild(childNodes, targetNode8);
        final JSONObject targetNode9JO = findChild(childNodes, targetNode9);
        final JSONObject targetNode10JO = findChild(childNodes, targetNode10);
        final JSONObject targetNode11JO = findChild(childNodes, targetNode11);
        final JSONObject targetNode12JO = findChild(childNodes, targetNode12);

        // Linear types pick the selected template when it exists and its expression holds for an
        // object element; otherwise they use the default.
        if (REPEAT_TYPE_RIGHT.equals(repeatType) || REPEAT_TYPE_BOTTOM.equals(repeatType)) {
            for (int i = 0; data != null && i < data.getLength(); i++) {
                int templateType = 1;
                JSONObject template = defaultNode;
                if (selectedNode != null && data.get(i) instanceof NativeObject && MappingSyntaxInterpreter.ifexpression(targetNodeSelectedIf, (NativeObject) data.get(i))) {
                    template = selectedNode;
                    templateType = 2;
                }

                View tempView;
                // A view built earlier at this index is reused only when it came from the same
                // template type. Otherwise a new view is built and replaces the old one at the
                // same index, in both the container and createdRepeatView.
                if (i < createdRepeatView.size() && createdRepeatView.get(i).type == templateType) {
                    tempView = createdRepeatView.get(i).view;
                } else {
                    tempView = WildCardConstructor.constructLayer(context, null, template, wcMeta, repeatType, wcMeta.wildCardConstructorInstanceCallback);
                    // The template's own offset along the stacking axis is dropped, because the
                    // container padding and the margins set below position the item instead.
                    if(REPEAT_TYPE_RIGHT.equals(repeatType)) {
                        ((FrameLayout.LayoutParams) tempView.getLayoutParams()).leftMargin = 0;
                    }else{
                        ((FrameLayout.LayoutParams) tempView.getLayoutParams()).topMargin = 0;
                    }
                    if (i < createdRepeatView.size()) {
                        createdContainer.removeViewAt(i);
                        createdRepeatView.remove(i);
                    }
                    createdContainer.addView(tempView, i);
                    createdRepeatView.add(i, new CreatedViewType(tempView, templateType));
                }

                // Every item after the first gets the converted margin as spacing along the
                // stacking axis, and the first gets 0. A reused view that moves to index 0
                // therefore loses stale spacing. The casts rely on the LinearLayout having
                // converted the params when the view was added.
                if(i > 0) {
                    int convertMagin = WildCardConstructor.convertSketchToPixel(context, margin);
                    if (REPEAT_TYPE_RIGHT.equals(repeatType)) {
                        ((LinearLayout.LayoutParams) tempView.getLayoutParams()).leftMargin = convertMagin;
                    } else {
                        ((LinearLayout.LayoutParams) tempView.getLayoutParams()).topMargin = convertMagin;
                    }
                }else{
                    if(REPEAT_TYPE_RIGHT.equals(repeatType)) {
                        ((LinearLayout.LayoutParams) tempView.getLayoutParams()).leftMargin = 0;
                    }else{
                        ((LinearLayout.LayoutParams) tempView.getLayoutParams()).topMargin = 0;
                    }
                }
                tempView.setVisibility(View.VISIBLE);
                // Only object elements are bound. A view for a non-object element stays visible
                // with whatever it showed before.
                if (data.get(i) instanceof NativeObject) WildCardConstructor.applyRule(context, tempView, (NativeObject) data.get(i));
            }

            // Views beyond the current data length are hidden, not removed, so a later, longer
            // array can reuse them. Example: 5 built views with 3 elements hide indexes 3 and 4.
            for (int i = (int) data.getLength(); i < createdRepeatView.size(); i++) {
                createdRepeatView.get(i).view.setVisibility(View.GONE);
            }
        } else if (REPEAT_TYPE_GRID.equals(repeatType)) {
            // The grid adapter receives the array itself, so the template getter below indexes the
            // same elements.
            WildCardGridView gridView = (WildCardGridView) createdContainer;
            ((RepeatRuleGridViewAdapter) gridView.getAdapter()).setTargetDataJson(data);

            // The column count is the grid's design width divided by the default template's,
            // truncated unless the fraction exceeds 0.7. The row count is the ceiling of length
            // over columns. Example: 360 / 125 = 2.88 gives 3 columns, and 10 elements then give 3
            // + 1 = 4 rows.
            double originalItemWidth = defaultNode.optJSONObject("frame").optDouble("w");
            double gvWidth = replaceJsonLayer.optJSONObject("frame").optDouble("w");
            double columnCount = gvWidth / originalItemWidth;
            int columnCountInt = (int) columnCount;
            double k = columnCount - columnCountInt;
            if (k > 0.7f) {
                columnCountInt++;
            }

            gridView.setColAndRow(columnCountInt, (int)data.getLength()/columnCountInt+((int)data.getLength()%columnCountInt>0 ? 1:0));
            ((RepeatRuleGridViewAdapter) gridView.getAdapter()).setCloudJsonGetter(new RepeatRuleGridViewAdapter.CloudJsonGetter() {
                @Override
                public JSONObject getCloudJson(int position) {
                    if (!(data.get(position) instanceof NativeObject)) return defaultNode;
                    NativeObject dataItem = (NativeObject) data.get(position);
                    if (selectedNode != null && MappingSyntaxInterpreter.ifexpression(targetNodeSelectedIf, dataItem)) {
                        return selectedNode;
                    }
                    if (prefixNode != null && MappingSyntaxInterpreter.ifexpression(targetNodePrefixIf, dataItem)) {
                        return prefixNode;
                    }
                    if (surfixNode != null && MappingSyntaxInterpreter.ifexpression(targetNodeSurfixIf, dataItem)) {
                        return surfixNode;
                    }
                    return defaultNode;
                }

                @Override
                public int getCloudJsonType(int position) {
                    // These type codes follow the same precedence: 2 for selected, 0 for prefix, 1
                    // for suffix and 3 for default or non-object. They let the adapter tell views
                    // of different templates apart.
                    if (!(data.get(position) instanceof NativeObject)) return 3;
                    NativeObject dataItem = (NativeObject) data.get(position);
                    if (selectedNode != null && MappingSyntaxInterpreter.ifexpression(targetNodeSelectedIf, dataItem)) {
                        return 2;
                    }
                    if (prefixNode != null && MappingSyntaxInterpreter.ifexpression(targetNodePrefixIf, dataItem)) {
                        return 0;
                    }
                    if (surfixNode != null && MappingSyntaxInterpreter.ifexpression(targetNodeSurfixIf, dataItem)) {
                        return 1;
                    }
                    return 3;
                }
            });
            // The array is also stored under the shared corresponding-data tag, then the grid
            // redraws.
            gridView.setTag(StaticConfig.RidwcCorrespondingData, data);
            ((WildCardGridView) createdContainer).notifyDataSetChanged();
        } else if (REPEAT_TYPE_VIEWPAGER.equals(repeatType)) {
            WildCardViewPager viewPager = (WildCardViewPager) createdContainer;
            // Auto-swipe is re-read from arrayContent on every update rather than fixed at
            // construction.
            viewPager.setAutoSwipe("Y".equals(arrayContent.optString("autoSwipe")));
            ((RepeatRuleViewPagerAdapter) viewPager.getAdapter()).setTargetDataJson(data);
            ((RepeatRuleViewPagerAdapter) viewPager.getAdapter()).setCloudJsonGetter(new RepeatRuleViewPagerAdapter.CloudJsonGetter() {
                @Override
                public JSONObject getCloudJson(int position) {
                    if (!(data.get(position) instanceof NativeObject)) return defaultNode;
                    NativeObject dataItem = (NativeObject) data.get(position);
                    if (selectedNode != null && MappingSyntaxInterpreter.ifexpression(targetNodeSelectedIf, dataItem)) {
                        return selectedNode;
                    }
                    if (prefixNode != null && MappingSyntaxInterpreter.ifexpression(targetNodePrefixIf, dataItem)) {
                        return prefixNode;
                    }
                    if (surfixNode != null && MappingSyntaxInterpreter.ifexpression(targetNodeSurfixIf, dataItem)) {
                        return surfixNode;
                    }
                    if (targetNode4JO != null && MappingSyntaxInterpreter.ifexpression(targetNode4If, dataItem)) {
                        return targetNode4JO;
                    }
                    if (targetNode5JO != null && MappingSyntaxInterpreter.ifexpression(targetNode5If, dataItem)) {
                        return targetNode5JO;
                    }
                    if (targetNode6JO != null && MappingSyntaxInterpreter.ifexpression(targetNode6If, dataItem)) {
                        return targetNode6JO;
                    }
                    if (targetNode7JO != null && MappingSyntaxInterpreter.ifexpression(targetNode7If, dataItem)) {
                        return targetNode7JO;
                    }
                    if (targetNode8JO != null && MappingSyntaxInterpreter.ifexpression(targetNode8If, dataItem)) {
                        return targetNode8JO;
                    }
                    if (targetNode9JO != null && MappingSyntaxInterpreter.ifexpression(targetNode9If, dataItem)) {
                        return targetNode9JO;
                    }
                    if (targetNode10JO != null && MappingSyntaxInterpreter.ifexpression(targetNode10If, dataItem)) {
                        return targetNode10JO;
                    }
                    if (targetNode11JO != null && MappingSyntaxInterpreter.ifexpression(targetNode11If, dataItem)) {
                        return targetNode11JO;
                    }
                    if (targetNode12JO != null && MappingSyntaxInterpreter.ifexpression(targetNode12If, dataItem)) {
                        return targetNode12JO;
                    }
                    return defaultNode;
                }
            });
            // If no object element is marked WC_SELECTED "Y", the first element is marked. The
            // page listener and templates then start with a selection even before any page change.
            boolean hasSelected = false;
            for (int i = 0; i < data.getLength(); i++) {
                if (!(data.get(i) instanceof NativeObject)) {
                    continue;
                }
                if ("Y".equals(JevilUtil.getString((NativeObject) data.get(i), "WC_SELECTED"))) {
                    hasSelected = true;
                    break;
                }
            }
            if (!hasSelected && data != null && data.getLength() > 0) {
                try {
                    // This cast throws when the first element is not an object; the exception is
                    // only traced and the update continues.
                    JevilUtil.put((NativeObject) data.get(0), "WC_SELECTED", "Y");
                } catch (Exception e) {
                    WildCardTrace.e(e);
                }
            }
            // A selection callback reserved on the current JevilInstance under this layer's name
            // is attached whenever one exists.
            WildCardViewPager.ViewPagerSelectedCallback viewPagerSelectedCallback = JevilInstance.getCurrentInstance().getReserveViewPagerSelectedCallback(replaceJsonLayer.optString("name"));
            String viewPagerName = replaceJsonLayer.optString("name");
            if (viewPagerSelectedCallback != null) {
                viewPager.setOnViewPagerCallback(viewPagerName, viewPagerSelectedCallback);
            }

            // The page listener set in construct reads this tag to flag WC_SELECTED. The adapter
            // is not refreshed while the pager is being scrolled.
            viewPager.setTag(StaticConfig.RidwcCorrespondingData, data);
            if (!viewPager.isScrolling()) {
                ((RepeatRuleViewPagerAdapter) viewPager.getAdapter()).notifyDataSetChanged();
            }

            // A selected index reserved under the layer's name is applied once and then removed,
            // so later updates do not jump back to it.
            if (JevilInstance.getCurrentInstance().viewPagerReserveSelectedIndex.get(viewPagerName) != null) {
                viewPager.setCurrentItem(JevilInstance.getCurrentInstance().viewPagerReserveSelectedIndex.get(viewPagerName), false, false);
                JevilInstance.getCurrentInstance().viewPagerReserveSelectedIndex.remove(viewPagerName);
            }
        } else if (REPEAT_TYPE_HLIST.equals(repeatType) || REPEAT_TYPE_VLIST.equals(repeatType)) {
            // The recycler adapter receives the array plus a getter whose two methods work as a
            // pair.
            RecyclerView recyclerView = (RecyclerView) createdContainer;
            ((RepeatRuleRecyclerViewAdapter) recyclerView.getAdapter()).setTargetDataJson(data);
            ((RepeatRuleRecyclerViewAdapter) recyclerView.getAdapter()).setCloudJsonGetter(new RepeatRuleRecyclerViewAdapter.CloudJsonGetter() {
                // The argument is treated as a type code from getCloudJsonType below rather than a
                // data position. Each code maps back to its template, and code 3 or any unlisted
                // code gives the default.
                @Override
                public JSONObject getCloudJson(int position) {
                    if (position == 2) {
                        return selectedNode;
                    } else if (position == 0) {
                        return prefixNode;
                    } else if (position == 1) {
                        return surfixNode;
                    } else if (position == 4) {
                        return targetNode4JO;
                    } else if (position == 5) {
                        return targetNode5JO;
                    } else if (position == 6) {
                        return targetNode6JO;
                    } else if (position == 7) {
                        return targetNode7JO;
                    } else if (position == 8) {
                        return targetNode8JO;
                    } else if (position == 9) {
                        return targetNode9JO;
                    } else if (position == 10) {
                        return targetNode10JO;
                    } else if (position == 11) {
                        return targetNode11JO;
                    } else if (position == 12) {
                        return targetNode12JO;
                    }
                    return defaultNode;
                }

                @Override
                public int getCloudJsonType(int position) {
                    if (!(data.get(position) instanceof NativeObject)) return 3;
                    NativeObject dataItem = (NativeObject) data.get(position);
                    if (selectedNode != null && MappingSyntaxInterpreter.ifexpression(targetNodeSelectedIf, dataItem)) {
                        return 2;
                    }
                    if (prefixNode != null && MappingSyntaxInterpreter.ifexpression(targetNodePrefixIf, dataItem)) {
                        return 0;
                    }
                    if (surfixNode != null && MappingSyntaxInterpreter.ifexpression(targetNodeSurfixIf, dataItem)) {
                        return 1;
                    }
                    if (targetNode4JO != null && MappingSyntaxInterpreter.ifexpression(targetNode4If, dataItem)) {
                        return 4;
                    }
                    if (targetNode5JO != null && MappingSyntaxInterpreter.ifexpression(targetNode5If, dataItem)) {
                        return 5;
                    }
                    if (targetNode6JO != null && MappingSyntaxInterpreter.ifexpression(targetNode6If, dataItem)) {
                        return 6;
                    }
                    if (targetNode7JO != null && MappingSyntaxInterpreter.ifexpression(targetNode7If, dataItem)) {
                        return 7;
                    }
                    if (targetNode8JO != null && MappingSyntaxInterpreter.ifexpression(targetNode8If, dataItem)) {
                        return 8;
                    }
                    if (targetNode9JO != null && MappingSyntaxInterpreter.ifexpression(targetNode9If, dataItem)) {
                        return 9;
                    }
                    if (targetNode10JO != null && MappingSyntaxInterpreter.ifexpression(targetNode10If, dataItem)) {
                        return 10;
                    }
                    if (targetNode11JO != null && MappingSyntaxInterpreter.ifexpression(targetNode11If, dataItem)) {
                        return 11;
                    }
                    if (targetNode12JO != null && MappingSyntaxInterpreter.ifexpression(targetNode12If, dataItem)) {
                        return 12;
                    }
                    return 3;
                }
            });
            // The array is stored under the shared corresponding-data tag, as in the grid and
            // pager branches.
            recyclerView.setTag(StaticConfig.RidwcCorrespondingData, data);

            RepeatRuleRecyclerViewAdapter _recyclerAdapter = (RepeatRuleRecyclerViewAdapter)recyclerView.getAdapter();

            // refresh everything unless the adapter consumes this update itself
            recyclerView.setItemAnimator(null);
            if (!_recyclerAdapter.consumeNextUpdate()) {
                _recyclerAdapter.notifyDataSetChanged();
            }
        } else if (REPEAT_TYPE_TAG.equals(repeatType)) {
            // Local copies of the origin advance as tags are placed. The fields keep the origin so
            // each wrapped line restarts at the original left edge.
            float tagOffsetX = this.tagOffsetX;
            float tagOffsetY = this.tagOffsetY;
            float parentContainerWidth = getLayerWidth(context, replaceJsonLayer);
            float parentContainerHeight = getLayerHeight(context, replaceJsonLayer);

            // The optional tagPadding is converted to pixels, and 4 px are always added. That
            // total is applied on each side of the measured width.
            int tagPadding = 0;
            if (arrayContent.has("tagPadding")) {
                int diffPadding = arrayContent.optInt("tagPadding");
                tagPadding = WildCardConstructor.convertSketchToPixel(context, diffPadding);
            }
            tagPadding = tagPadding + 4;
            int tagMarginSize = WildCardConstructor.convertSketchToPixel(context, margin);

            int i = 0;
            // i is declared outside the loop so the hiding loop below starts at the first index
            // that was not placed, including a tag whose placement was abandoned.
            for (i = 0; data != null && i < data.getLength(); i++) {
                int templateType = 1;
                JSONObject template = defaultNode;
                // As in the linear branch, the selected template replaces the default only for
                // object elements whose selected expression holds.
                if (selectedNode != null && data.get(i) instanceof NativeObject && MappingSyntaxInterpreter.ifexpression(targetNodeSelectedIf, (NativeObject) data.get(i))) {
                    template = selectedNode;
                    templateType = 2;
                }

                View tempView;
                // Views are reused by index and template type, as in the linear branch. A new view
                // has its left margin zeroed before it is inserted at index i.
                if (i < createdRepeatView.size() && createdRepeatView.get(i).type == templateType) {
                    tempView = createdRepeatView.get(i).view;
                } else {
                    tempView = WildCardConstructor.constructLayer(context, null, template, wcMeta, repeatType, wcMeta.wildCardConstructorInstanceCallback);
                    ((FrameLayout.LayoutParams) tempView.getLayoutParams()).leftMargin = 0;
                    if (i < createdRepeatView.size()) {
                        createdContainer.removeViewAt(i);
                        createdRepeatView.remove(i);
                    }
                    createdContainer.addView(tempView, i);
                    createdRepeatView.add(i, new CreatedViewType(tempView, templateType));
                }
                ((FrameLayout.LayoutParams) tempView.getLayoutParams()).leftMargin = (int) tagOffsetX;
                ((FrameLayout.LayoutParams) tempView.getLayoutParams()).topMargin = (int) tagOffsetY;

                // Each placed tag is made visible again, since an earlier update may have hidden
                // it.
                tempView.setVisibility(View.VISIBLE);

                // Binding happens before measuring, so the width below reflects the element's
                // current text.
                if (data.get(i) instanceof NativeObject) WildCardConstructor.applyRule(context, tempView, (NativeObject) data.get(i));

                // The tag width is its widest text plus the padding on both sides. Example: text
                // 60 px with the default 4 px padding gives 68 px, which fitTagWidth then applies
                // to the whole tag tree.
                float tagWidth = measureTagWidth(context, tempView);
                tagWidth = tagWidth + tagPadding;
                tagWidth = tagWidth + tagPadding;

                fitTagWidth(context, tempView, (int) tagWidth);

                // The line height used for wrapping comes from the template's design height, not
                // from the measured view.
                float templateHeight = getLayerHeight(context, template);
                // X advances by margin plus tag width. Example: origin 16, margin 8 and width 68
                // move X to 92, then 168, then 244. The tag that passes a 200 px container width
                // is moved to the next line at X 16, leaving X at 92.
                tagOffsetX = tagOffsetX + tagMarginSize;
                tagOffsetX = tagOffsetX + tagWidth;
                if (tagOffsetX < parentContainerWidth) {
                } else {
                    // wrap to the next line if there is room, otherwise stop placing tags
                    if (tagOffsetY + templateHeight + tagMarginSize < parentContainerHeight) {
                        tagOffsetY = tagOffsetY + templateHeight;
                        tagOffsetY = tagOffsetY + tagMarginSize;
                        tagOffsetX = this.tagOffsetX;
                        ((FrameLayout.LayoutParams) tempView.getLayoutParams()).leftMargin = (int) tagOffsetX;
                        ((FrameLayout.LayoutParams) tempView.getLayoutParams()).topMargin = (int) tagOffsetY;
                        tagOffsetX = tagOffsetX + tagWidth;
                        tagOffsetX = tagOffsetX + tagMarginSize;
                    } else {
                        // When no line is left, the loop stops with i at this tag. The hiding loop
                        // below then hides it along with every later view.
                        break;
                    }
                }
                // A layout is requested after the margins and widths changed, so the new position
                // and size are applied.
                createdRepeatView.get(i).view.requestLayout();
            }

            // Every view from the first unplaced index onward is hidden but kept for reuse on the
            // next update.
            for (int j = i; j < createdRepeatView.size(); j++) {
                createdRepeatView.get(j).view.setVisibility(View.GONE);
                createdRepeatView.get(j).view.requestLayout();
            }
        }
    }


    /**
     * The origin of the first tag, set by construct from the smallest template margins. applyRule
     * reads it and never changes it.
     */
    float tagOffsetX = 0;
    float tagOffsetY = 0;

    /**
     * The layer's frame width from its "frame" object, converted to pixels.
     */
    public static float getLayerWidth(Context context, JSONObject layerObject) {
        return WildCardConstructor.convertSketchToPixel(context, (float) layerObject.optJSONObject("frame").optDouble("w"));
    }

    /**
     * The layer's frame height from its "frame" object, converted to pixels.
     */
    public static float getLayerHeight(Context context, JSONObject layerObject) {
        return WildCardConstructor.convertSketchToPixel(context, (float) layerObject.optJSONObject("frame").optDouble("h"));
    }


    /**
     * Returns the widest text width found anywhere in the view tree, not a sum. Example: children
     * with texts 40 and 55 px wide give 55. A view that is neither a TextView nor a ViewGroup
     * contributes 0.
     */
    public static float measureTagWidth(Context context, View view) {
        float newLeft = 0;

        if (view instanceof TextView) {
            TextView tv = ((TextView) view);

            int tempTextWidth = 0;
            // From API 29 the width is the text's glyph bounds for the view's typeface and size,
            // without the TextView's padding.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Paint paint = new Paint();
                paint.setTypeface(tv.getTypeface());
                paint.setTextSize(tv.getTextSize());
                Rect boundsRect = new Rect();
                paint.getTextBounds(tv.getText(), 0, tv.getText().length(), boundsRect);
                tempTextWidth = boundsRect.width();
            } else {
                // Measure spec 0 is UNSPECIFIED, so the TextView reports its natural width, which
                // here includes its own padding.
                tv.measure(0, 0);
                tempTextWidth = tv.getMeasuredWidth();
            }

            newLeft = tempTextWidth;
        }

        // Children are searched recursively, and the largest width among them replaces the view's
        // own only when larger.
        if (view instanceof ViewGroup) {
            ViewGroup _viewG = (ViewGroup) view;
            for (int k = 0; k < _viewG.getChildCount(); k++) {
                float tempLeft = measureTagWidth(context, _viewG.getChildAt(k));
                if (tempLeft > newLeft) {
                    newLeft = tempLeft;
                }
            }
        }

        return newLeft;
    }

    /**
     * Sets the same width on the view and on every descendant, recursively. The new sizes apply at
     * the next layout, which the tag branch requests for each placed tag.
     */
    public static void fitTagWidth(Context context, View view, int newWidth) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.width = newWidth;
        if (view instanceof ViewGroup) {
            ViewGroup _viewG = (ViewGroup) view;
            for (int k = 0; k < _viewG.getChildCount(); k++) {
                fitTagWidth(context, _viewG.getChildAt(k),newWidth);
            }
        }
    }

}
