// Stand-in for MPAndroidChart's axis base (library not served here): an axis range, its label positions and their formatter.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

public abstract class AxisBase {
    private boolean drawGridLines = true;
    private float granularity = 0f;
    private ValueFormatter valueFormatter = new ValueFormatter() { };
    private boolean customMin, customMax;
    private float axisMinimum, axisMaximum;
    private int labelCount = 6;
    private boolean forceLabels;
    /** The range and label positions found by the last calculate(). */
    public float min, max;
    public final List<Float> labels = new ArrayList<>();

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public boolean isDrawGridLines() {
        return drawGridLines;
    }

    /** The smallest step between two labels; 0 lets any step through. */
    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        if (formatter != null) valueFormatter = formatter;
    }

    public String getFormattedLabel(float value) {
        return valueFormatter.getFormattedValue(value);
    }

    public void setAxisMinimum(float min) {
        customMin = true;
        axisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        customMax = true;
        axisMaximum = max;
    }

    /** With force, exactly count labels evenly spread over the range; else about count at round steps. */
    public void setLabelCount(int count, boolean force) {
        labelCount = Math.max(2, Math.min(25, count));
        forceLabels = force;
    }

    protected boolean isCenterAxisLabels() {
        return false;
    }

    /** Sets the range from the data's bounds, unless a minimum or maximum was set, then the labels. */
    public void calculate(float dataMin, float dataMax) {
        min = customMin ? axisMinimum : dataMin;
        max = customMax ? axisMaximum : dataMax;
        if (max - min <= 0f) {
            if (!customMax) max = min + 1f;
            else if (!customMin) min = max - 1f;
        }
        labels.clear();
        float range = max - min;
        if (!(range > 0f) || Float.isInfinite(range)) return;
        if (forceLabels) {
            float step = range / (labelCount - 1);
            for (int i = 0; i < labelCount; i++) labels.add(min + i * step);
            return;
        }
        double raw = Math.max(range / labelCount, granularity);
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double norm = raw / magnitude;
        double step = (norm > 5 ? 10 : norm > 2 ? 5 : norm > 1 ? 2 : 1) * magnitude;
        if (step < granularity) step = granularity;
        double shift = isCenterAxisLabels() ? step / 2 : 0;
        for (double v = Math.ceil(min / step) * step; v + shift <= max + step * 1e-4; v += step) {
            labels.add((float) (v + shift));
        }
    }
}
