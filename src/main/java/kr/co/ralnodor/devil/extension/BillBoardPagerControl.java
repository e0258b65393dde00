/*
 * A FrameLayout whose single child is an ExtensiblePageIndicator filling the whole area. setDot
 * hands a ViewPager to that indicator so the two stay in step.
 */
package kr.co.ralnodor.devil.extension;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

public class BillBoardPagerControl extends FrameLayout {

    ExtensiblePageIndicator pageIndicator = null;
    public BillBoardPagerControl(@NonNull Context context) {
        super(context);
        pageIndicator = new ExtensiblePageIndicator(context) ;
        this.addView(pageIndicator, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public ExtensiblePageIndicator getPageIndicator(){
        return this.pageIndicator;
    }

    /**
     * Reads child 0, which is the indicator added by the constructor as long as no view was
     * inserted before it.
     */
    public void setDot(int selectedResId, int unselectedResId, ViewPager viewPager){
        ((ExtensiblePageIndicator)this.getChildAt(0)).initViewPager(viewPager);
    }
}
