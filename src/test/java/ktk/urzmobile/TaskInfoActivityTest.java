/*
 * Tests TaskInfoActivity, the task chat screen, against the chat server in servers. Opening a task
 * shows its stored messages, clears its unread count and marks it read on the server. Text, camera
 * photos and QR scans are sent with the current location. The tests also cover finishing a task on
 * confirmation, chat rows keeping the right content when recycled, and resending and viewing a
 * failed photo from a row's context menu. Each chat test starts the chat service before opening
 * the screen, so the screen can bind it.
 */
package ktk.urzmobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import ktk.urzmobile.Data2.DataKey;
import ktk.urzmobile.services.Command;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ChatServer;

public class TaskInfoActivityTest extends ChatTestBase {

	@Test
	public void showsTheChatMarksTheTaskReadAndSendsText() throws Exception {
		TaskItem t = task(1001, 1);
		// Seeds three unread messages and a stored, already sent message, so opening the screen
		// must show the message and clear the count.
		db.updateUnread("1001", 3);
		Data2 old = new Data2();
		old.setCommand(Command.Message);
		old.addItem(DataKey.Message, "Срочно");
		db.addMsg(old.getBytes(), 1001, "s1", false, Message.SendStatus.SENT);
		startChat();
		TaskInfoActivity a = openTask(t);
		assertEquals("Срочно", TaskInfoActivity.messages.get(0).getMessage());
		assertEquals(0, db.getAllActiveTasks().get(0).getUnreadCount());
		// Opening marks the task read: status 4 locally and on the API server, which also gets the
		// chat notice "Задание прочитано".
		await(() -> db.getTaskStatus(1001) == 4);
		assertEquals("4", servers.api.taskStatus(1001));
		assertEquals("Задание прочитано", servers.api.chatMessages(1001).get(0).get(ChatServer.MSG));

		// Whitespace-only input adds no message.
		type(a, "   ");
		assertEquals(1, TaskInfoActivity.messages.size());
		type(a, "Выехал на объект");
		ListView lv = a.findViewById(R.id.lvChat);
		// The new message is row 1. It shows "не отправлено" until the chat server has received
		// it; then the status line becomes the sender and the send time taken from the frame.
		assertEquals("не отправлено", status(lv, 1));
		await(() -> received(ChatServer.MSG, "Выехал на объект") != null && status(lv, 1).startsWith("Я"));
		ChatServer.Frame f = received(ChatServer.MSG, "Выехал на объект");
		assertEquals(sentAt(f), status(lv, 1));
		assertEquals("1001", f.get(ChatServer.TASK_ID));
		assertEquals("1", f.get(ChatServer.EMPL_ID));
		// Exactly one frame reached the chat server, so the read notice does not go over this
		// channel and the text is not sent twice.
		assertEquals(1, servers.chat.received().size());
	}

	@Test
	public void aRejectedReadStatusLeavesTheTaskUnread() throws Exception {
		startChat();
		// Task 1009 is not on the server, so the read status is rejected.
		openTask(task(1009, 1)); // not on the server
		await(() -> !servers.api.chatMessages(1009).isEmpty());
		// The pause and the looper idle let the rejected reply be handled before the status is
		// checked; it stays 1.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, db.getTaskStatus(1009));
	}

	@Test
	public void recycledChatRowsShowTheirOwnTextAndPhoto() throws Exception {
		// Rows: a photo message with a real file, an empty message, a text message, and a photo
		// message whose file does not exist.
		Message shot = new Message("Фото", true), blank = new Message("", false), text = new Message("Текст", false), lost = new Message("Фото", true);
		shot.setFileUrl(photo("row.jpg").getPath());
		lost.setFileUrl(new File(app.getCacheDir(), "lost.jpg").getPath());
		ListView lv = new ListView(app);
		AwesomeAdapter_new ad = new AwesomeAdapter_new(Robolectric.setupActivity(Activity.class), Arrays.asList(shot, blank, text, lost));
		// Row 0's view is reused for row 1. A fresh view is then built for row 0, whose photo
		// loads in the background.
		View recycled = ad.getView(1, ad.getView(0, null, lv), lv), row = ad.getView(0, null, lv);
		await(() -> ((ImageView) row.findViewById(R.id.chatRowImg)).getDrawable() != null);
		// Gives any late image load time to land before the reused view is checked.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		// The view reused for the empty message must not get row 0's photo.
		assertNull(((ImageView) recycled.findViewById(R.id.chatRowImg)).getDrawable());
		// When the view is reused again for a text row, the text view is made visible again.
		assertEquals(View.VISIBLE, ad.getView(2, recycled, lv).findViewById(R.id.chatRowMsgText).getVisibility());
		// A photo row whose file is missing shows no image, even in a view that held one.
		assertNull(((ImageView) ad.getView(3, row, lv).findViewById(R.id.chatRowImg)).getDrawable());
	}

	@Test
	public void sendsAPhotoWithLocation() throws Exception {
		fix(55.7512, 37.6184);
		startChat();
		TaskInfoActivity a = openTask(task(1001, 4));
		shoot(a);
		Message m = TaskInfoActivity.messages.get(0);
		assertEquals("Фото", m.getMessage());
		await(() -> !servers.chat.received().isEmpty());
		ChatServer.Frame f = servers.chat.received().get(0);
		// The frame's command is Img, and its Lat and Lng items hold the fix as decimal strings.
		assertEquals(Command.Img.ordinal(), f.cmd);
		assertEquals("55.7512", f.get(DataKey.Lat.ordinal()));
		assertEquals("37.6184", f.get(DataKey.Lng.ordinal()));
		// The image bytes sent must equal the file the message points to.
		assertArrayEquals(Files.readAllBytes(new File(m.getFileUrl()).toPath()), Files.readAllBytes(f.img.toPath()));
	}

	@Test
	public void sendsScannedQrCodesWithLocation() throws Exception {
		fix(55.7512, 37.6184);
		startChat();
		TaskInfoActivity a = openTask(task(1001, 4));
		// A real code and a blank scan; the blank one is sent as "empty qr!".
		for (String scan : new String[] {"СЧ-0042", " "}) {
			a.findViewById(R.id.btnQrCode).performClick();
			Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
			assertEquals("com.google.zxing.client.android.SCAN", i.getAction());
			shadowOf(a).receiveResult(i, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", scan));
		}
		// After the two scans, message 1 is the notice for the QR code sent.
		assertEquals("Отправлен QR код", TaskInfoActivity.messages.get(1).getMessage());
		int qr = DataKey.QrCodeText.ordinal();
		await(() -> received(qr, "СЧ-0042") != null && received(qr, "empty qr!") != null);
		ChatServer.Frame f = received(qr, "СЧ-0042");
		assertEquals(Command.QrCode.ordinal(), f.cmd);
		assertEquals("55.7512", f.get(DataKey.Lat.ordinal()));
	}

	@Test
	public void finishesTheTaskOnConfirmation() throws Exception {
		startChat();
		TaskInfoActivity a = openTask(task(1001, 4));
		a.findViewById(R.id.btnFinishTask).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(a::isFinishing);
		// Confirming sets status 3 and returns the task to the caller with RESULT_OK.
		assertEquals(3, db.getTaskStatus(1001));
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(1001, ((TaskItem) shadowOf(a).getResultIntent().getSerializableExtra(TaskItem.class.getCanonicalName())).getId());
	}

	@Test
	public void resendsAFailedPhotoAndShowsIt() throws Exception {
		startChat();
		File p = photo("failed.jpg");
		Data2 d = new Data2();
		d.setCommand(Command.Img);
		// Stores a failed photo message for task 1001, with the image path, text and ERROR status,
		// before the screen opens.
		d.addItem(DataKey.TaskId, "1001");
		d.addItem(DataKey.ImgUrl, p.getPath());
		d.addItem(DataKey.Message, "Фото");
		db.addMsg(d.getBytes(), 1001, true, Message.SendStatus.ERROR);
		TaskInfoActivity a = openTask(task(1001, 4));
		ListView lv = a.findViewById(R.id.lvChat);
		assertEquals("не отправлено", status(lv, 0));
		// Context menu item 0 resends and item 1 shows the image.
		assertEquals("Показать изображение", contextMenu(lv, 0).getItem(1).toString());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent v = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, v.getAction());
		// Viewing opens the local file by its file URI.
		assertEquals(Uri.fromFile(p), v.getData());
		contextMenu(lv, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// The resent image reaches the chat server byte for byte, and the row's status turns into
		// the sender line.
		await(() -> !servers.chat.received().isEmpty() && status(lv, 0).startsWith("Я"));
		assertArrayEquals(Files.readAllBytes(p.toPath()), Files.readAllBytes(servers.chat.received().get(0).img.toPath()));
		p.delete();
		shadowOf(lv).performItemClick(0);
		// Once the file is gone, clicking the row only posts this toast.
		assertEquals("Вложение не обнаружено", ShadowToast.getTextOfLatestToast());
	}
}
