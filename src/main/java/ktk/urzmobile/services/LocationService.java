package ktk.urzmobile.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import ktk.urzmobile.CustomExceptionHandler;
import ktk.urzmobile.sqlite.DatabaseHandler;

/**
 * Stores GPS fixes while it runs. The boolean extra "mapIsActive" says whether task work is in
 * progress; then fixes are taken more often.
 */
public class LocationService extends Service {

    /** Fix interval while task work is in progress */
    public static final long ACTIVE_INTERVAL = 1000 * 30;
    /** Fix interval otherwise */
    public static final long IDLE_INTERVAL = 1000 * 60 * 5;

    private LocationManager locationManager;
    private FixSaver saver;
    private boolean mapIsActive = false;

    @Override
    public void onCreate() {
        super.onCreate();
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());
        }
        saver = new FixSaver(this);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        requestUpdates();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without the extra (a plain start) the current mode stays.
        if (intent != null && intent.hasExtra("mapIsActive")
                && intent.getBooleanExtra("mapIsActive", false) != mapIsActive) {
            mapIsActive = !mapIsActive;
            requestUpdates();
        }
        return START_STICKY;
    }

    private void requestUpdates() {
        locationManager.removeUpdates(saver);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                mapIsActive ? ACTIVE_INTERVAL : IDLE_INTERVAL, 0, saver);
        Log.v(getClass().getName(), "GPS updates, mapIsActive = " + mapIsActive);
    }

    /**
     * Asks for one fresh GPS fix. A context that is a LocationListener gets it in its
     * onLocationChanged; for any other context the fix is stored directly.
     */
    public static void requestSingleGpsUpdate(final Context ctx) {
        LocationListener listener = ctx instanceof LocationListener ? (LocationListener) ctx : new FixSaver(ctx);
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        lm.requestSingleUpdate(LocationManager.GPS_PROVIDER, listener, null);
    }

    @Override
    public void onDestroy() {
        locationManager.removeUpdates(saver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Stores each fix it gets. */
    static class FixSaver implements LocationListener {
        private final DatabaseHandler db;

        FixSaver(Context ctx) {
            db = new DatabaseHandler(ctx);
        }

        @Override
        public void onLocationChanged(Location location) {
            db.addLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onProviderDisabled(String provider) {}
    }
}
