package kr.co.ralnodor.devil.extension;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import kr.co.ralnodor.devil.RepeatRuleViewPagerAdapter;
import kr.co.ralnodor.devil.WildCardUtil;

/**
 * A row of dots, one per page of a pager, centred in the view. The dot of the current page is
 * filled with the active colour; the others are filled with the inactive inner colour and ringed
 * with the inactive border colour. Radius and padding are given in sketch units.
 */
public class ExtensiblePageIndicator extends View {

    float circleRadius;
    float circlePadding;
    int activeColor = Color.parseColor("#444444");
    int inactiveInnerColor = Color.parseColor("#cccccc");
    int inactiveBorderColor = Color.parseColor("#cccccc");

    ViewPager viewPager;
    int count = 0;
    int current = 0;
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            current = position;
            invalidate();
        }
    };

    public ExtensiblePageIndicator(Context context) {
        super(context);
        circleRadius = WildCardUtil.convertSketchToPixel(context, 3);
        circlePadding = WildCardUtil.convertSketchToPixel(context, 6);
    }

    public void setCircleRadius(int radius) {
        circleRadius = WildCardUtil.convertSketchToPixel(getContext(), radius);
        invalidate();
    }

    public void setCirclePadding(int padding) {
        circlePadding = WildCardUtil.convertSketchToPixel(getContext(), padding);
        invalidate();
    }

    public void setActiveColor(int color) {
        activeColor = color;
        invalidate();
    }

    public void setInactiveInnerColor(int color) {
        inactiveInnerColor = color;
        invalidate();
    }

    public void setInactiveBorderColor(int color) {
        inactiveBorderColor = color;
        invalidate();
    }

    /**
     * Follows the given pager from now on, and reads its page count and current page again. It is
     * called on every rule pass, so the listener is added once per pager.
     */
    public void initViewPager(ViewPager viewPager) {
        if (this.viewPager != viewPager) {
            if (this.viewPager != null) {
                this.viewPager.removeOnPageChangeListener(pageChangeListener);
            }
            this.viewPager = viewPager;
            viewPager.addOnPageChangeListener(pageChangeListener);
        }
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter instanceof RepeatRuleViewPagerAdapter) {
            count = ((RepeatRuleViewPagerAdapter) adapter).getRealCount();
        } else {
            count = adapter == null ? 0 : adapter.getCount();
        }
        current = viewPager.getCurrentItem();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (count <= 0) {
            return;
        }
        // An infinite pager reports raw pages beyond the data count.
        int selected = current % count;
        float total = count * circleRadius * 2 + (count - 1) * circlePadding;
        float x = (getWidth() - total) / 2 + circleRadius;
        float y = getHeight() / 2f;
        float border = Math.max(1f, circleRadius / 4);
        for (int i = 0; i < count; i++) {
            paint.setStyle(Paint.Style.FILL);
            if (i == selected) {
                paint.setColor(activeColor);
                canvas.drawCircle(x, y, circleRadius, paint);
            } else {
                paint.setColor(inactiveInnerColor);
                canvas.drawCircle(x, y, circleRadius, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(border);
                paint.setColor(inactiveBorderColor);
                canvas.drawCircle(x, y, circleRadius - border / 2, paint);
            }
            x += circleRadius * 2 + circlePadding;
        }
    }
}
