/*
 * Holds shared state for the script bridge in three lazily created singletons: global, screen and
 * current. The current instance carries the activity, meta, data, callback data and JevilCtx that
 * JevilCtx.code sets before each script. objects is a plain key-value store that the section
 * markers reserve for the global and screen instances. View lookup resolves a native ID against
 * the current DevilActivity's metas, then the current meta and its parent, then the footer. It
 * also keeps a stack of open block dialogs, marker fields and view-pager selection callbacks keyed
 * by native ID.
 */
package kr.co.ralnodor.devil.core.javascript;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.WildCardFrameLayout;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.camera.DevilQrCameraActivity;
import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.devil.core.view.DevilBlockDialog;
import kr.co.ralnodor.devil.market.MarketComponent;
import kr.co.ralnodor.devil.market.MarketInstance;
import kr.co.ralnodor.devil.view.WildCardViewPager;

import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;

public class JevilInstance {


    //// GLOBAL & SCREEN & CURRENT ////

    private static JevilInstance globalInstance = null;
    private static JevilInstance screenInstance = null;
    private static JevilInstance currentInstance = null;

    /**
     * Each accessor creates its instance on first use. Nothing here resets them, so their state
     * persists across screens.
     */
    public static JevilInstance getGlobalInstance() {
        if (globalInstance == null)
            globalInstance = new JevilInstance();
        return globalInstance;
    }

    public static JevilInstance getScreenInstance() {
        if (screenInstance == null)
            screenInstance = new JevilInstance();
        return screenInstance;
    }

    public static JevilInstance getCurrentInstance() {
        if (currentInstance == null)
            currentInstance = new JevilInstance();
        return currentInstance;
    }

    //// GLOBAL & SCREEN & CURRENT ////


    /// CURRENT ONLY ////

    Activity activity;
    WildCardMeta meta;
    NativeObject data;
    JSONObject callbackData;
    JevilCtx jevilCtx;
    String callbackfunction;


    public Activity getActivity() {
        // While a QR camera activity instance exists, its getDevilParent() result is returned in
        // place of the stored activity.
        if (DevilQrCameraActivity.instance != null)
            return DevilQrCameraActivity.instance.getDevilParent();
        return activity;
    }

    public WildCardMeta getMeta() {
        return meta;
    }

    public NativeObject getData() {
        return data;
    }

    public JevilCtx getJevilCtx() {
        return jevilCtx;
    }

    public JSONObject getCallbackData() {
        return callbackData;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setMeta(WildCardMeta meta) {
        this.meta = meta;
    }

    public void setData(NativeObject data) {
        this.data = data;
    }

    public void setCallbackData(JSONObject callbackData) {
        this.callbackData = callbackData;
    }

    public void setJevilCtx(JevilCtx jevilCtx) {
        this.jevilCtx = jevilCtx;
    }

    public void setCallbackfunction(String callbackfunction) {
        this.callbackfunction = callbackfunction;
    }

    public String getCallbackfunction() {
        return callbackfunction;
    }

    /// CURRENT ONLY ////
    ///  GLOBAL & SCREEN ONLY ////

    Map<String, Object> objects = new HashMap<>();

    public Object getObject(String key) {
        return objects.get(key);
    }

    public void putObject(String key, Object value) {
        objects.put(key, value);
    }

    /// GLOBAL & SCREEN ONLY ////
    /// ALL ////

    public WildCardFrameLayout findView(String nativeID) {
        // Never returns null: findViewWithMata throws when the ID is not found.
        MetaAndView frame = findViewWithMata(nativeID);
        return frame.view;
    }

    public MarketComponent findViewMarketComponent(String nativeID) {
        // Both lookups go through the current instance rather than this one, and the market
        // component is looked up under the meta tagged on the activity's mainWc.
        DevilActivity devilActivity = (DevilActivity) JevilInstance.getCurrentInstance().getActivity();
        WildCardFrameLayout view = JevilInstance.getCurrentInstance().findView(nativeID);
        return MarketInstance.getInstance().findMarketComponent((WildCardMeta) devilActivity.mainWc.getTag(R.id.wcMeta), view);
    }


    /**
     * Search order: each meta in getThisMetas in the map's key order, then the current meta, then
     * its parentMeta (only one level), then the footer's meta. The first non-null view wins, and
     * the meta it came from is returned with it. The activity is cast to DevilActivity, so any
     * other activity fails with ClassCastException.
     */
    public MetaAndView findViewWithMata(String nativeID) {
        WildCardFrameLayout frame = null;
        DevilActivity devilActivity = (DevilActivity) JevilInstance.getCurrentInstance().getActivity();
        WildCardMeta viewAtMeta = null;
        for (WildCardMeta meta : devilActivity.getThisMetas().keySet()) {
            frame = (WildCardFrameLayout) meta.getView(nativeID);
            if (frame != null) {
                viewAtMeta = meta;
                break;
            }
        }
        if (frame == null && JevilInstance.getCurrentInstance().getMeta() != null) {
            frame = (WildCardFrameLayout) JevilInstance.getCurrentInstance().getMeta().getView(nativeID);
            viewAtMeta = JevilInstance.getCurrentInstance().getMeta();

            if (frame == null && JevilInstance.getCurrentInstance().getMeta().parentMeta != null) {
                frame = (WildCardFrameLayout) JevilInstance.getCurrentInstance().getMeta().parentMeta.getView(nativeID);
                viewAtMeta = JevilInstance.getCurrentInstance().getMeta().parentMeta;
            }

        }
        if (frame == null) {
            if (devilActivity.getDevilFooter() != null) {
                frame = (WildCardFrameLayout) devilActivity.getDevilFooter().getMeta().getView(nativeID);
                viewAtMeta = devilActivity.getDevilFooter().getMeta();
            }
        }

        // An ID missing from every source is reported with the ID in the message.
        if (frame == null)
            throw new RuntimeException(String.format("(findView)'%s' not found", nativeID));

        MetaAndView retView = new JevilInstance.MetaAndView();
        retView.view = frame;
        retView.meta = viewAtMeta;
        return retView;
    }


    /**
     * Non-static inner class, so each instance is bound to the JevilInstance that created it.
     */
    public class MetaAndView {
        public WildCardFrameLayout view;
        public WildCardMeta meta;
    }


    /// ALL ////
    /// AD HOC //////

    DevilBlockDialog dialog;
    /**
     * dialog points at the top open dialog, the last of dialogList, or is null when none is open.
     * dialogList is ordered oldest to newest.
     */
    List<DevilBlockDialog> dialogList = new ArrayList<>();

    /**
     * Pushes the dialog and makes it the top; adding the same dialog twice leaves two entries.
     */
    public void addDialog(DevilBlockDialog dialog) {
        this.dialog = dialog;
        dialogList.add(dialog);
    }

    /**
     * Removes only the first entry that matches by reference, then recomputes the top from what
     * remains. Removing a lower dialog leaves the top unchanged, and an unknown dialog changes
     * nothing.
     */
    public void removeDialog(DevilBlockDialog dialog) {
        for (int n = 0; n < dialogList.size(); n++) {
            if (dialog == dialogList.get(n)) {
                dialogList.remove(n);
                break;
            }
        }
        this.dialog = dialogList.isEmpty() ? null : dialogList.get(dialogList.size() - 1);
    }

    public void updateDialogs() {
        for (DevilBlockDialog dialog : dialogList)
            dialog.update();
    }

    /**
     * Acts only on the newest dialog and does nothing when none are open. null dismisses without a
     * callback, while true or false dismisses with that result. The list itself is not changed
     * here; entries leave it only through removeDialog.
     */
    public void closeTopDialog(Boolean isSuccess) {
        if (dialogList.size() > 0) {
            if (isSuccess == null) {
                dialogList.get(dialogList.size() - 1).dismiss();
            } else {
                dialogList.get(dialogList.size() - 1).dismissWithCallback(isSuccess);
            }
        }
    }


    Activity markActivity = null;


    public void setMarkActivity(Activity markActivity) {
        this.markActivity = markActivity;
    }

    public Activity getMarkActivity() {
        return markActivity;
    }


    boolean markFinish;

    public void setMarkFinish(boolean isFinish) {
        this.markFinish = isFinish;
    }

    public boolean isMarkFinish() {
        return markFinish;
    }

    /// AD HOC //////


    Map<String, WildCardViewPager.ViewPagerSelectedCallback> viewPagerSelectedCallbackMap = new HashMap<>();

    /**
     * A later reservation for the same ID replaces the earlier callback.
     */
    public void reserveViewPagerSelected(String nativeID, WildCardViewPager.ViewPagerSelectedCallback caller) {
        viewPagerSelectedCallbackMap.put(nativeID, caller);
    }

    /**
     * Returns null when nothing was reserved for the ID.
     */
    public WildCardViewPager.ViewPagerSelectedCallback getReserveViewPagerSelectedCallback(String nativeID) {
        return viewPagerSelectedCallbackMap.get(nativeID);
    }

    public Map<String, Integer> viewPagerReserveSelectedIndex = new HashMap<>();

}
