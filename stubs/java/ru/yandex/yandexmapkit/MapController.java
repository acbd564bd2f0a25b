// Stand-in for Yandex's map kit: keeps the map's centre and zoom and tells listeners of changes.
package ru.yandex.yandexmapkit;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.map.MapEvent;
import ru.yandex.yandexmapkit.map.OnMapListener;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class MapController {
    public static final float MAX_ZOOM = 17;
    private final MapView view;
    private final OverlayManager overlayManager;
    private final List<OnMapListener> listeners = new ArrayList<OnMapListener>();
    private GeoPoint center = new GeoPoint(55.75, 37.62);
    private float zoom = 10;

    MapController(MapView view) {
        this.view = view;
        overlayManager = new OverlayManager(this);
    }

    public Context getContext() {
        return view.getContext();
    }

    public OverlayManager getOverlayManager() {
        return overlayManager;
    }

    public void addMapListener(OnMapListener listener) {
        listeners.add(listener);
    }

    /** Zooms so that the span in degrees fits the view. */
    public void setZoomToSpan(double latSpan, double lonSpan) {
        double span = Math.max(Math.max(latSpan, lonSpan), 1e-6);
        double pixels = Math.max(Math.min(view.getWidth(), view.getHeight()), 256);
        zoom = (float) Math.max(0, Math.min(MAX_ZOOM, Math.floor(Math.log(pixels * 360 / 256 / span) / Math.log(2))));
        notifyRepaint();
    }

    /**
     * The centre jumps to the point at once here, whereas the map kit's method of this name moves
     * the map there with an animation.
     */
    public void setPositionAnimationTo(GeoPoint point) {
        center = point;
        notifyRepaint();
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    public void notifyRepaint() {
        view.postInvalidate();
    }

    public float getZoomCurrent() {
        return zoom;
    }

    public void setZoomCurrent(float zoom) {
        this.zoom = zoom;
        notifyRepaint();
    }

    /** A zoom button: one step in or out, then the listeners hear event 6 or 9. */
    void zoomBy(int step) {
        setZoomCurrent(Math.max(0, Math.min(MAX_ZOOM, zoom + step)));
        MapEvent event = new MapEvent(step > 0 ? MapEvent.MSG_ZOOM_IN : MapEvent.MSG_ZOOM_OUT);
        for (OnMapListener l : new ArrayList<OnMapListener>(listeners))
            l.onMapActionEvent(event);
    }
}
