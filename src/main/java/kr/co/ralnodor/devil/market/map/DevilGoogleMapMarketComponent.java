/*
 * Wraps a map view as a market component so script code can place markers and circles, move the
 * camera and receive events. initialize must run first: it creates mapView, wires its marker-click
 * and camera-idle callbacks to fire, and adds it full-size to the replaced view, and every other
 * method here uses mapView. Markers and circles live in key-indexed maps so later calls can find,
 * replace or remove them. Events are routed by name through the listeners map.
 */
package kr.co.ralnodor.devil.market.map;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

import kr.co.ralnodor.devil.WildCardFrameLayout;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.core.javascript.RhinoUtil;
import kr.co.ralnodor.devil.market.MarketComponent;

import mapstub.StubMapView;

import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;

/**
 * A map filling the replaced view. Markers ({key, lat, lng, title}) and circles ({key, lat, lng,
 * radius in metres, color}) are kept by key, and adding under a key already used replaces that
 * one. Listeners: "click" gets {key, lat, lng, title} for a tapped marker, "camera" gets {lat,
 * lng, zoom} after each camera move.
 */
public class DevilGoogleMapMarketComponent extends MarketComponent {

    public interface MapViewListener {
        void onEvent(JSONObject result);
    }

    StubMapView mapView;
    /**
     * Maps each key to the marker now on the map. Each marker's tag holds the same key, so a click
     * can report it.
     */
    Map<String, StubMapView.Marker> markers = new HashMap<>();
    Map<String, StubMapView.Circle> circles = new HashMap<>();
    /**
     * Holds one listener per event name, and registering again under a name replaces the earlier
     * one.
     */
    Map<String, MapViewListener> listeners = new HashMap<>();

    public DevilGoogleMapMarketComponent(Context context, JSONObject marketJson, WildCardMeta meta, WildCardFrameLayout replaceView) {
        super(context, marketJson, meta, replaceView);
    }

    @Override
    public void initialize() {
        super.initialize();
        mapView = new StubMapView(context);
        mapView.setOnMarkerClickListener(new StubMapView.OnMarkerClickListener() {
            @Override
            public void onMarkerClick(StubMapView.Marker marker) {
                try {
                    // JSONObject.put throws for a non-finite number. The catch below passes that
                    // to the handler instead of letting it escape the map's callback.
                    fire("click", new JSONObject().put("key", marker.getTag())
                            .put("lat", marker.getLatitude()).put("lng", marker.getLongitude())
                            .put("title", marker.getTitle()));
                } catch (Exception e) {
                    DevilExceptionHandler.handle(e);
                }
            }
        });
        mapView.setOnCameraIdleListener(new StubMapView.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                try {
                    fire("camera", new JSONObject().put("lat", mapView.getCameraLatitude())
                            .put("lng", mapView.getCameraLongitude()).put("zoom", mapView.getCameraZoom()));
                } catch (Exception e) {
                    DevilExceptionHandler.handle(e);
                }
            }
        });
        replaceView.addView(mapView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * An event with no listener registered under its name is dropped.
     */
    void fire(String name, JSONObject result) {
        MapViewListener listener = listeners.get(name);
        if (listener != null)
            listener.onEvent(result);
    }

    public void setMapViewListener(String callbackName, MapViewListener listener) {
        listeners.put(callbackName, listener);
    }

    public void addMarker(NativeObject markerInfo) {
        JSONObject json = RhinoUtil.toJsonObject(markerInfo);
        // A missing key becomes the empty string, so all keyless markers share one slot and each
        // replaces the last.
        String key = json.optString("key");
        // Removing first turns adding under a used key into a replacement, so the old marker
        // doesn't stay on the map untracked.
        removeMarker(key);
        // A missing lat or lng gives NaN from optDouble, and a missing title passes null.
        StubMapView.Marker marker = mapView.addMarker(json.optDouble("lat"), json.optDouble("lng"), json.optString("title", null));
        marker.setTag(key);
        markers.put(key, marker);
    }

    /**
     * Moves the marker with that key and changes its title where given; an unknown key adds it.
     */
    public void updateMarker(NativeObject markerInfo) {
        JSONObject json = RhinoUtil.toJsonObject(markerInfo);
        // Looks up by key only. A marker with an unknown key goes through addMarker, which uses
        // the full info, not just the fields given here.
        StubMapView.Marker marker = markers.get(json.optString("key"));
        if (marker == null) {
            addMarker(markerInfo);
            return;
        }
        // The position moves only when both coordinates are present, and one alone is ignored.
        if (json.has("lat") && json.has("lng"))
            marker.setPosition(json.optDouble("lat"), json.optDouble("lng"));
        if (json.has("title"))
            marker.setTitle(json.optString("title"));
    }

    public void removeMarker(String key) {
        StubMapView.Marker marker = markers.remove(key);
        if (marker != null)
            marker.remove();
    }

    public void addCircle(NativeObject circleInfo) {
        JSONObject json = RhinoUtil.toJsonObject(circleInfo);
        String key = json.optString("key");
        removeCircle(key);
        // Circles default to blue. A given color must be a string Color.parseColor accepts, such
        // as "#ff0000", or it throws IllegalArgumentException out of this method.
        int color = Color.BLUE;
        if (json.has("color"))
            color = Color.parseColor(json.optString("color"));
        // A missing radius becomes 0 metres.
        circles.put(key, mapView.addCircle(json.optDouble("lat"), json.optDouble("lng"), json.optDouble("radius", 0), color));
    }

    public void removeCircle(String key) {
        StubMapView.Circle circle = circles.remove(key);
        if (circle != null)
            circle.remove();
    }

    /**
     * Moves the camera to {lat, lng}; zoom stays as it is unless given.
     */
    public void camera(NativeObject cameraInfo) {
        JSONObject json = RhinoUtil.toJsonObject(cameraInfo);
        // Each missing field falls back to the current camera value, so {zoom: 15} only zooms and
        // keeps the centre.
        mapView.moveCamera(json.optDouble("lat", mapView.getCameraLatitude()), json.optDouble("lng", mapView.getCameraLongitude()),
                (float) json.optDouble("zoom", mapView.getCameraZoom()));
    }
}
