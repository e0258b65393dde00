// Stand-in for MPAndroidChart's data set interface (library not served here): what a chart reads from a data set.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

import java.util.List;

public interface IDataSet<T extends Entry> {
    List<T> getEntries();

    String getLabel();

    /** The color of the entry at index, cycling through the set's colors. */
    int getColor(int index);
}
