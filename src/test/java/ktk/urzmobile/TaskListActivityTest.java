/*
 * Tests TaskListActivity. It lists only active tasks, with deadline, unread count and a background
 * color chosen by state, and it reloads on the new-task broadcast or on request. Tapping a row
 * opens the task chat for a result. A returned finished task is closed on the servers, and it is
 * also deleted locally unless it still has an unsent message. Closing the last task starts a
 * service with mapIsActive set to false.
 */
package ktk.urzmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class TaskListActivityTest extends ChatTestBase {

	@Test
	public void listsActiveTasksOpensOneAndClosesItWhenDone() throws Exception {
		// Closing a task sends a "close_task" log to the alarm URL, so the URL must point to the
		// local alarm server.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("alarm_url", "http://127.0.0.1:47003/server/task/new_log/").commit();
		TaskItem t = task(1001, 1);
		db.updateUnread("1001", 2);
		db.addMsg(new byte[5], 1001, false, Message.SendStatus.SENT);
		// A status 3 task is stored too, but the list shows only one row.
		task(1003, 3);
		TaskListActivity a = open(TaskListActivity.class, new Intent());
		ListView lv = a.findViewById(R.id.lvTasks);
		assertEquals(1, lv.getCount());
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("Задача 1001", text(row, R.id.tvName));
		// The deadline is stored in seconds and shown as dd-MM-yyyy HH:mm after multiplying by
		// 1000.
		assertEquals("Выполнить до: " + new SimpleDateFormat("dd-MM-yyyy HH:mm").format(new Date(1893456000000L)), text(row, R.id.tvDate));
		assertEquals("2", text(row, R.id.count));
		// The new task with unread messages is drawn in this color.
		assertEquals(Color.parseColor("#B0E0E6"), ((ColorDrawable) row.getBackground()).getColor());

		TaskItem read = task(1002, 4);
		db.addMsg(new byte[5], 1002, true, Message.SendStatus.ERROR);
		// The broadcast makes the screen reload from the database once the looper runs.
		app.sendBroadcast(new Intent("com.ktk.newTask"));
		shadowOf(a.getMainLooper()).idle();
		assertEquals(2, lv.getCount());
		// The read task with status 4 appears as the second row, in the other color.
		assertEquals(Color.parseColor("#DFDEE0"), ((ColorDrawable) lv.getAdapter().getView(1, null, lv).getBackground()).getColor());

		shadowOf(lv).performItemClick(0);
		Intent next = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(TaskInfoActivity.class.getName(), next.getComponent().getClassName());
		// The row click passes the same task object under TaskItem's canonical class name.
		assertEquals(t, next.getSerializableExtra(TaskItem.class.getCanonicalName()));

		a.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra(TaskItem.class.getCanonicalName(), t));
		assertEquals("Задача закрыта", ShadowToast.getTextOfLatestToast());
		a.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra(TaskItem.class.getCanonicalName(), read));
		// Both closures post to the alarm server and set status 3 on the API server.
		await(() -> servers.alarm.requests().size() == 2);
		for (JSONObject r : servers.alarm.requests())
			assertEquals("close_task", r.get("extra"));
		assertEquals("3", servers.api.taskStatus(1001));
		assertEquals("3", servers.api.taskStatus(1002));
		// the task with an unsent message stays, with its message
		assertEquals(1, db.getAllActiveTasks().size());
		assertEquals(1002, db.getAllActiveTasks().get(0).getId());
		assertEquals(0, db.getMsgCount("1001"));
		assertEquals(1, db.getMsgCount("1002"));
	}

	@Test
	public void refreshShowsNewTasksAndClosingTheLastStopsTheMap() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("alarm_url", "http://127.0.0.1:47003/server/task/new_log/").commit();
		TaskListActivity a = open(TaskListActivity.class, new Intent());
		ListView lv = a.findViewById(R.id.lvTasks);
		TaskItem t = task(1001, 4);
		// The task is added after the screen opened, so it appears only after this explicit
		// refresh.
		a.NotifyDataSetChanged();
		assertEquals(1, lv.getCount());
		db.setTaskDone(t);
		a.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra(TaskItem.class.getCanonicalName(), t));
		boolean inactive = false;
		// Drains the queue of started services; intents without the extra count as active through
		// the default true.
		for (Intent s; (s = shadowOf(app).getNextStartedService()) != null;)
			inactive |= !s.getBooleanExtra("mapIsActive", true);
		// Closing the last task starts a service with mapIsActive set to false.
		assertTrue(inactive);
		await(() -> servers.alarm.requests().size() == 1);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
