// Stand-in for MPAndroidChart's LineChart (library not served here): draws each data set as a straight or cubic line with a circle per point.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public class LineChart extends BarLineChartBase {
    /**
     * One fixed radius in dp is used for every point here, while MPAndroidChart reads the circle
     * radius from each data set, where it defaults to 4 dp.
     */
    private static final float CIRCLE_RADIUS = 4f;

    public LineChart(Context context) {
        super(context);
    }

    @Override
    protected void drawData(Canvas canvas, boolean drawValues) {
        List<?> sets = data.getDataSets();
        for (int s = 0; s < sets.size(); s++) {
            ILineDataSet set = (ILineDataSet) sets.get(s);
            // A value that is not a number breaks the line into runs.
            List<float[]> run = new ArrayList<>();
            for (Entry e : set.getEntries()) {
                if (Float.isNaN(e.getY())) {
                    drawRun(canvas, set, run);
                    run.clear();
                } else {
                    run.add(new float[]{px(e.getX()), py(e.getY())});
                }
            }
            drawRun(canvas, set, run);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(dp(data.getValueTextSize()));
            paint.setTextAlign(Paint.Align.CENTER);
            for (Entry e : set.getEntries()) {
                if (Float.isNaN(e.getY())) continue;
                float x = px(e.getX()), y = py(e.getY());
                if (isHighlighted(s, e)) {
                    paint.setColor(Color.rgb(255, 187, 115));
                    paint.setStrokeWidth(dp(1));
                    canvas.drawLine(x, content.top, x, content.bottom, paint);
                    canvas.drawLine(content.left, y, content.right, y, paint);
                }
                paint.setColor(set.getCircleColor());
                canvas.drawCircle(x, y, dp(CIRCLE_RADIUS), paint);
                if (set.getCircleHoleRadius() < CIRCLE_RADIUS) {
                    paint.setColor(set.getCircleHoleColor());
                    canvas.drawCircle(x, y, dp(set.getCircleHoleRadius()), paint);
                }
                String text = drawValues ? data.getValueFormatter().getFormattedValue(e.getY()) : "";
                if (text.isEmpty()) continue;
                paint.setColor(data.getValueTextColor());
                canvas.drawText(text, x, y - dp(CIRCLE_RADIUS + 3), paint);
            }
            paint.setTextAlign(Paint.Align.LEFT);
        }
    }

    private void drawRun(Canvas canvas, ILineDataSet set, List<float[]> points) {
        if (points.size() < 2) return;
        Path path = new Path();
        path.moveTo(points.get(0)[0], points.get(0)[1]);
        float k = set.getCubicIntensity();
        for (int i = 1; i < points.size(); i++) {
            float[] cur = points.get(i);
            if (set.getMode() != LineDataSet.Mode.CUBIC_BEZIER) {
                path.lineTo(cur[0], cur[1]);
                continue;
            }
            float[] prev = points.get(i - 1), before = points.get(Math.max(i - 2, 0));
            float[] next = points.get(Math.min(i + 1, points.size() - 1));
            path.cubicTo(prev[0] + (cur[0] - before[0]) * k, prev[1] + (cur[1] - before[1]) * k,
                    cur[0] - (next[0] - prev[0]) * k, cur[1] - (next[1] - prev[1]) * k, cur[0], cur[1]);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(set.getLineWidth()));
        paint.setColor(set.getColor(0));
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);
    }
}
