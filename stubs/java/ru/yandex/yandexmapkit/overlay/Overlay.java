// Stand-in for Yandex's map kit: a layer of marks.
package ru.yandex.yandexmapkit.overlay;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.MapController;

public class Overlay {
    private final MapController controller;
    private final List<OverlayItem> items = new ArrayList<OverlayItem>();

    public Overlay(MapController controller) {
        this.controller = controller;
    }

    public void addOverlayItem(OverlayItem item) {
        items.add(item);
        controller.notifyRepaint();
    }

    public List<OverlayItem> getOverlayItems() {
        return items;
    }

    public void clearOverlayItems() {
        items.clear();
        controller.notifyRepaint();
    }
}
