// Stand-in for Yandex's map kit: an event told to map listeners; 6 is zoom in, 9 zoom out.
package ru.yandex.yandexmapkit.map;

public class MapEvent {
    public static final int MSG_ZOOM_IN = 6;
    public static final int MSG_ZOOM_OUT = 9;
    private final int msg;

    public MapEvent(int msg) {
        this.msg = msg;
    }

    public int getMsg() {
        return msg;
    }
}
