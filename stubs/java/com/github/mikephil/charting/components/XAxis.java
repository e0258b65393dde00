// Stand-in for MPAndroidChart's XAxis (library not served here): the horizontal axis of a bar or line chart.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    public enum XAxisPosition { BOTTOM }

    private boolean centerAxisLabels;

    /** Bottom is the one place this stand-in draws the x labels. */
    public void setPosition(XAxisPosition position) {
    }

    /** Labels then sit halfway between two steps, in the middle of a group of bars. */
    public void setCenterAxisLabels(boolean enabled) {
        centerAxisLabels = enabled;
    }

    @Override
    protected boolean isCenterAxisLabels() {
        return centerAxisLabels;
    }
}
