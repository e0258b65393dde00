// Stand-in for MPAndroidChart's YAxis (library not served here): a vertical axis of a bar or line chart, with room above the data.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    public enum YAxisLabelPosition { OUTSIDE_CHART }

    private float spaceTop = 10f;
    /** Room below the lowest value, in percent of the data's range. */
    private static final float SPACE_BOTTOM = 10f;

    /** Outside the chart is the one place this stand-in draws the y labels. */
    public void setPosition(YAxisLabelPosition position) {
    }

    /** Room above the highest value, in percent of the data's range. */
    public void setSpaceTop(float percent) {
        spaceTop = percent;
    }

    @Override
    public void calculate(float dataMin, float dataMax) {
        float range = Math.abs(dataMax - dataMin);
        super.calculate(dataMin - range * SPACE_BOTTOM / 100f, dataMax + range * spaceTop / 100f);
    }
}
