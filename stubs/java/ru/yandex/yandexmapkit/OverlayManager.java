// Stand-in for Yandex's map kit: the map's layers, the phone's own position first.
package ru.yandex.yandexmapkit;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.location.MyLocationOverlay;

public class OverlayManager {
    private final MyLocationOverlay myLocation;
    final List<Overlay> overlays = new ArrayList<Overlay>();

    OverlayManager(MapController controller) {
        myLocation = new MyLocationOverlay(controller);
    }

    public MyLocationOverlay getMyLocation() {
        return myLocation;
    }

    public void addOverlay(Overlay overlay) {
        overlays.add(overlay);
    }
}
