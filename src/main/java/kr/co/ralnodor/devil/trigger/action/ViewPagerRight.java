package kr.co.ralnodor.devil.trigger.action;

import android.content.Context;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.trigger.Trigger;
import kr.co.ralnodor.devil.view.WildCardViewPager;

/**
 * Moves the named repeat pager one page right. The pager stops at its last page.
 */
public class ViewPagerRight extends Action {

    String nodeName;

    public ViewPagerRight(Context context, WildCardMeta meta, String nodeName) {
        super(context, meta);
        this.nodeName = nodeName;
    }

    @Override
    public void act(Trigger trigger) {
        super.act(trigger);
        // The pager is the first child of the wrapper registered under the node name.
        ViewPager vp = (ViewPager) ((ViewGroup) meta.getView(nodeName)).getChildAt(0);
        vp.setCurrentItem(rawCurrentItem(vp) + 1, true);
    }

    /**
     * An infinite pager reports its page reduced to the data count, so the raw page is used to
     * step from.
     */
    static int rawCurrentItem(ViewPager vp) {
        if (vp instanceof WildCardViewPager) {
            return ((WildCardViewPager) vp).getRawCurrentItem();
        }
        return vp.getCurrentItem();
    }
}
