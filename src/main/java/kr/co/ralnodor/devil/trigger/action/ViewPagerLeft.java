package kr.co.ralnodor.devil.trigger.action;

import android.content.Context;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.trigger.Trigger;

/**
 * Moves the named repeat pager one page left. The pager stops at its first page.
 */
public class ViewPagerLeft extends Action {

    String nodeName;

    public ViewPagerLeft(Context context, WildCardMeta meta, String nodeName) {
        super(context, meta);
        this.nodeName = nodeName;
    }

    @Override
    public void act(Trigger trigger) {
        super.act(trigger);
        ViewPager vp = (ViewPager) ((ViewGroup) meta.getView(nodeName)).getChildAt(0);
        vp.setCurrentItem(ViewPagerRight.rawCurrentItem(vp) - 1, true);
    }
}
