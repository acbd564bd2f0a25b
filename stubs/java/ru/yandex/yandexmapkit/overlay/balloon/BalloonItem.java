// Stand-in for Yandex's map kit: the text shown beside a mark.
package ru.yandex.yandexmapkit.overlay.balloon;

import android.content.Context;

import ru.yandex.yandexmapkit.utils.GeoPoint;

public class BalloonItem {
    private String text = "";

    public BalloonItem(Context context, GeoPoint point) {
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
