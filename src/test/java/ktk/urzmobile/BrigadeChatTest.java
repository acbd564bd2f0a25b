/*
 * Drives the brigade chat screen against the local chat server. Typed text and a photo are sent, a
 * failed message is resent from the context menu, and a group message fed to the server shows up
 * in the list.
 */
package ktk.urzmobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import java.io.DataInputStream;
import java.io.File;
import java.net.Socket;
import java.nio.file.Files;

import ktk.urzmobile.Data2.DataKey;
import ktk.urzmobile.services.Command;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.ChatServer;

public class BrigadeChatTest extends ChatTestBase {

	@Test
	public void sendsReceivesAndResendsGroupMessages() throws Exception {
		startChat();
		Data2 d = new Data2();
		d.setCommand(Command.GroupMsg);
		d.addItem(DataKey.EmplID, "1");
		d.addItem(DataKey.TaskId, "0");
		d.addItem(DataKey.Message, "Не дошло");
		// Saved as failed before the screen opens, so it is row 0 and the typed message becomes
		// row 1.
		db.addMsg(d.getBytesMsgEnd(), 0, true, Message.SendStatus.ERROR);
		BrigadeChat a = open(BrigadeChat.class, new Intent());
		ListView lv = a.findViewById(R.id.lvChat);

		type(a, "Кто на подстанции?");
		assertEquals("не отправлено", status(lv, 1));
		// Waits until the server has its copy and the row's status has moved past the pending
		// text.
		await(() -> received(ChatServer.MSG, "Кто на подстанции?") != null && status(lv, 1).startsWith("Я"));
		ChatServer.Frame f = received(ChatServer.MSG, "Кто на подстанции?");
		assertEquals(ChatServer.GROUP_MSG, f.cmd);
		assertEquals("0", f.get(ChatServer.TASK_ID));
		assertEquals(sentAt(f), status(lv, 1));

		shoot(a);
		// Index 2 follows the stored message and the typed message.
		String path = BrigadeChat.messages.get(2).getFileUrl();
		await(() -> received(ChatServer.MSG, "Фото") != null);
		assertArrayEquals(Files.readAllBytes(new File(path).toPath()), Files.readAllBytes(received(ChatServer.MSG, "Фото").img.toPath()));

		// The failed row's menu has one item, and clicking it sends the message again.
		assertEquals(1, contextMenu(lv, 0).getCount());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		await(() -> received(ChatServer.MSG, "Не дошло") != null);

		ChatServer.Frame in = new ChatServer.Frame(ChatServer.GROUP_MSG);
		in.items.put(ChatServer.EMPL_ID, "2");
		in.items.put(ChatServer.TASK_ID, "0");
		in.items.put(ChatServer.NICK, "Петров");
		in.items.put(ChatServer.MSG, "Я на месте");
		try (Socket s = new Socket("127.0.0.1", servers.chat.port())) {
			s.getOutputStream().write(in.bytes());
			// Reading the server's 4-byte reply before closing makes sure the frame was taken in.
			new DataInputStream(s.getInputStream()).readInt();
		}
		await(() -> BrigadeChat.messages.stream().anyMatch(m -> "Я на месте".equals(m.getMessage()) && "Петров".equals(m.getAuthor())));
	}
}
