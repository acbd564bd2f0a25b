/*
 * Runs the background receivers and LocationService by hand, once per step, and checks their
 * effects on the local database, on servers.api and on Robolectric's shadows of broadcasts,
 * notifications, bound services and location requests. Effects show up later than the onReceive
 * call, so each test polls with await before asserting. Server failures are produced by
 * servers.stop(). Some tests also bind a raw ServerSocket on port 47001 and either leave it silent
 * or answer by hand with a crafted reply.
 */
package ktk.urzmobile.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Environment;
import android.os.Looper;

import java.io.DataInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import ktk.urzmobile.AppTestBase;
import ktk.urzmobile.TaskItem;
import ktk.urzmobile.TaskListActivity;
import ktk.urzmobile.ViolationActivity;
import ktk.urzmobile.sqlite.BrigadeData;
import ktk.urzmobile.sqlite.DatabaseHandler;
import standin.ChatServer;
import standin.StandIns;

public class BackgroundJobsTest extends AppTestBase {

	/**
	 * Robolectric keeps every broadcast the application sent during the test, so a broadcast from
	 * an earlier step also makes this true.
	 */
	private boolean broadcast(String action) {
		return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
	}

	/**
	 * Location i gets latitude 55.75 + i and a time one second later than the one before. With n =
	 * 3 the last stored latitude is 57.75, which is what the GPS saver test expects as the latest
	 * position.
	 */
	private void storeLocations(DatabaseHandler db, int n) {
		for (int i = 0; i < n; i++) {
			Location l = new Location(LocationManager.GPS_PROVIDER);
			l.setLatitude(55.75 + i);
			l.setLongitude(37.61);
			l.setTime(1700000000000L + i * 1000);
			db.addLocation(l);
		}
	}

	@Test
	public void taskCheckStoresNotifiesAndReportsReceipt() throws Exception {
		register("1");
		ServiceController<NewChatService> chat = Robolectric.buildService(NewChatService.class).create();
		// the checker binds the chat service; Robolectric hands over its binder only when told
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NewChatService.class), chat.get().onBind(null));
		new RepeatingTaskChecker().onReceive(app, new Intent());
		// The receipt message for task 1001 is awaited before the chat service is destroyed, so
		// the checker still has its binder while it reports.
		await(() -> servers.api.chatMessages(1001).size() == 1);
		chat.destroy();
		List<Long> ids = new ArrayList<>();
		for (TaskItem t : new DatabaseHandler(app).getAllActiveTasks()) ids.add(t.getId());
		assertTrue(ids.contains(1001L) && ids.contains(1002L));
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(RepeatingTaskChecker.NOTI_ID);
		assertEquals("Новые задачи!", shadowOf(n).getContentTitle());
		assertEquals(1, n.number);
		assertEquals("2", servers.api.taskStatus(1001));
		assertEquals("Задание получено", servers.api.chatMessages(1001).get(0).get(ChatServer.MSG));
		assertTrue(broadcast("com.ktk.newTask"));
		// The checker must also have started LocationService with the "mapIsActive" extra set to
		// true.
		assertTrue(shadowOf(app).getAllStartedServices().stream().anyMatch(i -> i.getComponent().getClassName()
				.equals(LocationService.class.getName()) && i.getBooleanExtra("mapIsActive", false)));
	}

	@Test
	public void taskCheckTimesOutOnAStalledServerAndUnbindsTheChatServiceNotYetConnected() throws Exception {
		// With the servers stopped and NewChatService unbindable, nothing answers normally. The
		// ServerSocket is never accepted, but the system still completes connections into its
		// backlog, so the checker connects and then reads nothing until its timeout.
		servers.stop();
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, NewChatService.class));
		try (ServerSocket stalled = new ServerSocket(47001)) {
			new RepeatingTaskChecker().onReceive(app, new Intent());
			// Passes only when the timeout has been logged and no service connection is left
			// bound.
			await(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("SocketTimeoutException"))
					&& shadowOf(app).getBoundServiceConnections().isEmpty());
		}
	}

	@Test
	public void gpsSaverSendsAndDeletesLocationsOrKeepsThemWhenServerIsDown() throws Exception {
		register("1");
		DatabaseHandler db = new DatabaseHandler(app);
		storeLocations(db, 3);
		new RepeatingGpsSaver().onReceive(app, new Intent());
		await(() -> db.getAllLocations().isEmpty());
		// Three locations were stored at 55.75, 56.75 and 57.75, so the latest position is the
		// third one, read back as a string.
		assertEquals("57.75", servers.api.latestPosition("1").get("lat"));
		// Once the server is down, the single new location must stay in the table, and the saver
		// logs that it sent none.
		servers.stop();
		storeLocations(db, 1);
		new RepeatingGpsSaver().onReceive(app, new Intent());
		await(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals("locations sent: 0")));
		assertEquals(1, db.getAllLocations().size());
	}

	@Test
	public void brigadeCheckStoresTheBrigadeAndBroadcasts() throws Exception {
		register("1");
		DatabaseHandler db = new DatabaseHandler(app);
		storeLocations(db, 1);
		// The brigade check is run only after the saver has put a position for employee "1" on
		// servers.api.
		new RepeatingGpsSaver().onReceive(app, new Intent());
		await(() -> servers.api.latestPosition("1") != null);
		new BrigadeDataChecker().onReceive(app, new Intent());
		await(() -> broadcast("com.ktk.brigadeUpdate"));
		BrigadeData b = db.getBrigadeData().get(0);
		assertEquals("Иванов", b.getEmplName());
		// 55.75 is the latitude stored and sent just above, read back from the brigade data.
		assertEquals(55.75, b.getLat(), 1e-9);
	}

	@Test
	public void locationServiceAndSingleFixesStoreLocations() throws Exception {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		LocationService s = Robolectric.buildService(LocationService.class).create().get();
		TaskListActivity tl = Robolectric.buildActivity(TaskListActivity.class).setup().get();
		ViolationActivity va = Robolectric.buildActivity(ViolationActivity.class).setup().get();
		LocationService.requestSingleGpsUpdate(app);
		// Both screens built above are registered as GPS listeners alongside the service.
		assertTrue(shadowOf(lm).getLocationUpdateListeners().containsAll(List.of(tl, va)));
		// A service started without the "mapIsActive" extra asks for updates at IDLE_INTERVAL.
		assertTrue(intervals(lm).contains(LocationService.IDLE_INTERVAL));
		fix(55.7, 37.6);
		// Idling the main looper delivers the location to every registered listener.
		shadowOf(Looper.getMainLooper()).idle();
		// the service, both screens and the plain context each store the fix
		assertEquals(4, new DatabaseHandler(app).getAllLocations().size());
		// Restarting with "mapIsActive" set to true must replace the idle request with one at
		// ACTIVE_INTERVAL.
		s.onStartCommand(new Intent().putExtra("mapIsActive", true), 0, 1);
		assertTrue(intervals(lm).contains(LocationService.ACTIVE_INTERVAL));
		assertFalse(intervals(lm).contains(LocationService.IDLE_INTERVAL));
	}

	/**
	 * Reads the interval of each GPS request the shadow holds, so the tests can tell which update
	 * rate is currently requested.
	 */
	private static List<Long> intervals(LocationManager lm) {
		List<Long> l = new ArrayList<>();
		for (LocationRequest r : shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER)) l.add(r.getIntervalMillis());
		return l;
	}

	@Test
	public void versionCheckDownloadsTheApkAndDropsOneWithoutSignature() throws Exception {
		// The apk file holds plain text and the data file is a copy of StandIns.DATA with version
		// 1.0 raised to 1.1 and the apk field pointed at that file. Restarting the servers on this
		// data makes the version check find a newer build.
		File apk = File.createTempFile("new", ".apk"), data = File.createTempFile("data", ".json");
		Files.write(apk.toPath(), "not an apk".getBytes());
		Files.writeString(data.toPath(), Files.readString(new File(StandIns.DATA).toPath())
				.replace("\"version\": \"1.0\"", "\"version\": \"1.1\"").replace("\"apk\": \"\"", "\"apk\": \"" + apk + "\""));
		servers.stop();
		servers = StandIns.start(data.getPath());
		File old = staleApk();
		new VersionChecker().onReceive(app, new Intent());
		// The check passes once nothing is left at the apk path and no activity was started for
		// it.
		await(() -> !old.exists());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	private static File staleApk() throws Exception {
		// Writes a single byte to Pictures/URZ/URZ.apk, creating the folder first, so a test can
		// tell when the file has been removed.
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "URZ"), old = new File(dir, "URZ.apk");
		dir.mkdirs();
		Files.write(old.toPath(), new byte[1]);
		return old;
	}

	@Test
	public void versionCheckDropsAnApkCutShort() throws Exception {
		servers.stop();
		File old = staleApk();
		// Port 47001 is answered by hand here, so the reply can be cut short.
		try (ServerSocket ss = new ServerSocket(47001)) {
			new VersionChecker().onReceive(app, new Intent());
			try (Socket s = ss.accept()) {
				DataInputStream in = new DataInputStream(s.getInputStream());
				// Reads the 8-byte request header and then skips as many body bytes as its first
				// byte gives, read unsigned (0 to 255), without parsing the body.
				byte[] h = new byte[8], r = "{\"result\":\"old\"}".getBytes();
				in.readFully(h);
				in.readFully(new byte[h[0] & 0xFF]);
				// 100 bytes announced, 2 sent
				s.getOutputStream().write(ByteBuffer.allocate(14 + r.length).order(ByteOrder.LITTLE_ENDIAN)
						.putInt(r.length).putInt(0).put(r).order(ByteOrder.BIG_ENDIAN).putInt(100).array());
			}
			// The socket closes right after the write, so the download ends after 2 of its 100
			// bytes; the apk path must then be empty.
			await(() -> !old.exists());
		}
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void simChangeIsLogged() {
		// Idling the main looper lets the receiver handle the broadcast before the log for its tag
		// is checked.
		app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowLog.getLogsForTag("SimChangedReceiver").isEmpty());
	}
}
