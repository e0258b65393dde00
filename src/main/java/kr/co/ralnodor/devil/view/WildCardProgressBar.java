/*
 * Shows a red bar over a dim background whose width is set as a fraction of this layout's width.
 */
package kr.co.ralnodor.devil.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class WildCardProgressBar extends FrameLayout {
    View bar;

    public WildCardProgressBar(Context context) {
        super(context);
        init(context);
    }

    public WildCardProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void init(Context context){
        bar = new View(context);
        this.addView(bar, new FrameLayout.LayoutParams(0, LayoutParams.MATCH_PARENT));
        this.setBackgroundColor(Color.parseColor("#55000000"));
        bar.setBackgroundColor(Color.parseColor("#aaff0000"));
    }

    /**
     * The bar width is the current width times rate, truncated; width 300 and rate 0.5 give 150,
     * and before layout the width is 0, so the bar stays empty.
     */
    public void progress(double rate){
        int w = this.getWidth();
        int goalW = (int) (w * rate);
        bar.getLayoutParams().width = goalW;
        bar.requestLayout();
    }
}
