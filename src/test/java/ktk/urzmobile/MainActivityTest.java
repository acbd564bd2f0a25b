/*
 * Drives MainActivity with employee "1" registered. The tests cover the unread badge, the GPS
 * warning, the order in which services start, the buttons that open other screens, and the task
 * and brigade marks on the Yandex map. They also cover zoom limited by the saved mapzoom, SOS
 * posted to the alarm URL, the settings and dial menu items, and lockout of a blocked SIM on
 * resume. The last test checks that an uncaught crash is written to the log file and then passed
 * to the previous default handler.
 */
package ktk.urzmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import ktk.urzmobile.services.LocationService;
import ktk.urzmobile.services.NewChatService;
import ktk.urzmobile.services.UrzServiceManager;
import ktk.urzmobile.sqlite.DatabaseHandler;

import org.json.simple.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;

public class MainActivityTest extends AppTestBase {
	/**
	 * Every test that needs a task mark uses this task; test 1001 is opened with status 1, and its
	 * name and address make up the balloon text.
	 */
	static final TaskItem TASK = new TaskItem(1001, "Замена счётчика", "ул. Лесная, 5", 0, 55.7512, 37.6184, 1);
	SharedPreferences prefs;

	/**
	 * Registers before each test, so every screen starts with employee "1" already saved.
	 */
	@Before
	public void registered() {
		register("1");
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	@Test
	public void mainScreenShowsBadgeButtonsAndStartsServices() throws Exception {
		DatabaseHandler db = new DatabaseHandler(app);
		// Stores three tasks with statuses 1, 2 and 3; the badge below must read 2, not 3.
		for (int s = 1; s <= 3; s++)
			db.addTask(new TaskItem(s, "t", "d", 0, 0, 0, s));
		fix(55.7, 37.6);
		// Turns GPS off so that resume shows the GPS dialog checked below.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).create();
		MainActivity a = c.get();
		RoboMenu menu = new RoboMenu(a);
		// The menu is built before start and resume, so the settings have not been fetched yet.
		a.onCreateOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.action_brigade_show).isVisible()); // isBrigadier not saved yet
		c.start().resume().visible();
		TextView count = a.findViewById(R.id.tvCount);
		assertEquals("2", count.getText().toString());
		assertEquals(View.VISIBLE, count.getVisibility());
		// The my-location overlay is on, and the map centers on the fixed latitude 55.7 because no
		// task extra was given.
		assertTrue(map(a).getOverlayManager().getMyLocation().isEnabled());
		assertEquals(55.7, map(a).getMapCenter().getLat(), 1e-9);
		assertEquals("Необходимо включить GPS в настройках телефона.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// The three services must start in exactly this order; each getNextStartedService call
		// takes the next one from the queue.
		for (Class<?> s : new Class<?>[] {UrzServiceManager.class, NewChatService.class, LocationService.class})
			assertEquals(s.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		a.findViewById(R.id.btnTaskList).performClick();
		assertEquals(TaskListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.findViewById(R.id.btnBrigadeChat).performClick();
		assertEquals(BrigadeChat.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// The menu item becomes visible only after the settings fetched on resume arrive and
		// isBrigadier is saved as true.
		await(() -> menu.findItem(R.id.action_brigade_show).isVisible()); // settings fetched on resume
		assertTrue(prefs.getBoolean("isBrigadier", false));
	}

	@Test
	public void blockedEmployeeIsLockedOutOnResume() throws Exception {
		// The code says this SIM serial belongs to a blocked employee.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimSerialNumber("8970199000000000003");
		MainActivity a = main(null);
		// Waits until resume has cleared the saved employee id to "0".
		await(() -> "0".equals(prefs.getString("emplid", null)));
		assertEquals(StartActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals(UrzServiceManager.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// UrzServiceManager is stopped before NewChatService; the queue is read in stop order.
		assertEquals(NewChatService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void taskObjectIsMarkedOnTheMap() {
		MainActivity a = main(TASK);
		List<OverlayItem> items = overlay(a).getOverlayItems();
		assertEquals(1, items.size());
		// The single overlay item uses the shop drawable, and its balloon joins name and address
		// with a newline.
		assertEquals(R.drawable.shop, shadowOf(items.get(0).getDrawable()).getCreatedFromResId());
		assertEquals("Замена счётчика\nул. Лесная, 5", items.get(0).getBalloonItem().getText());
		assertEquals(55.7512, map(a).getMapCenter().getLat(), 1e-9);
		// With a task given, the map centers on the task's coordinates at the library's maximum
		// zoom.
		assertEquals(MapController.MAX_ZOOM, map(a).getZoomCurrent(), 0);
		// A task in the southern and western hemispheres checks that negative latitude and
		// longitude reach the map center unchanged.
		MainActivity south = main(new TaskItem(1002, "t", "d", 0, -33.4489, -70.6693, 1));
		assertEquals(-33.4489, map(south).getMapCenter().getLat(), 1e-9);
		assertEquals(-70.6693, map(south).getMapCenter().getLon(), 1e-9);
	}

	@Test
	public void brigadeIsShownAndHidden() {
		MainActivity a = main(TASK);
		a.onOptionsItemSelected(new RoboMenuItem(R.id.action_brigade_show));
		// With no brigade rows stored, the show item only posts this toast and adds no mark.
		assertEquals("Данных о местоположении бригады пока нет, попробуйте позже", ShadowToast.getTextOfLatestToast());
		new DatabaseHandler(app).addBrigadeData(2, "Петров", 55.76, 37.63, "2026-12-16 10:00:00");
		a.onOptionsItemSelected(new RoboMenuItem(R.id.action_brigade_show));
		List<OverlayItem> items = overlay(a).getOverlayItems();
		// The brigade member's mark follows the task mark; its balloon joins surname and timestamp
		// with a newline.
		assertEquals(2, items.size());
		assertEquals(R.drawable.man_person, shadowOf(items.get(1).getDrawable()).getCreatedFromResId());
		assertEquals("Петров\n2026-12-16 10:00:00", items.get(1).getBalloonItem().getText());
		a.onOptionsItemSelected(new RoboMenuItem(R.id.action_brigade_hide));
		// items was fetched before the hide call and now has size 1, so hiding removes the brigade
		// mark from the same list object instead of building a new one.
		assertEquals(1, items.size());
		assertEquals(R.drawable.shop, shadowOf(items.get(0).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void zoomIsClampedToSavedMapzoom() {
		prefs.edit().putInt("mapzoom", 12).commit();
		// The mark is fitted at zoom 17, above the saved 12.
		MainActivity a = main(TASK); // fitted to the mark at zoom 17
		// The MapView's first child is the container of its zoom buttons.
		ViewGroup buttons = (ViewGroup) ((MapView) a.findViewById(R.id.map)).getChildAt(0);
		buttons.getChildAt(1).performClick();
		// Each button press leaves the zoom at 12, the saved mapzoom value.
		assertEquals(12, map(a).getZoomCurrent(), 0);
		buttons.getChildAt(0).performClick();
		assertEquals(12, map(a).getZoomCurrent(), 0);
	}

	@Test
	public void sosGoesToTheAlarmServer() throws Exception {
		// Points the alarm URL at the local alarm server on port 47003.
		prefs.edit().putString("alarm_url", "http://127.0.0.1:47003/server/task/new_log/").commit();
		fix(55.7, 37.6);
		MainActivity a = main(null);
		a.onOptionsItemSelected(new RoboMenuItem(R.id.action_sos));
		await(() -> "Сигнал о помощи был отправлен.".equals(ShadowToast.getTextOfLatestToast()));
		// The first request holds the employee id, the SOS text and the extra value "emergency".
		JSONObject r = servers.alarm.requests().get(0);
		assertEquals("1", r.get("emplid"));
		assertEquals("Получен сигнал SOS!", r.get("text"));
		assertEquals("emergency", r.get("extra"));
		// Sending SOS also stores the fix, so the last stored longitude is 37.6.
		assertEquals(37.6, new DatabaseHandler(app).getLastLocation().getLongitude(), 1e-9);
	}

	@Test
	public void settingsScreenShowsPreferences() {
		Intent i = menu(main(null), R.id.settings_act);
		assertEquals(SettingsActivity.class.getName(), i.getComponent().getClassName());
		// The settings screen built from the started intent must contain the alarm_url preference.
		assertNotNull(Robolectric.buildActivity(SettingsActivity.class, i).setup().get().findPreference("alarm_url"));
	}

	@Test
	public void callingOpensTheDialer() {
		assertEquals(Intent.ACTION_DIAL, menu(main(null), R.id.calling_act).getAction());
	}

	@Test
	public void crashIsLoggedThenHandedOn() throws Exception {
		Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
		List<Throwable> handed = new ArrayList<>();
		// Collects whatever the app's handler passes on, instead of letting the thread's exception
		// reach the runner.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handed.add(e));
		try {
			new DatabaseHandler(app).getWritableDatabase().close(); // creating the tables installs CustomExceptionHandler
			Thread t = new Thread(() -> { throw new IllegalStateException("boom"); }, "crasher");
			t.start();
			t.join();
		} finally {
			// Restores the runner's handler even if the test fails, so later tests are not
			// affected by the collector.
			Thread.setDefaultUncaughtExceptionHandler(prev);
		}
		String log = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "URZ/urz_log.txt").toPath()), "UTF-8");
		// The log line names the thread, then the exception class and message.
		assertTrue(log.contains("Crash in thread crasher: java.lang.IllegalStateException: boom"));
		// The app's handler passed the same exception on to the handler that was in place before
		// it.
		assertEquals("boom", handed.get(0).getMessage());
	}

	private MainActivity main(TaskItem ti) {
		Intent i = new Intent(app, MainActivity.class);
		// The task goes in under TaskItem's canonical class name, the key the screen reads.
		if (ti != null)
			i.putExtra(TaskItem.class.getCanonicalName(), ti);
		return Robolectric.buildActivity(MainActivity.class, i).setup().get();
	}

	private static MapController map(MainActivity a) {
		return ((MapView) a.findViewById(R.id.map)).getMapController();
	}

	@SuppressWarnings("unchecked")
	private static Overlay overlay(MainActivity a) {
		// Reads the map overlay manager's private overlays list by reflection; the first entry is
		// the overlay that holds the task and brigade marks.
		return ((List<Overlay>) ReflectionHelpers.getField(map(a).getOverlayManager(), "overlays")).get(0);
	}

	private static Intent menu(MainActivity a, int id) {
		a.onOptionsItemSelected(new RoboMenuItem(id));
		// Returns the intent the menu item started, or null if it started none.
		return shadowOf(a).getNextStartedActivity();
	}
}
