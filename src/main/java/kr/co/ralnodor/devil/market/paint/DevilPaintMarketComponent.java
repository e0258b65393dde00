/*
 * Provides a finger-drawing surface as a market component. initialize creates a PaintView and adds
 * it full-size to the replaced view, and every other method depends on that view. PaintView
 * records each touch gesture as a Path in its stroke list and redraws the whole list on each draw.
 * isEmpty and clear work on that same list, and saveImage replays it onto an off-screen bitmap of
 * the view's current size before writing it out.
 */
package kr.co.ralnodor.devil.market.paint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import kr.co.ralnodor.devil.WildCardFrameLayout;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.market.MarketComponent;

import org.json.JSONObject;

/**
 * A canvas filling the replaced view that the user draws on with a finger. saveImage writes the
 * strokes on a transparent background to a PNG in the app's pictures folder.
 */
public class DevilPaintMarketComponent extends MarketComponent {

    public interface DevilPaintMarketComponentListener {
        void onSave(JSONObject result);
    }

    PaintView paintView;

    public DevilPaintMarketComponent(Context context, JSONObject marketJson, WildCardMeta meta, WildCardFrameLayout replaceView) {
        super(context, marketJson, meta, replaceView);
    }

    @Override
    public void initialize() {
        super.initialize();
        paintView = new PaintView(context);
        replaceView.addView(paintView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Calls back {r:true, path} with the written file, or {r:false, msg} when the view has no
     * size yet or the file can't be written.
     */
    public void saveImage(DevilPaintMarketComponentListener listener) {
        JSONObject result = new JSONObject();
        try {
            // A view not yet laid out has zero size, and createBitmap rejects that, so the case is
            // reported instead.
            if (paintView.getWidth() <= 0 || paintView.getHeight() <= 0) {
                result.put("r", false).put("msg", "paint view has no size");
            } else {
                // A new ARGB_8888 bitmap starts fully transparent, and only the strokes are drawn
                // onto it, so any background the view shows is left out.
                Bitmap bitmap = Bitmap.createBitmap(paintView.getWidth(), paintView.getHeight(), Bitmap.Config.ARGB_8888);
                paintView.drawStrokes(new Canvas(bitmap));
                // Naming by the current milliseconds gives each save its own file.
                String path = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/paint" + System.currentTimeMillis() + ".png";
                // The stream is closed even if writing throws. An exception skips recycle and the
                // success result and goes to the catch.
                try (FileOutputStream out = new FileOutputStream(path)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                bitmap.recycle();
                result.put("r", true).put("path", path);
            }
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
            // This replaces any partly filled result. getMessage may be null, which String.valueOf
            // turns into "null".
            try {
                result = new JSONObject().put("r", false).put("msg", String.valueOf(e.getMessage()));
            } catch (Exception ignored) {
            }
        }
        // The listener is called once on each path, synchronously on the calling thread.
        listener.onSave(result);
    }

    /**
     * A single tap adds a stroke, so the view counts as non-empty after any touch down.
     */
    public boolean isEmpty() {
        return paintView.strokes.isEmpty();
    }

    public void clear() {
        paintView.strokes.clear();
        // invalidate is needed so the emptied list is redrawn at once.
        paintView.invalidate();
    }

    static class PaintView extends View {

        /**
         * Holds the strokes in drawing order. The one being drawn is also referenced by current,
         * so appending to current changes what is drawn.
         */
        final List<Path> strokes = new ArrayList<>();
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * current is null between gestures, so move events with no down before them are ignored.
         */
        Path current;

        PaintView(Context context) {
            super(context);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            // Sets a 3 dp line, e.g. 3 × 2.0 = 6 px at density 2.0.
            paint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
        }

        void drawStrokes(Canvas canvas) {
            for (Path stroke : strokes)
                canvas.drawPath(stroke, paint);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            drawStrokes(canvas);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Keeps the parents (lists, pagers) from taking the stroke as a scroll.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    current = new Path();
                    current.moveTo(x, y);
                    // A tap alone leaves a dot.
                    current.lineTo(x + 0.1f, y);
                    strokes.add(current);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (current != null) {
                        // Samples batched into this event are added first, so a fast stroke keeps
                        // its curve instead of becoming one straight chord.
                        for (int h = 0; h < event.getHistorySize(); h++)
                            current.lineTo(event.getHistoricalX(h), event.getHistoricalY(h));
                        current.lineTo(x, y);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // The finished path stays in strokes, and only the reference is dropped.
                    current = null;
                    break;
            }
            invalidate();
            // Returning true claims the whole gesture, so the later move and up events arrive
            // here.
            return true;
        }
    }
}
