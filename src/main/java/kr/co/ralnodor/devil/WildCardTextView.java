/*
 * A TextView that can draw a horizontal line across its vertical middle, on top of the text, in
 * the current text colour.
 */
package kr.co.ralnodor.devil;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.TextView;

public class WildCardTextView extends TextView {

    boolean stroke = false;
    Paint strokePaint = null;

    public WildCardTextView(Context context) {
        super(context);
    }

    /**
     * The paint is made only when the line is turned on, with a one dp stroke and the colour at
     * that moment; turning it off keeps the paint, and onDraw skips it.
     */
    public void setStroke(boolean stroke) {
        this.stroke = stroke;
        if(stroke) {
            strokePaint = new Paint();
            strokePaint.setColor(getCurrentTextColor());
            strokePaint.setStrokeWidth(WildCardStatic.dp1);
        }
    }

    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);

        // Keeps the line colour in step with later colour changes; the paint stays null until
        // setStroke(true).
        if(strokePaint != null) {
            strokePaint.setColor(color);
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(stroke) {
            canvas.drawLine(0, getHeight() / 2, getWidth(), getHeight() / 2, strokePaint);
        }
    }

    @Override
    protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
        super.onSizeChanged(xNew, yNew, xOld, yOld);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
