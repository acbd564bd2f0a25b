/*
 * Exercises NewChatService against servers.chat and checks four things. Operator messages must be
 * stored once per id and acknowledged, and unread counts must depend on which task is open in
 * TaskInfoActivity. A message typed while the server was down must be sent after reConnect, and
 * one login must survive a long idle period. Tasks, the running service, open screens and typed
 * messages come from ChatTestBase helpers, and db is read to see what was stored.
 */
package ktk.urzmobile.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import java.util.List;

import ktk.urzmobile.ChatTestBase;
import ktk.urzmobile.Message;
import ktk.urzmobile.R;
import ktk.urzmobile.TaskInfoActivity;

import org.junit.Test;

import standin.ChatServer;
import standin.StandIns;

public class ChatServiceTest extends ChatTestBase {

	@Test
	public void receivesOperatorMessagesOnceAndAcknowledgesThem() throws Exception {
		task(1001, 4);
		task(1002, 4);
		startChat();
		await(() -> !servers.chat.logins().isEmpty());
		String id = servers.chat.sendAsOperator(1001, "Подойдите к щиту");
		// repeat sends the same message id again, so a count of one for task 1001 shows that the
		// copy was not stored twice.
		servers.chat.repeat("1", id);
		servers.chat.sendAsOperator(1002, "Ключи у охраны");
		// Waits for the second task's message and for servers.chat to have nothing unacknowledged
		// for employee "1".
		await(() -> db.getMsgCount("1002") == 1 && servers.chat.unacknowledged("1").isEmpty());
		assertEquals(1, db.getMsgCount("1001"));
		assertEquals("Подойдите к щиту", db.getChatData(1001).get(0).getMessage());
		assertEquals("Оператор", db.getChatData(1001).get(0).getAuthor());
		// Messages stored while no task is open count as unread.
		assertEquals(1, db.getAllActiveTasks().get(0).getUnreadCount());
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertTrue(sent.stream().anyMatch(i -> TaskInfoActivity.NEW_MESSAGE.equals(i.getAction())));
		assertTrue(sent.stream().anyMatch(i -> "com.ktk.newTask".equals(i.getAction())));

		openTask(db.getAllActiveTasks().get(0));
		servers.chat.sendAsOperator(1001, "Жду");
		await(() -> TaskInfoActivity.messages.size() == 2 && "Жду".equals(TaskInfoActivity.messages.get(1).getMessage()));
		// the open task's messages are read there; other tasks' still count as unread
		servers.chat.sendAsOperator(1002, "Ещё");
		// Task 1002 now has two unread messages, both received while another task was open, while
		// the open task stays at zero.
		await(() -> db.getAllActiveTasks().get(1).getUnreadCount() == 2);
		assertEquals(0, db.getAllActiveTasks().get(0).getUnreadCount());
	}

	@Test
	public void sendsWhatFailedWhileTheServerWasDownOnReconnect() throws Exception {
		NewChatService chat = startChat();
		TaskInfoActivity a = openTask(task(1001, 4));
		servers.stop();
		type(a, "Нет связи");
		// The ordinal of ERROR is what the service puts in the "int_status" extra of its status
		// broadcast.
		int error = Message.SendStatus.ERROR.ordinal();
		await(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> i.getIntExtra("int_status", 0) == error));
		servers = StandIns.start(null);
		// reConnect is called by hand after the servers restart; the message typed during the
		// outage must then reach servers.chat.
		chat.reConnect();
		ListView lv = a.findViewById(R.id.lvChat);
		await(() -> received(ChatServer.MSG, "Нет связи") != null && status(lv, 0).startsWith("Я"));
	}

	@Test
	public void heartbeatKeepsTheLinkPastTheReadTimeout() throws Exception {
		task(1001, 4);
		startChat();
		await(() -> !servers.chat.logins().isEmpty());
		// Sleeps 68 seconds with no traffic; a single login afterwards means no reconnect took
		// place, and the later message shows the link still delivers.
		Thread.sleep(68000);
		assertEquals(1, servers.chat.logins().size());
		servers.chat.sendAsOperator(1001, "На связи?");
		await(() -> db.getMsgCount("1001") == 1);
	}
}
