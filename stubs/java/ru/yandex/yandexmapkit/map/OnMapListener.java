// Stand-in for Yandex's map kit: a listener of map events.
package ru.yandex.yandexmapkit.map;

public interface OnMapListener {
    void onMapActionEvent(MapEvent event);
}
