/*
 * Each test gets the Robolectric application with phone-state and fine-location permission, a
 * ready SIM with a fixed serial and device id, and freshly started local servers that are stopped
 * after it. Helpers save a registration in preferences, feed a GPS fix, and wait on the main
 * looper.
 */
package ktk.urzmobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIns;

/** Starts the stand-in servers and gives the device's part: SIM, IMEI, a GPS fix. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	public static final String ICCID = "8970199000000000001";
	protected Application app;
	protected StandIns servers;

	@Before
	public void setUpDevice() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE",
				"android.permission.ACCESS_FINE_LOCATION");
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// Without a ready SIM, Utils.getIccid returns null.
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(tm).setSimSerialNumber(ICCID);
		shadowOf(tm).setDeviceId("356938035643809");
		servers = StandIns.start(null);
	}

	@After
	public void stopServers() {
		servers.stop();
	}

	protected void register(String emplid) {
		// emplid is the key the GPS sender reads, falling back to "-1". commit writes before
		// returning, so the next read sees it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("emplid", emplid)
				.putString("surname", "Иванов").commit();
	}

	protected Location fix(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(5);
		// The current time makes this the newest fix, which is the one Utils.getLastBestLocation
		// picks.
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		return l;
	}

	/** Runs the main looper until the condition holds (background work finishes on its own). */
	protected static void await(Callable<Boolean> condition) throws Exception {
		// Twenty seconds from now; a condition still false then fails the test.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			// Each pass runs the main looper's queued work, then sleeps 20 ms so background
			// threads can progress.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** MediaStore as the camera leaves it: the newest image row points at the photo. */
	public static class Media extends ContentProvider {
		/**
		 * Set by a test before the camera result is handled; every query returns it.
		 */
		static String path;

		public boolean onCreate() { return true; }
		public Uri insert(Uri u, ContentValues v) { return Uri.withAppendedPath(u, "1"); }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(p);
			// The row's three values (path, now in Unix seconds, 0) must match the projection's
			// column count, or MatrixCursor rejects the row.
			c.addRow(new Object[] {path, System.currentTimeMillis() / 1000, 0});
			return c;
		}
		public String getType(Uri u) { return "image/jpeg"; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}
}
