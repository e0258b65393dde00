// Stand-in for MPAndroidChart's BarLineChartBase (library not served here): axes, grid and labels around bar or line data, and tap selection.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.List;

public abstract class BarLineChartBase extends Chart {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private int maxVisibleValueCount = 100;
    /**
     * The shaded grid background is on by default here, whereas MPAndroidChart leaves it off until
     * setDrawGridBackground(true) is called.
     */
    private boolean drawGridBackground = true;
    private float downX, downY;

    protected BarLineChartBase(Context context) {
        super(context);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    /** Values are written next to the data only while there are fewer entries than this. */
    public void setMaxVisibleValueCount(int count) {
        maxVisibleValueCount = count;
    }

    /** This chart does not zoom, so there is no pinch zoom to switch on or off. */
    public void setPinchZoom(boolean enabled) {
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setData(ChartData<?> data) {
        this.data = data;
        highlight = null;
        invalidate();
    }

    public ChartData<?> getData() {
        return data;
    }

    /** Room on the x axis beyond the first and last entry, in x units. */
    protected float xPadding() {
        return 0f;
    }

    /** How far from an entry, in px, a tap still selects it. */
    protected float hitHalfWidth() {
        return dp(16);
    }

    protected float px(float x) {
        return content.left + (x - xAxis.min) / (xAxis.max - xAxis.min) * content.width();
    }

    protected float py(float y) {
        return content.bottom - (y - axisLeft.min) / (axisLeft.max - axisLeft.min) * content.height();
    }

    protected float yMin() {
        return axisLeft.min;
    }

    protected float yMax() {
        return axisLeft.max;
    }

    protected boolean isHighlighted(int dataSetIndex, Entry e) {
        return highlight != null && highlight.getDataSetIndex() == dataSetIndex && highlight.getX() == e.getX();
    }

    /** Draws the data sets into content, with their values when drawValues. */
    protected abstract void drawData(Canvas canvas, boolean drawValues);

    @Override
    protected void drawChart(Canvas canvas) {
        xAxis.calculate(data.getXMin() - xPadding(), data.getXMax() + xPadding());
        axisLeft.calculate(data.getYMin(), data.getYMax());
        // Each y axis takes the range of every data set here, while MPAndroidChart gives each y
        // axis only the sets that depend on it.
        axisRight.calculate(data.getYMin(), data.getYMax());
        paint.setTextSize(dp(10));
        Paint.FontMetrics fm = paint.getFontMetrics();
        float textHeight = fm.descent - fm.ascent;
        content.bottom -= textHeight + dp(4);
        content.left += labelWidth(axisLeft) + dp(4);
        content.right -= labelWidth(axisRight) + dp(4);
        if (content.width() <= 0 || content.height() <= 0) return;
        paint.setStyle(Paint.Style.FILL);
        if (drawGridBackground) {
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content, paint);
        }
        paint.setStrokeWidth(dp(0.5f));
        paint.setColor(Color.LTGRAY);
        if (xAxis.isDrawGridLines()) for (float v : xAxis.labels) canvas.drawLine(px(v), content.top, px(v), content.bottom, paint);
        if (axisLeft.isDrawGridLines()) for (float v : axisLeft.labels) canvas.drawLine(content.left, py(v), content.right, py(v), paint);
        paint.setColor(Color.GRAY);
        canvas.drawLine(content.left, content.top, content.left, content.bottom, paint);
        canvas.drawLine(content.right, content.top, content.right, content.bottom, paint);
        canvas.drawLine(content.left, content.bottom, content.right, content.bottom, paint);
        paint.setColor(Color.DKGRAY);
        float centerShift = -(fm.ascent + fm.descent) / 2f;
        paint.setTextAlign(Paint.Align.RIGHT);
        for (float v : axisLeft.labels) canvas.drawText(axisLeft.getFormattedLabel(v), content.left - dp(3), py(v) + centerShift, paint);
        paint.setTextAlign(Paint.Align.LEFT);
        for (float v : axisRight.labels) {
            float y = content.bottom - (v - axisRight.min) / (axisRight.max - axisRight.min) * content.height();
            canvas.drawText(axisRight.getFormattedLabel(v), content.right + dp(3), y + centerShift, paint);
        }
        paint.setTextAlign(Paint.Align.CENTER);
        for (float v : xAxis.labels) canvas.drawText(xAxis.getFormattedLabel(v), px(v), content.bottom + dp(3) - fm.ascent, paint);
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.save();
        canvas.clipRect(content.left, content.top - dp(20), content.right, content.bottom);
        drawData(canvas, data.getEntryCount() < maxVisibleValueCount);
        canvas.restore();
    }

    private float labelWidth(AxisBase axis) {
        float width = 0f;
        for (float v : axis.labels) width = Math.max(width, paint.measureText(axis.getFormattedLabel(v)));
        return width;
    }

    /** A tap selects the entry nearest to it in x, or clears the selection when it hits the same one again or none. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            return true;
        }
        // Any gesture other than a tap does nothing here, whereas MPAndroidChart by default lets
        // the user drag, pinch-scale and double-tap zoom a bar or line chart.
        if (event.getAction() != MotionEvent.ACTION_UP || data == null || xAxis.max <= xAxis.min) return true;
        float slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        if (Math.abs(event.getX() - downX) > slop || Math.abs(event.getY() - downY) > slop) return true;
        performClick();
        Entry best = null;
        int bestSet = -1;
        float bestDistance = hitHalfWidth();
        List<? extends IDataSet<?>> sets = data.getDataSets();
        for (int s = 0; s < sets.size(); s++) {
            for (Entry e : sets.get(s).getEntries()) {
                if (Float.isNaN(e.getY())) continue;
                float distance = Math.abs(px(e.getX()) - event.getX());
                if (distance < bestDistance || (distance == bestDistance && best != null
                        && Math.abs(py(e.getY()) - event.getY()) < Math.abs(py(best.getY()) - event.getY()))) {
                    best = e;
                    bestSet = s;
                    bestDistance = distance;
                }
            }
        }
        if (best == null || isHighlighted(bestSet, best)) {
            if (highlight != null) select(null, null);
        } else {
            select(new Highlight(best.getX(), bestSet), best);
        }
        return true;
    }
}
