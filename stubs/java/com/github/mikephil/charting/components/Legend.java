// Stand-in for MPAndroidChart's Legend (library not served here): lays out and draws a square and label per series or slice.
package com.github.mikephil.charting.components;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.List;

public class Legend {
    /**
     * The library's LegendForm also has NONE, EMPTY, DEFAULT, CIRCLE and LINE, and both alignments
     * also have CENTER; this stub offers only the constants listed here.
     */
    public enum LegendForm { SQUARE }
    public enum LegendVerticalAlignment { TOP, BOTTOM }
    public enum LegendHorizontalAlignment { LEFT, RIGHT }
    public enum LegendOrientation { HORIZONTAL, VERTICAL }

    private LegendVerticalAlignment verticalAlignment = LegendVerticalAlignment.BOTTOM;
    private LegendHorizontalAlignment horizontalAlignment = LegendHorizontalAlignment.LEFT;
    private LegendOrientation orientation = LegendOrientation.HORIZONTAL;
    private boolean drawInside;
    private float formSize = 8f, textSize = 10f, xEntrySpace = 6f, yEntrySpace = 0f, yOffset = 3f;
    private static final float X_OFFSET = 5f, FORM_TO_TEXT = 5f;

    public void setVerticalAlignment(LegendVerticalAlignment alignment) {
        verticalAlignment = alignment;
    }

    public void setHorizontalAlignment(LegendHorizontalAlignment alignment) {
        horizontalAlignment = alignment;
    }

    public void setOrientation(LegendOrientation orientation) {
        this.orientation = orientation;
    }

    public LegendOrientation getOrientation() {
        return orientation;
    }

    public LegendVerticalAlignment getVerticalAlignment() {
        return verticalAlignment;
    }

    public LegendHorizontalAlignment getHorizontalAlignment() {
        return horizontalAlignment;
    }

    /** When false, the chart keeps the legend's room free of data. */
    public void setDrawInside(boolean drawInside) {
        this.drawInside = drawInside;
    }

    public boolean isDrawInside() {
        return drawInside;
    }

    /** Squares are the one form this stand-in draws. */
    public void setForm(LegendForm form) {
    }

    public void setFormSize(float size) {
        formSize = size;
    }

    public void setTextSize(float size) {
        // Any size is kept here, whereas the library clamps the text size to 6..24 dp.
        textSize = size;
    }

    public void setXEntrySpace(float space) {
        xEntrySpace = space;
    }

    public void setYEntrySpace(float space) {
        yEntrySpace = space;
    }

    public void setYOffset(float offset) {
        yOffset = offset;
    }

    /**
     * Lays the entries out, in rows that wrap at the area's width when horizontal or one entry a
     * row when vertical, draws them when canvas is not null, and returns the room taken
     * {width, height} in px. Sizes set on the legend are in dp.
     */
    public float[] layout(Canvas canvas, Paint paint, List<Integer> colors, List<String> labels, RectF area, float density) {
        paint.setTextSize(textSize * density);
        paint.setStyle(Paint.Style.FILL);
        float form = formSize * density, gap = FORM_TO_TEXT * density, xSpace = xEntrySpace * density;
        float ySpace = yEntrySpace * density, xOff = X_OFFSET * density, yOff = yOffset * density;
        Paint.FontMetrics fm = paint.getFontMetrics();
        float line = Math.max(form, fm.descent - fm.ascent);
        int n = labels.size();
        float[] widths = new float[n];
        int[] rowOf = new int[n];
        float[] rowWidth = new float[n + 1];
        int row = 0;
        float width = 0f;
        for (int i = 0; i < n; i++) {
            String label = labels.get(i);
            widths[i] = form + (label == null || label.isEmpty() ? 0f : gap + paint.measureText(label));
            boolean wraps = orientation == LegendOrientation.VERTICAL
                    || rowWidth[row] + xSpace + widths[i] > area.width() - 2 * xOff;
            if (i > 0 && wraps) row++;
            rowWidth[row] += (rowWidth[row] > 0 ? xSpace : 0f) + widths[i];
            rowOf[i] = row;
            width = Math.max(width, rowWidth[row]);
        }
        int rows = n == 0 ? 0 : row + 1;
        float height = rows * line + Math.max(0, rows - 1) * ySpace;
        if (canvas != null && n > 0) {
            float top = verticalAlignment == LegendVerticalAlignment.TOP ? area.top + yOff : area.bottom - yOff - height;
            float x = 0f;
            for (int i = 0; i < n; i++) {
                if (i == 0 || rowOf[i] != rowOf[i - 1]) {
                    float w = orientation == LegendOrientation.VERTICAL ? width : rowWidth[rowOf[i]];
                    x = horizontalAlignment == LegendHorizontalAlignment.LEFT ? area.left + xOff : area.right - xOff - w;
                }
                float y = top + rowOf[i] * (line + ySpace);
                paint.setColor(colors.get(i));
                canvas.drawRect(x, y + (line - form) / 2f, x + form, y + (line + form) / 2f, paint);
                // Labels are always drawn black in this stub, while the library draws them in the
                // legend's text color, which setTextColor can change.
                paint.setColor(Color.BLACK);
                if (labels.get(i) != null) {
                    canvas.drawText(labels.get(i), x + form + gap, y + line / 2f - (fm.ascent + fm.descent) / 2f, paint);
                }
                x += widths[i] + xSpace;
            }
        }
        return new float[]{n == 0 ? 0f : width + 2 * xOff, n == 0 ? 0f : height + 2 * yOff};
    }
}
