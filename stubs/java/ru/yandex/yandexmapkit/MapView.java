// Stand-in for Yandex's map kit (a renderer and tile service no registry serves): a blank area
// with each mark's drawable and balloon text drawn at its point, the phone's position as a dot,
// and "+"/"-" zoom buttons. No tiles.
package ru.yandex.yandexmapkit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class MapView extends FrameLayout {
    private final MapController controller;
    private final LinearLayout zoomButtons;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setBackgroundColor(Color.rgb(236, 239, 226));
        controller = new MapController(this);
        zoomButtons = new LinearLayout(context);
        zoomButtons.setOrientation(LinearLayout.VERTICAL);
        zoomButtons.addView(zoomButton("+", 1));
        zoomButtons.addView(zoomButton("-", -1));
        zoomButtons.setVisibility(GONE);
        addView(zoomButtons, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.RIGHT | Gravity.CENTER_VERTICAL));
    }

    private Button zoomButton(String text, final int step) {
        Button b = new Button(getContext());
        b.setText(text);
        b.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.zoomBy(step);
            }
        });
        return b;
    }

    public MapController getMapController() {
        return controller;
    }

    public void showBuiltInScreenButtons(boolean show) {
        zoomButtons.setVisibility(show ? VISIBLE : GONE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Pixels per degree at this zoom, as on a 256-pixel world tile.
        double scale = 256 * Math.pow(2, controller.getZoomCurrent()) / 360;
        GeoPoint c = controller.getMapCenter();
        paint.setTextSize(28);
        for (Overlay overlay : controller.getOverlayManager().overlays) {
            for (OverlayItem item : overlay.getOverlayItems()) {
                int x = (int) (getWidth() / 2 + (item.getGeoPoint().getLon() - c.getLon()) * scale);
                // Latitude is placed linearly here, unlike the Mercator projection the real map
                // kit draws in, so marks far north or south of the centre are drawn away from
                // their true places.
                int y = (int) (getHeight() / 2 - (item.getGeoPoint().getLat() - c.getLat()) * scale);
                Drawable d = item.getDrawable();
                d.setBounds(x - 24, y - 24, x + 24, y + 24);
                d.draw(canvas);
                if (item.getBalloonItem() != null) {
                    paint.setColor(Color.BLACK);
                    String[] lines = item.getBalloonItem().getText().split("\n");
                    for (int i = 0; i < lines.length; i++)
                        canvas.drawText(lines[i], x + 30, y + i * 30, paint);
                }
            }
        }
        GeoPoint me = controller.getOverlayManager().getMyLocation().isEnabled()
                ? controller.getOverlayManager().getMyLocation().getMyLocationItem() : null;
        if (me != null) {
            paint.setColor(Color.rgb(211, 47, 47));
            canvas.drawCircle((float) (getWidth() / 2 + (me.getLon() - c.getLon()) * scale),
                    (float) (getHeight() / 2 - (me.getLat() - c.getLat()) * scale), 12, paint);
        }
    }
}
