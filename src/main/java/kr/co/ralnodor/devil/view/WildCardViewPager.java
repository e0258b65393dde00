/*
 * A ViewPager that reports page selections to one named callback, can suppress that report for a
 * single programmatic move, and can advance itself on a repeating timer. getCurrentItem folds the
 * raw position into the adapter's real count for adapters that repeat items, while
 * getRawCurrentItem returns the underlying position that swipeChain and triggerImpression use. The
 * scrolling flag follows the pager's scroll state.
 */
package kr.co.ralnodor.devil.view;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import kr.co.ralnodor.devil.RepeatRuleViewPagerAdapter;
import kr.co.ralnodor.devil.ReplaceRule;
import kr.co.ralnodor.devil.ReplaceRuleImpression;
import kr.co.ralnodor.devil.StaticConfig;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.trigger.Trigger;

public class WildCardViewPager extends ViewPager {
    static final String TAG = "DEVIL_VIEW_PAGER";
    /**
     * One-shot suppression: setCurrentItem with fire false clears it, and onPageSelected sets it
     * back to true after each selection, so at most the next report is skipped.
     */
    boolean shouldViewPagerSelectedCallback = true;
    boolean scrolling = false;
    boolean autoSwipe = false;
    /**
     * True while a delayed swipe step is pending, so a repeated setAutoSwipe(true) does not start
     * a second chain.
     */
    boolean swipeChainWaiting = false;
    public interface ViewPagerSelectedCallback {
        public void onSelected(String name, int position);
    }
    ViewPagerSelectedCallback selectedCallback;
    String name;

    public WildCardViewPager(Context context) {
        super(context);
        final WildCardViewPager self = this;
        this.addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageSelected(int position) {
                Log.i(TAG, "onPageSelected");
                if(self.selectedCallback != null && shouldViewPagerSelectedCallback == true) {
                    self.selectedCallback.onSelected(name, position);
                }
                shouldViewPagerSelectedCallback = true;
            }
            @Override
            public void onPageScrollStateChanged(int state) {
                self.scrolling = (state != SCROLL_STATE_IDLE);
            }
        });
    }

    public boolean isScrolling() {
        return scrolling;
    }

    public int getCurrentItem() {
        // The raw position is folded into the real count, for example raw 12 with 5 real items
        // gives 2. A count of 0 returns the raw value and avoids a division by zero.
        int count = ((RepeatRuleViewPagerAdapter) this.getAdapter()).getRealCount();
        if(count > 0) {
            return super.getCurrentItem() % count;
        }
        else {
            return super.getCurrentItem();
        }
    }

    public void setAutoSwipe(boolean autoSwipe) {
        this.autoSwipe = autoSwipe;
        if(autoSwipe) {
            swipeChain();
        }
    }

    public boolean isAutoSwipe() {
        return autoSwipe;
    }

    public int getRawCurrentItem() {
        return super.getCurrentItem();
    }
    /**
     * Only one delayed step is pending at a time. It advances one page, then reschedules itself
     * every 3000 ms until auto-swipe is turned off. While hidden, or before an adapter is set, no
     * page changes but the chain keeps running.
     */
    public void swipeChain() {
        try {
            if(swipeChainWaiting || !autoSwipe)
                return;
            swipeChainWaiting = true;
            // Next counts from the raw position and wraps against the adapter's full count.
            int next = getRawCurrentItem() + 1;
            // For example, with 10 pages and raw position 9, next wraps to 0.
            if (getAdapter() == null || next >= getAdapter().getCount())
                next = 0;
            if (isShown()) {
                setCurrentItem(next);
            }
            final WildCardViewPager self = this;
            self.postDelayed(new Runnable() {
                @Override
                public void run() {
                    swipeChainWaiting = false;
                    self.swipeChain();
                }
            }, 3000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fires the nodeImpressed triggers of the layers on the page shown.
     */
    public void triggerImpression() {
        for (int i = 0; i < getChildCount(); i++) {
            View page = getChildAt(i);
            // A page is matched by comparing its position tag with the raw position. Its first
            // child carries the meta whose rules are scanned.
            if (Integer.valueOf(getRawCurrentItem()).equals(page.getTag(StaticConfig.RidwcVpPosition)) && ((ViewGroup) page).getChildCount() > 0) {
                WildCardMeta meta = (WildCardMeta) ((ViewGroup) page).getChildAt(0).getTag(StaticConfig.RidwcMeta);
                for (ReplaceRule rule : meta.replaceRules) {
                    // Only impression rules fire; other replace rules are skipped.
                    if (rule instanceof ReplaceRuleImpression) {
                        meta.doAllActionOfTrigger(rule.nodeName, Trigger.NODE_IMPRESSED);
                    }
                }
            }
        }
    }

    public void setOnViewPagerCallback(String name, ViewPagerSelectedCallback callback) {
        this.selectedCallback = callback;
        this.name = name;
    }

    public void setCurrentItem(int i, boolean move, boolean fire) {
        // Passing false skips the selection callback for the move this call causes.
        shouldViewPagerSelectedCallback = fire;
        super.setCurrentItem(i, move);
    }
}
