/*
 * Tests StartActivity's registration button and splash delay. A successful registration saves the
 * employee's settings and opens MainActivity. A missing SIM, a blocked SIM, no server, a database
 * error reply, a reply without a surname and a silent server each end in their own toast, with
 * nothing saved and no screen opened. A registered phone passes the splash on a timer instead.
 */
package ktk.urzmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class StartActivityTest extends AppTestBase {

	@Test
	public void registersThePhoneBySim() throws Exception {
		final StartActivity a = Robolectric.buildActivity(StartActivity.class).setup().get();
		a.findViewById(R.id.btnStartPrefs).performClick();
		// Registration runs off the main thread, so the test polls until a screen has been
		// started.
		await(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(app);
		assertEquals("1", p.getString("emplid", "0"));
		assertTrue(p.getBoolean("isBrigadier", false));
		assertEquals(7, p.getInt("groupId", 0));
		assertEquals("Иванов", p.getString("surname", null));
		assertEquals(15, p.getInt("mapzoom", 0));
		// The SIM serial is saved as iccid along with the employee's settings from the reply.
		assertEquals(ICCID, p.getString("iccid", null));
	}

	@Test
	public void registrationErrorsAreToasted() throws Exception {
		StartActivity a = Robolectric.buildActivity(StartActivity.class).setup().get();
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// With the SIM absent, the toast asks for a SIM.
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		click(a, "Вставьте SIM");
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(tm).setSimSerialNumber("8970199000000000003"); // blocked employee
		click(a, "Вы не зарегистрированы в системе.");
		// With no server listening, the click ends in the connection error toast.
		servers.stop();
		click(a, "Не удалось связаться с сервером данных. Проверьте настройки сети и повторите попытку снова.");
		// a database error, a reply without the surname, then no reply at all
		String[] replies = {"{\"id\":\"1\",\"error\":{\"code\":-32000,\"message\":\"db\"}}",
				"{\"id\":\"1\",\"result\":{\"emplid\":\"4\",\"isbrigadier\":\"0\",\"emplgroupid\":\"7\",\"mapzoom\":\"15\"}}", null};
		// The backlog is 1; each click opens one connection, and the thread below serves them in
		// order.
		try (ServerSocket ss = new ServerSocket(47001, 1, InetAddress.getByName("127.0.0.1"))) {
			new Thread(() -> {
				for (String reply : replies)
					try (Socket s = ss.accept()) {
						// Reads the request in a single call and ignores its content.
						s.getInputStream().read(new byte[4096]);
						if (reply == null) {
							// For the silent case, this read blocks until the client gives up and
							// closes, so no reply is ever sent.
							s.getInputStream().read();
							continue;
						}
						byte[] r = reply.getBytes("UTF-8");
						OutputStream os = s.getOutputStream();
						// The length goes in the header's low byte only; both replies are under
						// 128 bytes, so that byte holds their full length.
						os.write(new byte[] {(byte) r.length, 0, 0, 0, 0, 0, 0, 0});
						os.write(r);
					} catch (Exception e) { }
			}).start();
			// Each click is served by the next reply in the array: the error reply, then the one
			// without a surname, then the silent one.
			click(a, "Ошибка базы данных сервера, обратитесь к разработчику.");
			click(a, "Вы не зарегистрированы в системе.");
			click(a, "Не удалось связаться с сервером данных. Проверьте настройки сети и повторите попытку снова.");
		}
		// None of these cases saves an employee id or opens a screen.
		assertEquals("0", PreferenceManager.getDefaultSharedPreferences(app).getString("emplid", "0"));
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void splashOpensMainScreenAfterDelay() {
		register("1");
		StartActivity a = Robolectric.buildActivity(StartActivity.class).setup().get();
		// After 1400 ms no screen has started yet; 100 ms more opens MainActivity, so the delay
		// lies between 1400 and 1500 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
		assertNull(shadowOf(a).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	private void click(StartActivity a, String toast) throws Exception {
		a.findViewById(R.id.btnStartPrefs).performClick();
		// Waits until the newest toast text equals the expected one.
		await(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}
}
