// Stand-in for MPAndroidChart's chart base view (library not served here): offsets, legend, selection listener shared by all charts.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.ArrayList;
import java.util.List;

public abstract class Chart extends View {
    protected ChartData<?> data;
    protected Highlight highlight;
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** The room left for the data once offsets and legend are taken; set on each draw. */
    protected final RectF content = new RectF();
    /**
     * The description is kept but never drawn in this stub, unlike MPAndroidChart, which writes
     * its text in a corner of the chart while it is enabled.
     */
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private OnChartValueSelectedListener listener;
    private float offsetLeft, offsetTop, offsetRight, offsetBottom;

    protected Chart(Context context) {
        super(context);
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.listener = listener;
    }

    /** Room around the chart in dp, on top of the view's padding. */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        offsetLeft = left;
        offsetTop = top;
        offsetRight = right;
        offsetBottom = bottom;
        invalidate();
    }

    protected float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    /** One legend entry per data set: its first color and its label. */
    protected void legendEntries(List<Integer> colors, List<String> labels) {
        for (IDataSet<?> set : data.getDataSets()) {
            colors.add(set.getColor(0));
            labels.add(set.getLabel());
        }
    }

    protected abstract void drawChart(Canvas canvas);

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        content.set(getPaddingLeft() + dp(offsetLeft), getPaddingTop() + dp(offsetTop),
                getWidth() - getPaddingRight() - dp(offsetRight), getHeight() - getPaddingBottom() - dp(offsetBottom));
        // With no data the view stays blank here, whereas MPAndroidChart writes its no-data text
        // in the middle of the chart.
        if (data == null || content.width() <= 0 || content.height() <= 0) return;
        List<Integer> colors = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        legendEntries(colors, labels);
        RectF legendArea = new RectF(content);
        float density = getResources().getDisplayMetrics().density;
        float[] size = legend.layout(null, paint, colors, labels, legendArea, density);
        if (!legend.isDrawInside()) {
            if (legend.getOrientation() == Legend.LegendOrientation.HORIZONTAL) {
                if (legend.getVerticalAlignment() == Legend.LegendVerticalAlignment.BOTTOM) content.bottom -= size[1];
                else content.top += size[1];
            } else if (legend.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.LEFT) {
                content.left += size[0];
            } else {
                content.right -= size[0];
            }
        }
        drawChart(canvas);
        legend.layout(canvas, paint, colors, labels, legendArea, density);
    }

    /** Keeps h as the selection (null clears it) and tells the listener. */
    protected void select(Highlight h, Entry e) {
        highlight = h;
        invalidate();
        if (listener == null) return;
        if (h == null) listener.onNothingSelected();
        else listener.onValueSelected(e, h);
    }
}
