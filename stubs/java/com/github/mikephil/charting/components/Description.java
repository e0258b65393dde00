// Stand-in for MPAndroidChart's Description (library not served here): the chart's description switch; this stand-in has no description text to draw.
package com.github.mikephil.charting.components;

public class Description {
    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
