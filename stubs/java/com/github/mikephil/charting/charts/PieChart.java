// Stand-in for MPAndroidChart's PieChart (library not served here): draws slices with labels and percent values, a hole, tap selection and drag rotation.
package com.github.mikephil.charting.charts;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.List;

public class PieChart extends Chart {
    private boolean usePercentValues, drawHole = true, drawCenterText = true;
    private boolean rotationEnabled = true, highlightPerTapEnabled = true;
    private String centerText = "";
    private int holeColor = Color.WHITE, transparentCircleColor = Color.WHITE, transparentCircleAlpha = 100;
    private float holeRadius = 50f, transparentCircleRadius = 55f;
    private float rotationAngle = 270f, friction = 0.9f, phase = 1f;
    private int entryLabelColor = Color.WHITE;
    private float entryLabelTextSize = 13f;
    private float centerX, centerY, radius;
    private float downX, downY, lastAngle, angularVelocity;
    private boolean dragging;
    private long lastMoveTime;

    public PieChart(Context context) {
        super(context);
    }

    /** Slice values are then shown as their share of the total, in percent. */
    public void setUsePercentValues(boolean enabled) {
        usePercentValues = enabled;
    }

    /** After a drag the pie keeps turning, its speed multiplied by this on every frame (0 stops at once). */
    public void setDragDecelerationFrictionCoef(float coefficient) {
        friction = Math.max(0f, Math.min(0.999f, coefficient));
    }

    public void setCenterText(String text) {
        centerText = text == null ? "" : text;
    }

    public void setDrawCenterText(boolean enabled) {
        drawCenterText = enabled;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
    }

    public void setHoleColor(int color) {
        holeColor = color;
    }

    public void setTransparentCircleColor(int color) {
        transparentCircleColor = color;
    }

    public void setTransparentCircleAlpha(int alpha) {
        transparentCircleAlpha = alpha;
    }

    /** In percent of the pie's radius. */
    public void setHoleRadius(float percent) {
        holeRadius = percent;
    }

    /** In percent of the pie's radius. */
    public void setTransparentCircleRadius(float percent) {
        transparentCircleRadius = percent;
    }

    /** Where the first slice starts, in degrees clockwise from 3 o'clock. */
    public void setRotationAngle(float angle) {
        rotationAngle = angle;
    }

    public void setRotationEnabled(boolean enabled) {
        rotationEnabled = enabled;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        highlightPerTapEnabled = enabled;
    }

    public void setEntryLabelColor(int color) {
        entryLabelColor = color;
    }

    /** In dp. */
    public void setEntryLabelTextSize(float size) {
        entryLabelTextSize = size;
    }

    public void setData(PieData data) {
        this.data = data;
        highlight = null;
        invalidate();
    }

    /** Selects the slices at these highlights' x (the slice index); null clears the selection. */
    public void highlightValues(Highlight[] highlights) {
        // Only the first highlight is kept, so at most one slice stands out, while MPAndroidChart
        // keeps and shifts every slice that is passed in.
        highlight = highlights == null || highlights.length == 0 ? null : highlights[0];
        invalidate();
    }

    /** Grows the slices from nothing to their full sweep. */
    public void animateY(int durationMillis, TimeInterpolator easing) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.setInterpolator(easing);
        animator.addUpdateListener(a -> {
            phase = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void legendEntries(List<Integer> colors, List<String> labels) {
        PieDataSet set = ((PieData) data).getDataSet();
        for (int i = 0; i < set.getEntries().size(); i++) {
            colors.add(set.getColor(i));
            labels.add(set.getEntries().get(i).getLabel());
        }
    }

    private float total(List<PieEntry> entries) {
        float total = 0f;
        for (PieEntry e : entries) total += Math.abs(e.getY());
        return total;
    }

    @Override
    protected void drawChart(Canvas canvas) {
        PieData pieData = (PieData) data;
        PieDataSet set = pieData.getDataSet();
        List<PieEntry> entries = set.getEntries();
        float shift = dp(set.getSelectionShift());
        centerX = content.centerX();
        centerY = content.centerY();
        radius = Math.min(content.width(), content.height()) / 2f - shift;
        float total = total(entries);
        if (radius <= 0 || total <= 0) return;
        float gap = (float) Math.toDegrees(dp(set.getSliceSpace()) / radius);
        float angle = rotationAngle;
        float holePx = drawHole ? radius * holeRadius / 100f : 0f;
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < entries.size(); i++) {
            float sweep = Math.abs(entries.get(i).getY()) / total * 360f * phase;
            float mid = (float) Math.toRadians(angle + sweep / 2f);
            float dx = 0f, dy = 0f;
            if (highlight != null && (int) highlight.getX() == i) {
                dx = (float) Math.cos(mid) * shift;
                dy = (float) Math.sin(mid) * shift;
            }
            paint.setColor(set.getColor(i));
            RectF oval = new RectF(centerX - radius + dx, centerY - radius + dy, centerX + radius + dx, centerY + radius + dy);
            float gapHere = sweep > gap ? gap : 0f;
            canvas.drawArc(oval, angle + gapHere / 2f, sweep - gapHere, true, paint);
            angle += sweep;
        }
        if (drawHole) {
            paint.setColor(transparentCircleColor);
            paint.setAlpha(transparentCircleAlpha);
            canvas.drawCircle(centerX, centerY, radius * transparentCircleRadius / 100f, paint);
            paint.setColor(holeColor);
            canvas.drawCircle(centerX, centerY, holePx, paint);
        }
        angle = rotationAngle;
        float labelRadius = drawHole ? (radius + holePx) / 2f : radius * 0.6f;
        for (int i = 0; i < entries.size(); i++) {
            PieEntry e = entries.get(i);
            float sweep = Math.abs(e.getY()) / total * 360f * phase;
            double mid = Math.toRadians(angle + sweep / 2f);
            angle += sweep;
            if (sweep <= 0f) continue;
            float x = centerX + (float) Math.cos(mid) * labelRadius, y = centerY + (float) Math.sin(mid) * labelRadius;
            float value = usePercentValues ? Math.abs(e.getY()) / total * 100f : e.getY();
            paint.setColor(pieData.getValueTextColor());
            paint.setTextSize(dp(pieData.getValueTextSize()));
            canvas.drawText(pieData.getValueFormatter().getFormattedValue(value), x, y + paint.getTextSize(), paint);
            if (e.getLabel() != null) {
                paint.setColor(entryLabelColor);
                paint.setTextSize(dp(entryLabelTextSize));
                canvas.drawText(e.getLabel(), x, y, paint);
            }
        }
        if (drawHole && drawCenterText && !centerText.isEmpty()) {
            paint.setColor(Color.BLACK);
            paint.setTextSize(dp(12));
            canvas.drawText(centerText, centerX, centerY - (paint.descent() + paint.ascent()) / 2f, paint);
        }
        paint.setTextAlign(Paint.Align.LEFT);
    }

    private float angleOf(float x, float y) {
        float degrees = (float) Math.toDegrees(Math.atan2(y - centerY, x - centerX));
        return (degrees + 360f) % 360f;
    }

    /** A tap on a slice selects it (again clears it); a drag turns the pie, which then slows down by the friction. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                lastAngle = angleOf(x, y);
                lastMoveTime = event.getEventTime();
                angularVelocity = 0f;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (!dragging && Math.hypot(x - downX, y - downY) > slop) dragging = rotationEnabled;
                if (dragging) {
                    float now = angleOf(x, y), delta = ((now - lastAngle + 540f) % 360f) - 180f;
                    long elapsed = Math.max(1, event.getEventTime() - lastMoveTime);
                    angularVelocity = delta / elapsed * 16f;
                    rotationAngle += delta;
                    lastAngle = now;
                    lastMoveTime = event.getEventTime();
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    postOnAnimation(this::decelerate);
                } else if (data != null && highlightPerTapEnabled) {
                    performClick();
                    tap(x, y);
                }
                return true;
            default:
                return true;
        }
    }

    private void decelerate() {
        angularVelocity *= friction;
        if (Math.abs(angularVelocity) < 0.05f) return;
        rotationAngle += angularVelocity;
        invalidate();
        postOnAnimation(this::decelerate);
    }

    private void tap(float x, float y) {
        float distance = (float) Math.hypot(x - centerX, y - centerY);
        List<PieEntry> entries = ((PieData) data).getDataSet().getEntries();
        float total = total(entries);
        int hit = -1;
        if (distance <= radius && (!drawHole || distance >= radius * holeRadius / 100f) && total > 0) {
            float angle = (angleOf(x, y) - rotationAngle % 360f + 720f) % 360f;
            for (int i = 0; i < entries.size() && hit < 0; i++) {
                angle -= Math.abs(entries.get(i).getY()) / total * 360f * phase;
                if (angle < 0f) hit = i;
            }
        }
        if (hit < 0 || (highlight != null && (int) highlight.getX() == hit)) {
            if (highlight != null) select(null, null);
        } else {
            select(new Highlight(hit, 0), entries.get(hit));
        }
    }
}
