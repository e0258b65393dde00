package kr.co.ralnodor.devil.trigger.action;

import android.content.Context;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import kr.co.ralnodor.devil.MappingSyntaxInterpreter;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.trigger.Trigger;

/**
 * Moves the named repeat pager to a page. The index is a number or a path into the data, read
 * when the action runs.
 */
public class ViewPagerScroll extends Action {

    String nodeName;
    String index;

    public ViewPagerScroll(Context context, WildCardMeta meta, String nodeName, String index) {
        super(context, meta);
        this.nodeName = nodeName;
        this.index = index;
    }

    @Override
    public void act(Trigger trigger) {
        super.act(trigger);
        ViewPager vp = (ViewPager) ((ViewGroup) meta.getView(nodeName)).getChildAt(0);
        int page = Integer.parseInt(MappingSyntaxInterpreter.interpret(index, meta.correspondData).trim());
        vp.setCurrentItem(page, true);
    }
}
