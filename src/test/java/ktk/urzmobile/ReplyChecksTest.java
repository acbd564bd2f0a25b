/*
 * Replaces the API server on port 47001 with one that answers each request with bytes chosen by
 * the test. This checks how TaskStatusChanger, StartActivity's registration and ViolationSender
 * read good, malformed, error and cut-off replies. Each answer call serves exactly one connection,
 * so each case has to queue its answer before starting the caller.
 */
package ktk.urzmobile;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ktk.urzmobile.StartActivity.Result;
import ktk.urzmobile.sqlite.DatabaseHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The API server's replies as the socket callers check them, from a server answering crafted frames. */
public class ReplyChecksTest extends AppTestBase {
	/**
	 * Bound on port 47001 after the usual servers stop, and closed after each test so the port is
	 * free for the next one.
	 */
	private ServerSocket ss;

	@Before
	public void craftedServer() throws Exception {
		// Stops the usual servers first, so port 47001 is free for this socket.
		servers.stop();
		ss = new ServerSocket(47001, 50, InetAddress.getByName("127.0.0.1"));
	}

	@After
	public void closeServer() throws IOException {
		ss.close();
	}

	private static byte[] frame(String json) {
		byte[] b = json.getBytes(UTF_8);
		// Reply frame: little-endian body length, a zero int, then the UTF-8 JSON. For
		// "{\"id\":\"1\"}", 10 bytes long, the header is 0A 00 00 00 followed by four zero bytes,
		// 18 bytes in all.
		return ByteBuffer.allocate(8 + b.length).order(ByteOrder.LITTLE_ENDIAN).putInt(b.length).putInt(0).put(b).array();
	}

	/** Reads the next request frame and answers it with the given bytes. */
	private void answer(byte[] reply) {
		// Each call serves exactly one connection on its own thread, so every case must call
		// answer before starting its caller.
		new Thread(() -> {
			try (Socket s = ss.accept()) {
				DataInputStream in = new DataInputStream(s.getInputStream());
				byte[] h = new byte[8];
				in.readFully(h);
				// Reads the whole request body, its length taken from the header, before replying,
				// so the reply never arrives while the client is still sending.
				in.readFully(new byte[ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN).getInt()]);
				s.getOutputStream().write(reply);
			} catch (IOException e) { }
		}).start();
	}

	private Result changeStatus(byte[] reply) throws Exception {
		answer(reply);
		// Changes one task of employee "1" and waits up to 20 seconds for the result.
		TaskStatusChanger t = new TaskStatusChanger(app, "1", List.of(new TaskItem(1001, "Т", "Д", 0, 0, 0, 1)), "1");
		Utils.execute(t);
		return t.get(20, TimeUnit.SECONDS);
	}

	@Test
	public void statusChangeResultFollowsTheReply() throws Exception {
		// A JSON reply gives Ok, and text that is not JSON gives OtherExpt.
		assertEquals(Result.Ok, changeStatus(frame("{\"id\":\"1\"}")));
		assertEquals(Result.OtherExpt, changeStatus(frame("не JSON")));
		// This header's length, read little-endian, is 0x80000000, which is negative as an int, so
		// the caller reports ConnectError.
		assertEquals(Result.ConnectError, changeStatus(new byte[] {0, 0, 0, (byte) 0x80, 0, 0, 0, 0}));
		// Cut to 12 bytes, the frame promises a longer body than the 4 bytes sent before the
		// socket closes, which also gives ConnectError.
		assertEquals(Result.ConnectError, changeStatus(Arrays.copyOf(frame("{\"result\":\"1\"}"), 12)));
	}

	@Test
	public void nonNumericSettingSavesNothing() throws Exception {
		// Every field is present, but isbrigadier is "да" instead of a number.
		answer(frame("{\"id\":\"1\",\"result\":{\"emplid\":\"5\",\"isbrigadier\":\"да\",\"emplgroupid\":\"7\",\"surname\":\"Иванов\",\"mapzoom\":\"15\"}}"));
		StartActivity a = Robolectric.buildActivity(StartActivity.class).setup().get();
		a.findViewById(R.id.btnStartPrefs).performClick();
		await(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Вы не зарегистрированы в системе.", ShadowToast.getTextOfLatestToast());
		// Employee id "5" from that reply is not stored; the saved id stays "0".
		assertEquals("0", PreferenceManager.getDefaultSharedPreferences(app).getString("emplid", "0"));
	}

	@Test
	public void violationsStayOnAnErrorReply() throws Exception {
		DatabaseHandler db = new DatabaseHandler(app);
		Violation v = new Violation();
		// A temp image file and empty comment give the stored violation real data to send.
		v.setImgPath(File.createTempFile("vio", ".jpg").getPath());
		v.setComment("");
		v.setLocation(new Location("gps"));
		db.addViolation(v);
		answer(frame("{\"id\":\"1\",\"error\":{\"code\":-32000,\"message\":\"db\"}}"));
		ViolationSender s = new ViolationSender(app, "1", db.getViolations());
		Utils.execute(s);
		assertEquals(Result.Error, s.get(20, TimeUnit.SECONDS));
		// Runs the work posted to the main looper after the sender finishes, so removal would
		// already have happened by now if it were going to.
		shadowOf(Looper.getMainLooper()).idle();
		// An error reply leaves the violation stored for a later attempt.
		assertEquals(1, db.getViolations().size());
	}
}
