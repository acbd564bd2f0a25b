/*
 * Sets up chat-screen tests. Before each test it opens a DatabaseHandler and registers employee
 * "1". Helpers store tasks, open screens, type and send text, and read chat rows and context menus
 * back. A test may call startChat so that screens binding to NewChatService get that service's
 * binder. Screens opened through open are destroyed after the test, together with the service, so
 * startChat has to run before a screen that binds the chat service is opened.
 */
package ktk.urzmobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import ktk.urzmobile.services.NewChatService;
import ktk.urzmobile.sqlite.DatabaseHandler;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.ChatServer;

/** Chat screens against the stand-ins: the chat service bound for them, stored tasks, camera, rows. */
public abstract class ChatTestBase extends AppTestBase {
	/**
	 * Opened on the test application context, so tasks and messages seeded here are the same rows
	 * the screens read.
	 */
	protected DatabaseHandler db;
	/**
	 * Stays null until startChat runs, which is why tearDown checks it before destroying the
	 * service.
	 */
	private ServiceController<NewChatService> chat;
	/**
	 * Holds every controller built by open, so each screen is torn down after the test even when
	 * an assertion stops it halfway.
	 */
	private final List<ActivityController<?>> screens = new ArrayList<>();

	@Before
	public void chatSetUp() {
		db = new DatabaseHandler(app);
		register("1");
		// Resets TaskInfoActivity's static paused state before any screen opens, so a test does
		// not inherit what an earlier test left there.
		TaskInfoActivity.activityPaused();
	}

	@After
	public void chatTearDown() {
		// Runs the lifecycle in its normal order, pause, then stop, then destroy, for each screen
		// in the order it was opened.
		for (ActivityController<?> c : screens) c.pause().stop().destroy();
		if (chat != null)
			chat.destroy();
	}

	protected NewChatService startChat() {
		chat = Robolectric.buildService(NewChatService.class).create();
		// Maps NewChatService's component name to this instance's binder, so a later bindService
		// call from a screen connects to it; a screen opened before this call gets no binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NewChatService.class), chat.get().onBind(null));
		return chat.get();
	}

	protected <A extends Activity> A open(Class<A> c, Intent i) {
		// setup drives create, start, resume and visible, so views are laid out and bound before
		// the test touches them.
		ActivityController<A> ac = Robolectric.buildActivity(c, i).setup();
		screens.add(ac);
		return ac.get();
	}

	protected TaskInfoActivity openTask(TaskItem t) {
		return open(TaskInfoActivity.class, new Intent(app, TaskInfoActivity.class).putExtra(TaskItem.class.getCanonicalName(), t));
	}

	protected TaskItem task(long id, int status) {
		// The name embeds the id, so task 1001 is listed as "Задача 1001". Address, deadline and
		// coordinates are the same for every task, and only the status varies.
		TaskItem t = new TaskItem(id, "Задача " + id, "ул. Лесная, 5", 1893456000L, 55.75, 37.61, status);
		db.addTask(t);
		return t;
	}

	protected static void type(Activity a, String text) {
		((EditText) a.findViewById(R.id.etChat)).setText(text);
		a.findViewById(R.id.btnChatSend).performClick();
	}

	/** The message the chat stand-in got with this item value, or null. */
	protected ChatServer.Frame received(int key, String value) {
		// Scans frames in arrival order and returns the first whose item under key equals value;
		// value must be non-null, because equals is called on it.
		for (ChatServer.Frame f : servers.chat.received())
			if (value.equals(f.get(key))) return f;
		return null;
	}

	/** Status line of a chat row as the screen draws it. */
	protected static String status(ListView lv, int pos) {
		// Passing a null convertView builds a fresh row each call, so the text reflects the
		// message's current state rather than a recycled view.
		return ((TextView) lv.getAdapter().getView(pos, null, lv).findViewById(R.id.chatRowStatus)).getText().toString();
	}

	/** Clicks the row; returns the context menu's items. */
	protected static ListAdapter contextMenu(ListView lv, int pos) {
		shadowOf(lv).performItemClick(pos);
		// Depends on the row click having shown an alert dialog; it returns the adapter of the
		// newest dialog, not necessarily the one this click opened.
		return ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
	}

	protected static String sentAt(ChatServer.Frame f) {
		// The TIME item holds seconds, so it is multiplied by 1000 for the formatter; for example
		// "2" becomes 2000 ms and prints as "Я, " followed by that time.
		return "Я, " + new SimpleDateFormat(Message.DATE_FORMAT_NOW).format(Long.parseLong(f.get(ChatServer.TIME)) * 1000);
	}

	protected File photo(String name) throws Exception {
		File f = new File(app.getCacheDir(), name);
		try (FileOutputStream o = new FileOutputStream(f)) {
			// A blank 640x480 bitmap saved as JPEG at quality 90; only the file's bytes matter to
			// the tests, which compare them with what the server got.
			Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
		}
		return f;
	}

	/** Camera button, the camera app shoots: MediaStore's newest row is the photo file. */
	protected void shoot(Activity a) throws Exception {
		// Sets the photo path and registers Media for the media authority before the click, so the
		// screen's lookup after the capture result can reach this file.
		Media.path = photo("shot.jpg").getPath();
		Robolectric.setupContentProvider(Media.class, "media");
		a.findViewById(R.id.btnCamera).performClick();
		Intent cam = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
		// The result intent carries no data, so the screen cannot take the photo from the result
		// and has to find it another way.
		shadowOf(a).receiveResult(cam, Activity.RESULT_OK, new Intent());
	}
}
