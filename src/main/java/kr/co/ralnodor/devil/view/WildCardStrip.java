/*
 * Builds a row of TextView tabs from a JSON array and draws an indicator bar under them. The tabs
 * are made only when notifyDataSetChanged runs, so setData must come before it. Two positions
 * drive the look. selectedPosition picks the tab drawn with the selected colour and size.
 * scrollPosition, with scrollOffset, places the indicator and the scroll. Once setViewPager is
 * called, the pager's listener reduces page numbers modulo the tab count, so an infinite pager
 * maps onto the tabs. A tap on a tab goes back through the pager when there is one.
 */
package kr.co.ralnodor.devil.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.WildCardUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A scrolling row of tabs, one per item of its data, with an indicator line under the current
 * tab. It follows the pager it is given as that pager scrolls, and a tap on a tab moves the pager
 * to that page. Tabs narrower in total than the strip share the spare width.
 */
public class WildCardStrip extends HorizontalScrollView {

    /**
     * Holds one TextView per item, in item order; updateTabStyles casts every child to TextView,
     * so nothing else may be added here.
     */
    LinearLayout tabsContainer;
    /**
     * While this is null, a tapped tab selects itself in selectTab instead of moving a pager.
     */
    ViewPager viewPager;

    /**
     * Starts empty so notifyDataSetChanged before setData builds no tabs instead of failing.
     */
    JSONArray items = new JSONArray();
    String textKey;

    int textColor = Color.parseColor("#888888");
    float textSize = 14;
    int selectedTextColor = Color.BLACK;
    // Below 0 the selected tab keeps the normal text size.
    float selectedTextSize = -1;
    int indicatorColor = Color.BLACK;
    /**
     * Set in the constructor to 2dip in pixels, for example 6 pixels at density 3.
     */
    int indicatorHeight;

    /**
     * Tab drawn in the selected colour and size; the listener and notifyDataSetChanged keep it
     * below the tab count by taking a remainder.
     */
    int selectedPosition = 0;
    /**
     * Tab the indicator starts from; it is separate from selectedPosition so the line can follow a
     * drag before a page is selected.
     */
    int scrollPosition = 0;
    /**
     * Fraction from 0 to 1 of the way toward the next tab, taken from the pager's positionOffset.
     */
    float scrollOffset = 0;
    Paint indicatorPaint = new Paint();

    public WildCardStrip(Context context) {
        super(context);
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        // A ViewGroup skips onDraw by default, and the indicator is drawn there.
        setWillNotDraw(false);
        indicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics());
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        // Wrap-content width lets the tab row grow past the strip so it can scroll.
        addView(tabsContainer, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setTextColor(int color) {
        textColor = color;
        // Each style setter restyles the existing tabs at once; tabs built later get the same
        // values from the updateTabStyles call at the end of notifyDataSetChanged.
        updateTabStyles();
    }

    /**
     * In dip.
     */
    public void setTextSize(float size) {
        textSize = size;
        updateTabStyles();
    }

    public void setSelectedTextColor(int color) {
        selectedTextColor = color;
        updateTabStyles();
    }

    /**
     * In dip.
     */
    public void setSelectedTextSize(float size) {
        selectedTextSize = size;
        updateTabStyles();
    }

    public void setIndicatorColor(int color) {
        indicatorColor = color;
        // The colour is read only in onDraw, so a redraw is enough.
        invalidate();
    }

    /**
     * In pixels.
     */
    public void setIndicatorHeight(int height) {
        indicatorHeight = height;
        invalidate();
    }

    /**
     * Each item's label is its textKey value; a plain string item is its own label. The tabs
     * change on notifyDataSetChanged.
     */
    public void setData(JSONArray items, String textKey) {
        // Nothing is rebuilt here.
        this.items = items;
        this.textKey = textKey;
    }

    public void notifyDataSetChanged() {
        tabsContainer.removeAllViews();
        int padding = WildCardUtil.convertSketchToPixel(getContext(), 12);
        for (int i = 0; i < items.length(); i++) {
            Object item = items.opt(i);
            // optString gives an empty label when the key is missing; other items go through
            // String.valueOf, so the number 3 shows as "3".
            String label = item instanceof JSONObject ? ((JSONObject) item).optString(textKey) : String.valueOf(item);

            TextView tab = new TextView(getContext());
            tab.setText(label);
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setPadding(padding, 0, padding, 0);
            if (WildCardConstructor.textFont != null) {
                tab.setTypeface(WildCardConstructor.textFont);
            }
            // A final copy of the loop index, so each tab's listener captures its own position.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(position);
                }
            });
            // Weight 1 on every tab spreads any extra width equally.
            tabsContainer.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        }
        // Pulls a selection that no longer fits after the data shrank back to the first tab.
        if (selectedPosition >= items.length()) {
            selectedPosition = 0;
        }
        if (viewPager != null && items.length() > 0) {
            // The pager's page is reduced to a tab, for example page 7 with 3 items selects tab 1.
            selectedPosition = viewPager.getCurrentItem() % items.length();
        }
        scrollPosition = selectedPosition;
        scrollOffset = 0;
        updateTabStyles();
        // The scroll is deferred because the new tabs have no position or width until layout has
        // run.
        post(new Runnable() {
            @Override
            public void run() {
                scrollToTab(scrollPosition, 0);
            }
        });
    }

    /**
     * The strip and the pager follow each other from now on.
     */
    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Without this guard, the remainder below would divide by zero before any tabs
                // exist.
                int count = tabsContainer.getChildCount();
                if (count == 0) {
                    return;
                }
                // A raw page of an infinite pager becomes its tab; page 4 with 3 tabs puts the
                // indicator on tab 1.
                scrollPosition = position % count;
                scrollOffset = positionOffset;
                scrollToTab(scrollPosition, positionOffset);
                invalidate();
            }

            @Override
            public void onPageSelected(int position) {
                int count = tabsContainer.getChildCount();
                if (count == 0) {
                    return;
                }
                selectedPosition = position % count;
                updateTabStyles();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // When scrolling stops, the indicator snaps back to the selected tab, so no
                // leftover offset stays drawn.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    scrollPosition = selectedPosition;
                    scrollOffset = 0;
                    invalidate();
                }
            }
        });
    }

    void selectTab(int position) {
        if (viewPager == null) {
            selectedPosition = position;
            scrollPosition = position;
            scrollOffset = 0;
            updateTabStyles();
            scrollToTab(position, 0);
            return;
        }
        // selectTab runs only from a tab's click listener, so the count is at least 1 here.
        int count = tabsContainer.getChildCount();
        // An infinite pager moves within the round of pages it is on.
        int raw = viewPager instanceof WildCardViewPager ? ((WildCardViewPager) viewPager).getRawCurrentItem() : viewPager.getCurrentItem();
        // The target keeps the current round; with raw page 7, 3 tabs and tab 0 tapped, it moves
        // to 7 - 1 + 0 = 6.
        viewPager.setCurrentItem(raw - (raw % count) + position, true);
    }

    void updateTabStyles() {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            TextView tab = (TextView) tabsContainer.getChildAt(i);
            boolean selected = i == selectedPosition;
            tab.setTextColor(selected ? selectedTextColor : textColor);
            // A negative selected size makes the selected tab use the normal size.
            tab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, selected && selectedTextSize >= 0 ? selectedTextSize : textSize);
        }
        invalidate();
    }

    /**
     * Keeps the tab under the indicator in the middle of the strip as far as the scroll allows.
     */
    void scrollToTab(int position, float offset) {
        // The posted scroll can run after the tabs changed, so an index past the end is ignored.
        if (position >= tabsContainer.getChildCount()) {
            return;
        }
        View tab = tabsContainer.getChildAt(position);
        // The tab's centre minus half the strip width; for a tab at 300 that is 100 wide, offset
        // 0.5 and a 400-wide strip, it gives 300 + 50 + 50 - 200 = 200.
        int x = tab.getLeft() + (int) (offset * tab.getWidth()) + tab.getWidth() / 2 - getWidth() / 2 + tabsContainer.getLeft();
        scrollTo(x, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = tabsContainer.getChildCount();
        // scrollPosition can be stale after the data shrank, so it is checked against the current
        // count.
        if (count == 0 || scrollPosition >= count) {
            return;
        }
        View tab = tabsContainer.getChildAt(scrollPosition);
        float left = tab.getLeft();
        float right = tab.getRight();
        // Between two pages the line slides and stretches toward the next tab.
        if (scrollOffset > 0 && scrollPosition < count - 1) {
            View next = tabsContainer.getChildAt(scrollPosition + 1);
            // Each edge moves linearly toward the next tab's edge; a left edge of 0, a next left
            // of 100 and offset 0.25 give 25.
            left = left + (next.getLeft() - left) * scrollOffset;
            right = right + (next.getRight() - right) * scrollOffset;
        }
        // Tab coordinates are relative to the tab row, so the row's left is added to draw in the
        // strip's content coordinates, where the line scrolls with the tabs.
        int containerLeft = tabsContainer.getLeft();
        indicatorPaint.setColor(indicatorColor);
        // A band indicatorHeight pixels tall along the strip's bottom edge.
        canvas.drawRect(containerLeft + left, getHeight() - indicatorHeight, containerLeft + right, getHeight(), indicatorPaint);
    }
}
