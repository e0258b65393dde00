// Stand-in for MPAndroidChart's ILineDataSet (library not served here): a data set a line chart draws, with its line style.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;

public interface ILineDataSet extends IDataSet<Entry> {
    LineDataSet.Mode getMode();

    float getCubicIntensity();

    /** Line width in dp. */
    float getLineWidth();

    int getCircleColor();

    int getCircleHoleColor();

    /** Radius of the hole inside each point's circle, in dp. */
    float getCircleHoleRadius();
}
