// Stand-in for Naver's ImageCropView (library not served here): shows a photo under a crop frame of a set aspect ratio, moved by dragging, and crops to it.
package com.naver.android.helloyako.imagecrop.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class ImageCropView extends ImageView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap bitmap;
    private int ratioWidth = 1, ratioHeight = 1;
    /** The frame's center, in bitmap pixels. */
    private float centerX, centerY;
    private float lastX, lastY;

    public ImageCropView(Context context) {
        this(context, null);
    }

    public ImageCropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
    }

    public void setAspectRatio(int width, int height) {
        if (width <= 0 || height <= 0) return;
        ratioWidth = width;
        ratioHeight = height;
        invalidate();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        if (bm != null) {
            centerX = bm.getWidth() / 2f;
            centerY = bm.getHeight() / 2f;
        }
        super.setImageBitmap(bm);
    }

    /** The largest rect of the aspect ratio that fits in the bitmap, around the frame's center. */
    private Rect cropRect() {
        int bw = bitmap.getWidth(), bh = bitmap.getHeight();
        int w = bw, h = Math.round(bw * (float) ratioHeight / ratioWidth);
        if (h > bh) {
            h = bh;
            w = Math.max(1, Math.min(bw, Math.round(bh * (float) ratioWidth / ratioHeight)));
        }
        h = Math.max(1, h);
        int left = Math.max(0, Math.min(bw - w, Math.round(centerX - w / 2f)));
        int top = Math.max(0, Math.min(bh - h, Math.round(centerY - h / 2f)));
        return new Rect(left, top, left + w, top + h);
    }

    /** The part of the photo inside the frame, or null before a photo is set. */
    public Bitmap getCroppedImage() {
        if (bitmap == null) return null;
        Rect r = cropRect();
        return Bitmap.createBitmap(bitmap, r.left, r.top, r.width(), r.height());
    }

    /** The frame in view coordinates. */
    private RectF frameOnScreen() {
        Drawable d = getDrawable();
        RectF frame = new RectF(cropRect());
        float sx = d.getIntrinsicWidth() / (float) bitmap.getWidth(), sy = d.getIntrinsicHeight() / (float) bitmap.getHeight();
        frame.set(frame.left * sx, frame.top * sy, frame.right * sx, frame.bottom * sy);
        getImageMatrix().mapRect(frame);
        frame.offset(getPaddingLeft(), getPaddingTop());
        return frame;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || getDrawable() == null) return;
        RectF frame = frameOnScreen();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(150, 0, 0, 0));
        canvas.drawRect(0, 0, getWidth(), frame.top, paint);
        canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        paint.setColor(Color.WHITE);
        canvas.drawRect(frame, paint);
    }

    /** Dragging moves the frame over the photo. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // In this stub a drag moves the frame over a fixed photo, and there is no pinch zoom; the
        // library instead pans and zooms the photo under a fixed crop frame.
        if (bitmap == null || getDrawable() == null) return super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            Rect crop = cropRect();
            float scale = crop.width() / Math.max(1f, frameOnScreen().width());
            centerX = crop.exactCenterX() + (event.getX() - lastX) * scale;
            centerY = crop.exactCenterY() + (event.getY() - lastY) * scale;
            invalidate();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            performClick();
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }
}
