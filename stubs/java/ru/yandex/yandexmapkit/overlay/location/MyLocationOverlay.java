// Stand-in for Yandex's map kit: the phone's own position, taken from the last GPS fix.
package ru.yandex.yandexmapkit.overlay.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class MyLocationOverlay {
    private final MapController controller;
    private boolean enabled;

    public MyLocationOverlay(MapController controller) {
        this.controller = controller;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        controller.notifyRepaint();
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** The last GPS fix as a point, or null when there is none. */
    public GeoPoint getMyLocationItem() {
        LocationManager lm = (LocationManager) controller.getContext().getSystemService(Context.LOCATION_SERVICE);
        Location l = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        return l == null ? null : new GeoPoint(l.getLatitude(), l.getLongitude());
    }

    /** Centres the map on the phone's position when one is known. */
    public void findMe() {
        GeoPoint me = getMyLocationItem();
        if (me != null)
            controller.setPositionAnimationTo(me);
    }
}
