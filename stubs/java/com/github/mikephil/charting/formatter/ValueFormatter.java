// Stand-in for MPAndroidChart's ValueFormatter (library not served here): turns a value or axis position into its label.
package com.github.mikephil.charting.formatter;

import java.util.Locale;

public abstract class ValueFormatter {
    /** By default one decimal, without a trailing ".0". */
    public String getFormattedValue(float value) {
        if (value == Math.rint(value)) return String.valueOf((long) value);
        return String.format(Locale.US, "%.1f", value);
    }
}
