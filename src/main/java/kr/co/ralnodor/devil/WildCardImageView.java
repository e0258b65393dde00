/*
 * A ShapeableImageView that keeps four corner radii and turns them into a rounded-rect Path over
 * its full bounds whenever its size changes. dispatchDraw is overridden with an empty body.
 */
package kr.co.ralnodor.devil;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.google.android.material.imageview.ShapeableImageView;

public class WildCardImageView extends ShapeableImageView {
    Path cornerPath = null;
    float[] cornerPathRadius = null;
    float strokeWidth = 0;

    public WildCardImageView(Context context) {
        super(context);
    }

    public WildCardImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WildCardImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The radii are stored as x/y pairs in addRoundRect order and only become a path at the next
     * size change.
     */
    public void setBorderRoundCorners(float topLeft, float topRight, float bottomRight, float bottomLeft) {
        cornerPathRadius = new float[]{topLeft, topLeft, topRight, topRight, bottomRight, bottomRight, bottomLeft, bottomLeft};
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
    }

    /**
     * Unlike the frame layout, the rect here has no stroke inset and the radii are not clamped.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if(cornerPathRadius != null) {
            cornerPath = new Path();
            cornerPath.addRoundRect( new RectF(0, 0, w, h), cornerPathRadius, Path.Direction.CW);
        }
    }
}
