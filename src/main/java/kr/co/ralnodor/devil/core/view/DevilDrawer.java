/*
 * Keeps a per-activity registry of slide-in drawer menus built from named blocks. menuReady builds
 * a drawer once per block name, tags it with that name, attaches it to the window's root
 * FrameLayout and binds the current script data. Later calls only rebind. menuOpen and menuClose
 * find the drawer by tag and remember which block is open per activity. update rebinds every
 * drawer of an activity, and destroy drops its entries. menuReady must come before menuOpen for
 * the same name, because the tag lookup in menuOpen returns null otherwise.
 */
package kr.co.ralnodor.devil.core.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.WildCardFrameLayout;
import kr.co.ralnodor.devil.WildCardUtil;
import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;
import kr.co.ralnodor.devil.extra.FlexScreen;

import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;

public class DevilDrawer {
    static DevilDrawer instance;
    /**
     * Name of the open drawer's block per activity, with no entry when none is open.
     */
    Map<DevilActivity, String> openedBlock = new HashMap<>();
    /**
     * Every drawer built for an activity, kept so update can rebind them all.
     */
    Map<Activity, List<LeftMenuView>> menuInstance = new HashMap<>();
    public DevilDrawer(){

    }

    public static DevilDrawer getInstance() {
        if (instance == null) {
            instance = new DevilDrawer();
        }
        return instance;
    }

    /**
     * Checks the activity of the current script instance, not any particular one.
     */
    public boolean isOpen() {
        return openedBlock.get(JevilInstance.getCurrentInstance().getActivity()) != null;
    }
    
    public static void menuReady(String blockName, JSONObject obj) throws Exception {
        DevilActivity devilActivity = (DevilActivity) JevilInstance.getCurrentInstance().getActivity();
        View contentView = devilActivity.findViewById(android.R.id.content);
        FrameLayout frameLayout = (FrameLayout) contentView.getRootView();


        // A drawer already tagged with this block name is reused, so only the data binding at the
        // end runs on repeated calls.
        LeftMenuView leftMenuView = frameLayout.findViewWithTag(blockName);
        if (leftMenuView == null) {
            String show = obj.optString("show");
            // The offset from the options is in sketch units and is converted to pixels. It is the
            // part of a top or bottom drawer left visible when closed.
            int offset = WildCardUtil.convertSketchToPixel(devilActivity, obj.optInt("offset", 0));
            leftMenuView = new LeftMenuView(devilActivity);
            leftMenuView.setTag(blockName);

            if (getInstance().menuInstance.get(devilActivity) == null) {
                getInstance().menuInstance.put(devilActivity, new ArrayList<>());
            }
            getInstance().menuInstance.get(devilActivity).add(leftMenuView);

            String blockId = WildCardConstructor.getInstance().getBlockIdByName(blockName);
            JSONObject jsonObject = WildCardConstructor.getInstance().getBlockJson(blockId);
            // The block's declared layout width and height become the drawer's panel size.
            final WildCardFrameLayout wildCardFrameLayout = (WildCardFrameLayout) WildCardConstructor.constructLayer(devilActivity, null, jsonObject, devilActivity);

            leftMenuView.setContentView(devilActivity, wildCardFrameLayout, wildCardFrameLayout.getLayoutParams().width, wildCardFrameLayout.getLayoutParams().height, show, offset);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            // The drawer container fills the window except the status bar and bottom bar areas.
            layoutParams.topMargin = FlexScreen.getInstance().getStatusBarHeight();
            layoutParams.bottomMargin = FlexScreen.getInstance().getBottomBarHeight();
            frameLayout.addView(leftMenuView, layoutParams);
            wildCardFrameLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    wildCardFrameLayout.getHeight();

                }});

            if (jsonObject.has("shadow")) {
                JSONObject shadowJO = jsonObject.optJSONObject("shadow");
                Context context = devilActivity.getApplicationContext();
                // Shadow offsets, blur and corner radius are converted from sketch units, and a
                // missing color falls back to a fully transparent one.
                float dx = WildCardConstructor.convertSketchToPixel(context, shadowJO.optInt("offsetX"));
                float dy = WildCardConstructor.convertSketchToPixel(context, shadowJO.optInt("offsetY"));
                float radius = WildCardConstructor.convertSketchToPixel(context, shadowJO.optInt("blurRadius"));
                int color = Color.parseColor(shadowJO.optString("color", "#00000000"));
                int cr = WildCardUtil.convertSketchToPixel(context, jsonObject.optInt("borderRoundCorner"));
                leftMenuView.addShadow(leftMenuView.getMovingView(), radius, dx, dy, color, cr);
            }
        }

        NativeObject nativeObject = JevilInstance.getCurrentInstance().getData();
        // Binds the current script data on every call, whether or not the drawer was just built.
        WildCardConstructor.applyRule(devilActivity, leftMenuView.getContentView(), nativeObject);
    }

    public static void menuOpen(String blockName) throws Exception {
        DevilActivity devilActivity = (DevilActivity) JevilInstance.getCurrentInstance().getActivity();
        View contentView = devilActivity.findViewById(android.R.id.content);
        FrameLayout frameLayout = (FrameLayout) contentView.getRootView();

        LeftMenuView leftMenuView = frameLayout.findViewWithTag(blockName);
        NativeObject nativeObject = JevilInstance.getCurrentInstance().getData();
        WildCardConstructor.applyRule(devilActivity, leftMenuView.getContentView(), nativeObject);

        // Raises the drawer above the content and any other drawers before it animates open.
        leftMenuView.bringToFront();
        leftMenuView.uiUp();
        getInstance().openedBlock.put((DevilActivity) JevilInstance.getCurrentInstance().getActivity(), blockName);
    }
    public static void menuClose() {
        DevilActivity devilActivity = (DevilActivity) JevilInstance.getCurrentInstance().getActivity();
        View contentView = devilActivity.findViewById(android.R.id.content);
        FrameLayout frameLayout = (FrameLayout) contentView.getRootView();

        // Only the drawer recorded as open for this activity is closed. With none recorded, the
        // call does nothing.
        String blockName = getInstance().openedBlock.get(JevilInstance.getCurrentInstance().getActivity());
        if (blockName != null) {
            LeftMenuView leftMenuView = frameLayout.findViewWithTag(blockName);
            if (leftMenuView != null) {
                leftMenuView.uiDown();
            }
            getInstance().openedBlock.remove(JevilInstance.getCurrentInstance().getActivity());
        }
    }

    /**
     * Forgets the drawers and the open block of a destroyed activity.
     */
    public static void destroy(Activity activity) {
        getInstance().menuInstance.remove(activity);
        getInstance().openedBlock.remove(activity);
    }

    public static void update(DevilActivity activity) {
        NativeObject nativeObject = JevilInstance.getCurrentInstance().getData();
        // The map lookup is repeated for each check. An activity with no drawers skips the loop.
        for (int i = 0; getInstance().menuInstance.get(activity) != null && i < getInstance().menuInstance.get(activity).size(); i++) {
            LeftMenuView leftMenuView = getInstance().menuInstance.get(activity).get(i);
            WildCardConstructor.applyRule(activity, leftMenuView.getContentView(), nativeObject);
        }
    }
}
