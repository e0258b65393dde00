// Plain stand-in for a map renderer (Google's maps package is not served): no tiles, markers and circles drawn as shapes on a Web Mercator camera.
package mapstub;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps markers, circles and a camera (centre and zoom). A tap on a marker reports it, a drag
 * pans the camera and reports the move when the finger lifts, and moveCamera reports the move
 * on the main thread.
 */
public class StubMapView extends View {

    public interface OnMarkerClickListener {
        /**
         * In Google Maps this listener returns a boolean that decides whether the default info
         * window and camera move follow the tap; here it returns nothing, and neither ever
         * happens.
         */
        void onMarkerClick(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public class Marker {
        double lat, lng;
        String title;
        Object tag;

        public void setPosition(double lat, double lng) { this.lat = lat; this.lng = lng; invalidate(); }
        public double getLatitude() { return lat; }
        public double getLongitude() { return lng; }
        public void setTitle(String title) { this.title = title; invalidate(); }
        public String getTitle() { return title; }
        public void setTag(Object tag) { this.tag = tag; }
        public Object getTag() { return tag; }
        public void remove() { markers.remove(this); invalidate(); }
    }

    public class Circle {
        double lat, lng, radius;
        int color;

        public void setCenter(double lat, double lng) { this.lat = lat; this.lng = lng; invalidate(); }
        public void setRadius(double radius) { this.radius = radius; invalidate(); }
        public void remove() { circles.remove(this); invalidate(); }
    }

    final List<Marker> markers = new ArrayList<>();
    final List<Circle> circles = new ArrayList<>();
    double cameraLat = 0, cameraLng = 0;
    float cameraZoom = 15;
    OnMarkerClickListener markerClickListener;
    OnCameraIdleListener cameraIdleListener;

    final float density;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    float downX, downY, lastX, lastY;
    boolean dragging;

    public StubMapView(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        setBackgroundColor(Color.rgb(0xE4, 0xEC, 0xF0));
    }

    public Marker addMarker(double lat, double lng, String title) {
        Marker marker = new Marker();
        marker.lat = lat;
        marker.lng = lng;
        marker.title = title;
        markers.add(marker);
        invalidate();
        return marker;
    }

    /** radius in metres */
    public Circle addCircle(double lat, double lng, double radius, int color) {
        Circle circle = new Circle();
        circle.lat = lat;
        circle.lng = lng;
        circle.radius = radius;
        // This one colour is both the fill, drawn at alpha 0x40 whatever its own alpha, and the
        // opaque stroke. Google Maps takes the fill and stroke colours separately.
        circle.color = color;
        circles.add(circle);
        invalidate();
        return circle;
    }

    public void moveCamera(double lat, double lng, float zoom) {
        cameraLat = lat;
        cameraLng = lng;
        // The zoom is kept as given, while Google Maps clamps it to the map's zoom range.
        cameraZoom = zoom;
        invalidate();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
            }
        });
    }

    public double getCameraLatitude() { return cameraLat; }
    public double getCameraLongitude() { return cameraLng; }
    public float getCameraZoom() { return cameraZoom; }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) { markerClickListener = listener; }
    public void setOnCameraIdleListener(OnCameraIdleListener listener) { cameraIdleListener = listener; }

    double worldSize() { return 256 * density * Math.pow(2, cameraZoom); }
    double worldX(double lng) { return (lng + 180) / 360 * worldSize(); }
    double worldY(double lat) {
        double sin = Math.sin(Math.toRadians(lat));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize();
    }
    float screenX(double lng) { return (float) (worldX(lng) - worldX(cameraLng) + getWidth() / 2.0); }
    float screenY(double lat) { return (float) (worldY(lat) - worldY(cameraLat) + getHeight() / 2.0); }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Circle c : circles) {
            double metresPerPixel = Math.cos(Math.toRadians(c.lat)) * 2 * Math.PI * 6378137 / worldSize();
            float r = (float) (c.radius / metresPerPixel);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(c.color);
            paint.setAlpha(0x40);
            canvas.drawCircle(screenX(c.lng), screenY(c.lat), r, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2 * density);
            paint.setAlpha(0xFF);
            canvas.drawCircle(screenX(c.lng), screenY(c.lat), r, paint);
        }
        paint.setTextSize(12 * density);
        paint.setTextAlign(Paint.Align.CENTER);
        for (Marker m : markers) {
            float x = screenX(m.lng), y = screenY(m.lat);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(x, y, 9 * density, paint);
            paint.setColor(Color.rgb(0xD3, 0x2F, 0x2F));
            canvas.drawCircle(x, y, 7 * density, paint);
            // The title is always drawn under the marker, whereas Google Maps shows it only in an
            // info window after a tap.
            if (m.title != null) {
                paint.setColor(Color.rgb(0x21, 0x21, 0x21));
                canvas.drawText(m.title, x, y + 24 * density, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        // Only one pointer is tracked, so there is no pinch zoom, rotation or fling as in Google
        // Maps.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                downX = lastX = x;
                downY = lastY = y;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.hypot(x - downX, y - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop())
                    dragging = true;
                if (dragging) {
                    double wx = worldX(cameraLng) - (x - lastX);
                    double wy = worldY(cameraLat) - (y - lastY);
                    cameraLng = wx / worldSize() * 360 - 180;
                    cameraLat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / worldSize()))));
                    lastX = x;
                    lastY = y;
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
                } else {
                    // The nearest marker within 24dp of the tap, the last added on a tie.
                    Marker hit = null;
                    double best = 24 * density;
                    for (Marker m : markers) {
                        double d = Math.hypot(screenX(m.lng) - x, screenY(m.lat) - y);
                        if (d <= best) {
                            best = d;
                            hit = m;
                        }
                    }
                    if (hit != null && markerClickListener != null) markerClickListener.onMarkerClick(hit);
                }
                break;
        }
        return true;
    }
}
