/*
 * Shows each element of a Rhino NativeArray as a ViewPager page, building the page layout from the
 * CloudJsonGetter's JSON and applying the element's data to it. In infinite mode the pager reports
 * 2000 pages and maps each pager position to an element with modulo. Each page lives in a
 * FrameLayout tagged with its pager position, and that container is reused if it is still a child
 * of the pager. Because getItemPosition returns POSITION_NONE, every notifyDataSetChanged
 * re-instantiates all pages. getCount also hides or shows the pager last seen in instantiateItem.
 */
package kr.co.ralnodor.devil;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.ralnodor.devil.core.javascript.JevilUtil;

import org.json.JSONObject;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

public class RepeatRuleViewPagerAdapter extends PagerAdapter {
    static final String TYPE_BASE = "0" ;
    static final String TYPE_FIRST = "1" ;
    static final String TYPE_LAST = "2" ;
    Context context ;
    WildCardMeta parentMeta = null;
    CloudJsonGetter cloudJsonGetter = null;
    NativeArray targetDataJson = null;
    boolean infinite = false ;
    Map<String, List<View>> cache = new HashMap<>();
    /**
     * The pager that setTargetDataJson moves in infinite mode.
     */
    ViewPager container ;
    /**
     * The most recent pager passed to instantiateItem; getCount toggles its visibility.
     */
    ViewPager lastvp  ;
    /**
     * Returned for every page as the fraction of the pager width the page takes. It starts at 0f
     * until setContentWidth is called.
     */
    float contentWidth = 0f ;
    public RepeatRuleViewPagerAdapter(Context context, ViewPager container, WildCardMeta parentMeta) {
        this.context = context ;
        this.parentMeta = parentMeta ;
        this.container = container ;
    }
    public void setCloudJsonGetter(CloudJsonGetter cloudJsonGetter) {
        this.cloudJsonGetter = cloudJsonGetter ;
    }

    public void setTargetDataJson(NativeArray targetDataJson) {
        // The pager is notified only on the first set or when the length changes; same-length
        // updates are only stored. The new data is stored first, so the pager counts from it.
        NativeArray lastDataJson = this.targetDataJson;
        this.targetDataJson = targetDataJson ;
        if (lastDataJson == null || targetDataJson.getLength() != lastDataJson.getLength()) {
            notifyDataSetChanged();
            // Starts the infinite pager well away from position 0 so the user can also swipe
            // backwards. For example, 3 elements gives item 30, which maps to element 0 because 30
            // % 3 == 0.
            if (infinite && targetDataJson != null) {
                if (targetDataJson.getLength() > 0) {
                    int length = (int) targetDataJson.getLength();
                    this.container.setCurrentItem(length * 10);
                }
            }
        }
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position)  {
        FrameLayout scrollContainer = null;
        try {
            lastvp = (ViewPager) container;
            // Maps the pager position to an element; with 3 elements, position 31 becomes element
            // 1. An empty array makes this modulo throw, which is caught below and leaves the
            // method returning null.
            int targetIndex = (position % (int) targetDataJson.getLength());
            ViewPager vp = (ViewPager) container;
            // Looks for an existing container tagged with this exact pager position; if several
            // match, the last one wins.
            for (int i = 0; i < vp.getChildCount(); i++) {
                if (((int) vp.getChildAt(i).getTag(StaticConfig.RidwcVpPosition)) == (position)) {
                    scrollContainer = (FrameLayout) vp.getChildAt(i);
                }
            }
            View viewPagerView = null;
            if (scrollContainer == null) {
                scrollContainer = new FrameLayout(context);
                scrollContainer.setTag(StaticConfig.RidwcVpPosition, position);
                container.addView(scrollContainer);
            } else {
                // A reused container keeps its built layer as child 0, so the layer is only
                // constructed when no such child exists.
                viewPagerView = scrollContainer.getChildAt(0);
            }
            if (viewPagerView == null) {
                viewPagerView = WildCardConstructor.constructLayer(context, scrollContainer, cloudJsonGetter.getCloudJson(targetIndex), parentMeta, "3", parentMeta.wildCardConstructorInstanceCallback);
            }
            Object obj = targetDataJson.get(targetIndex);
            // A String element is wrapped in an object under the key "stump" so applyRule can map
            // it. Any other element type leaves the page's previous content as it is.
            if (obj instanceof NativeObject) {
                NativeObject childDataJson = (NativeObject) obj;
                WildCardConstructor.applyRule(context,(ViewGroup) viewPagerView, childDataJson) ;
            } else if (obj instanceof String) {
                NativeObject childDataJson = new NativeObject();
                JevilUtil.put(childDataJson, "stump", (String) obj);
                WildCardConstructor.applyRule(context,(ViewGroup) viewPagerView, childDataJson) ;
            }
            ((FrameLayout.LayoutParams) viewPagerView.getLayoutParams()).leftMargin = 0;
            ((FrameLayout.LayoutParams) viewPagerView.getLayoutParams()).topMargin = 0;
        } catch (Exception e) {
            // Errors are only printed; scrollContainer is returned even if it is still null.
            e.printStackTrace();
        }
        return scrollContainer;
    }


    public void notifyDataSetChanged() {
        super.notifyDataSetChanged() ;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        if ( container == null || object == null )  {
            return ;
        }
        if ( targetDataJson.getLength() == 0) {
            return ;
        }
        FrameLayout target = (FrameLayout) object;
        ViewPager vp = (ViewPager) container;
        // The adjusted index is the element index minus the current item plus 1, so values 0 to 2
        // cover the current page and one page on each side. For example, with 5 elements and
        // current item 3, position 4 gives 4-3+1=2 and is kept, while position 0 gives -2 and is
        // removed. When the current item is 0 and the pager has children, the raw element index is
        // used unchanged.
        int tagIndex = position % (int)targetDataJson.getLength();
        if ( vp.getCurrentItem() == 0 && vp.getChildCount() > 0) {

        } else {
            if ( vp.getCurrentItem()>0) {
                tagIndex = (tagIndex - vp.getCurrentItem() +1);
            } else {
                tagIndex = 0 ;
            }
        }

        if ( (tagIndex < 0 ) || ( tagIndex > 2 ) ) {
            container.removeView(target) ;
        }
        // With a single element, the container is also removed when its adjusted index is 0.
        if ( targetDataJson.getLength() == 1 ) {
            if ( tagIndex == 0 ) {
                container.removeView(target) ;
            }
        }
    }

    @Override
    public int getCount() {
        if ( infinite ) {
            // Fixed at 2000 pages whatever the data length; positions are mapped back to elements
            // with modulo.
            return 2000 ;
        } else {
            int rtn = targetDataJson == null ? 0 : (int) (targetDataJson.getLength() == 1 ? 1 : targetDataJson.getLength());
            // getCount hides the pager when there is nothing to show and shows it again once data
            // arrives, so data changes drive visibility through this call.
            if ( rtn==0 && lastvp != null ) {
                lastvp.setVisibility(View.GONE);
                return rtn;
            }
            if ( rtn > 0 && lastvp != null ) {
                lastvp.setVisibility(View.VISIBLE);
            }

            return rtn;
        }
    }
    /**
     * The element count itself, unaffected by infinite mode.
     */
    public int getRealCount() {
        return targetDataJson == null ? 0 : (int) targetDataJson.getLength() ;
    }
    public float getPageWidth(int position) {
        return contentWidth ;
    }
    public void setContentWidth(float width) {
        this.contentWidth = width ;
    }
    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the container FrameLayout itself, so the page view and its key
        // object are the same instance.
        return view == object;
    }
    public void setInfinite(boolean infinite) {
        this.infinite = infinite ;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE ;
    }

    public interface CloudJsonGetter {
        /**
         * Receives the element index computed in instantiateItem, not the pager position.
         */
        org.json.JSONObject getCloudJson(int position);
    }

}
