// Stand-in for MPAndroidChart's BarData (library not served here): bar series, their width, and grouping side by side.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarData extends ChartData<IBarDataSet> {
    private float barWidth = 0.85f;

    public BarData(List<IBarDataSet> dataSets) {
        super(dataSets);
    }

    /** Width of one bar in x units. */
    public void setBarWidth(float barWidth) {
        this.barWidth = barWidth;
    }

    public float getBarWidth() {
        return barWidth;
    }

    /** Width of one group: every set's bar with its space, plus the space between groups. */
    public float getGroupWidth(float groupSpace, float barSpace) {
        return getDataSets().size() * (barWidth + barSpace) + groupSpace;
    }

    /**
     * Moves the i-th bar of every set into the i-th group, which starts at fromX + i * group
     * width, so the sets stand side by side instead of on top of each other.
     */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        if (getDataSets().size() < 2) {
            throw new IllegalArgumentException("BarData needs at least 2 data sets to group bars");
        }
        int groups = 0;
        for (IBarDataSet set : getDataSets()) groups = Math.max(groups, set.getEntries().size());
        float groupWidth = getGroupWidth(groupSpace, barSpace);
        for (int i = 0; i < groups; i++) {
            float x = fromX + i * groupWidth + groupSpace / 2f;
            for (IBarDataSet set : getDataSets()) {
                x += barSpace / 2f;
                if (i < set.getEntries().size()) set.getEntries().get(i).setX(x + barWidth / 2f);
                x += barWidth + barSpace / 2f;
            }
        }
        notifyDataChanged();
    }
}
