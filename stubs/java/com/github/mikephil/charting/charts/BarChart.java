// Stand-in for MPAndroidChart's BarChart (library not served here): draws each data set's bars, side by side once grouped.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarChart extends BarLineChartBase {
    private boolean drawBarShadow;
    private boolean drawValueAboveBar = true;

    public BarChart(Context context) {
        super(context);
    }

    /** A grey column behind each bar, the full height of the chart. */
    public void setDrawBarShadow(boolean enabled) {
        drawBarShadow = enabled;
    }

    /** Values go above the bar's end, else just inside it. */
    public void setDrawValueAboveBar(boolean enabled) {
        drawValueAboveBar = enabled;
    }

    public BarData getBarData() {
        return (BarData) data;
    }

    @Override
    protected float xPadding() {
        // This stub always pads each end by half a bar, which MPAndroidChart does only after
        // setFitBars(true), so the first and last bars are never cut in half.
        return getBarData().getBarWidth() / 2f;
    }

    @Override
    protected float hitHalfWidth() {
        return Math.max(dp(8), px(getBarData().getBarWidth() / 2f) - px(0f));
    }

    @Override
    protected void drawData(Canvas canvas, boolean drawValues) {
        BarData barData = getBarData();
        float half = barData.getBarWidth() / 2f;
        float base = py(Math.max(yMin(), Math.min(yMax(), 0f)));
        paint.setTextSize(dp(barData.getValueTextSize()));
        paint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fm = paint.getFontMetrics();
        List<IBarDataSet> sets = barData.getDataSets();
        for (int s = 0; s < sets.size(); s++) {
            List<BarEntry> entries = sets.get(s).getEntries();
            for (int i = 0; i < entries.size(); i++) {
                BarEntry e = entries.get(i);
                if (Float.isNaN(e.getY())) continue;
                float left = px(e.getX() - half), right = px(e.getX() + half), end = py(e.getY());
                if (drawBarShadow) {
                    paint.setColor(Color.rgb(215, 215, 215));
                    canvas.drawRect(left, content.top, right, content.bottom, paint);
                }
                paint.setColor(sets.get(s).getColor(i));
                canvas.drawRect(left, Math.min(end, base), right, Math.max(end, base), paint);
                if (isHighlighted(s, e)) {
                    paint.setColor(Color.argb(120, 0, 0, 0));
                    canvas.drawRect(left, Math.min(end, base), right, Math.max(end, base), paint);
                }
                String text = drawValues ? barData.getValueFormatter().getFormattedValue(e.getY()) : "";
                if (text.isEmpty()) continue;
                boolean up = (e.getY() >= 0) == drawValueAboveBar;
                paint.setColor(barData.getValueTextColor());
                canvas.drawText(text, (left + right) / 2f, up ? end - dp(4) - fm.descent : end + dp(4) - fm.ascent, paint);
            }
        }
        paint.setTextAlign(Paint.Align.LEFT);
    }
}
