// Stand-in for MPAndroidChart's LineDataSet (library not served here): the points of one series and how its line is drawn.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet extends DataSet<Entry> implements ILineDataSet {
    /**
     * The library's Mode also has STEPPED and HORIZONTAL_BEZIER; this stub has only these two.
     */
    public enum Mode { LINEAR, CUBIC_BEZIER }

    private Mode mode = Mode.LINEAR;
    private float cubicIntensity = 0.2f;
    private float lineWidth = 1f;
    private int circleColor;
    private int circleHoleColor = 0xFFFFFFFF;
    private float circleHoleRadius = 2f;

    public LineDataSet(List<Entry> entries, String label) {
        super(entries, label);
        circleColor = getColor(0);
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    /** Clamped to 0.05..1, as a curve flatter or steeper than that is no longer smooth. */
    public void setCubicIntensity(float intensity) {
        cubicIntensity = Math.max(0.05f, Math.min(1f, intensity));
    }

    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public void setCircleColor(int color) {
        circleColor = color;
    }

    public void setCircleHoleColor(int color) {
        circleHoleColor = color;
    }

    public void setCircleHoleRadius(float radius) {
        circleHoleRadius = radius;
    }

    @Override
    public Mode getMode() {
        return mode;
    }

    @Override
    public float getCubicIntensity() {
        return cubicIntensity;
    }

    @Override
    public float getLineWidth() {
        return lineWidth;
    }

    @Override
    public int getCircleColor() {
        return circleColor;
    }

    @Override
    public int getCircleHoleColor() {
        return circleHoleColor;
    }

    @Override
    public float getCircleHoleRadius() {
        return circleHoleRadius;
    }
}
