// Stand-in for the chat server (R.string.chat_host / chat_port): Data2 frames, login, acknowledgements and relaying between phones and the operator.
package standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.*;

import org.json.simple.JSONObject;

public class ChatServer {
	// Command and DataKey ordinals of the app's Data2 frames.
	public static final int LOGIN = 1, MESSAGE = 2, GROUP_MSG = 3, HEARTBEAT = 6, ANSWER = 7;
	public static final int MSG = 1, OPERATOR_ID = 3, EMPL_ID = 4, TIME = 5, TASK_ID = 6, NICK = 7, IMG = 8, IMG_URL = 13, MESSAGE_ID = 15, MSG_END = 16;

	/** One Data2 frame: command, items by DataKey ordinal, and the decoded Img as a file. */
	public static class Frame {
		public final int cmd;
		public final Map<Integer, String> items = new LinkedHashMap<>();
		public File img;

		public Frame(int cmd) { this.cmd = cmd; }

		public String get(int key) { return items.get(key); }

		/** Reads command and items from b[i..]; a MsgEnd item ends nothing and is dropped. */
		static Frame parse(byte[] b, int i, File dir) throws IOException {
			Frame f = new Frame(b[i++]);
			while (i < b.length) {
				int k = b[i++], n = b[i++] & 255;
				if (k == MSG || k == IMG) n |= (b[i++] & 255) << 8;
				if (k == IMG) n |= (b[i++] & 255) << 16;
				if (k != MSG_END) f.items.put(k, new String(b, i, n, UTF_8));
				i += n;
			}
			String img = f.items.get(IMG);
			if (img != null) {
				f.img = File.createTempFile("img", ".jpg", dir);
				Files.write(f.img.toPath(), Base64.getMimeDecoder().decode(img.substring(img.indexOf(',') + 1)));
			}
			return f;
		}

		/** 4-byte little-endian length, command, items, MsgEnd. */
		public byte[] bytes() {
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			o.write(cmd);
			items.forEach((k, v) -> {
				byte[] b = v.getBytes(UTF_8);
				o.write(k);
				o.write(b.length);
				if (k == MSG || k == IMG) o.write(b.length >> 8);
				if (k == IMG) o.write(b.length >> 16);
				o.write(b, 0, b.length);
			});
			o.write(MSG_END);
			o.write(1);
			o.write(3);
			return ByteBuffer.allocate(o.size() + 4).order(ByteOrder.LITTLE_ENDIAN).putInt(o.size()).put(o.toByteArray()).array();
		}

		public String toString() {
			Map<Integer, String> m = new LinkedHashMap<>(items);
			m.computeIfPresent(IMG, (k, v) -> v.length() + " chars");
			return "cmd " + cmd + " " + m + (img == null ? "" : " " + img);
		}
	}

	private final StandIns si;
	private final ServerSocket ss;
	private final List<Frame> received = new ArrayList<>();
	private final Map<String, OutputStream> online = new HashMap<>();
	private final Map<String, Map<String, byte[]>> pending = new HashMap<>();
	private final List<String> logins = new ArrayList<>();

	ChatServer(StandIns si, int port) throws IOException {
		this.si = si;
		ss = si.listen(port, this::serve);
	}

	public int port() { return ss.getLocalPort(); }

	/** Messages stored (from phones and the operator), with the server's MessageId and Time. */
	public synchronized List<Frame> received() { return new ArrayList<>(received); }

	/** Server ids of the messages the employee has not acknowledged yet. */
	public synchronized Set<String> unacknowledged(String emplid) { return new HashSet<>(pending(emplid).keySet()); }

	/** Employee ids in the order their phones logged in. */
	public synchronized List<String> logins() { return new ArrayList<>(logins); }

	/** Sends a stored message to the employee once more, as after a lost acknowledgement. */
	public synchronized void repeat(String emplid, String msgid) {
		for (Frame f : received) if (msgid.equals(f.get(MESSAGE_ID)) && online.containsKey(emplid)) write(online.get(emplid), f.bytes());
	}

	/** The operator writes in the task's chat; returns the server message id. */
	public String sendAsOperator(long taskId, String text) {
		Frame f = new Frame(MESSAGE);
		f.items.put(OPERATOR_ID, "1");
		f.items.put(TASK_ID, String.valueOf(taskId));
		f.items.put(NICK, "Оператор");
		f.items.put(MSG, text);
		handle(f);
		return f.get(MESSAGE_ID);
	}

	private void serve(Socket s) throws Exception {
		DataInputStream in = new DataInputStream(s.getInputStream());
		OutputStream out = s.getOutputStream();
		String me = null;
		try {
			while (true) {
				byte[] b = new byte[Integer.reverseBytes(in.readInt())];
				in.readFully(b);
				Frame f = Frame.parse(b, 0, si.dir);
				StandIns.log("chat " + f);
				switch (f.cmd) {
				case LOGIN:
					me = f.get(EMPL_ID);
					synchronized (this) {
						online.put(me, out);
						logins.add(me);
						for (byte[] p : pending(me).values()) write(out, p);
					}
					break;
				case HEARTBEAT:
					write(out, new Frame(HEARTBEAT).bytes());
					break;
				case ANSWER:
					synchronized (this) { pending(f.items.getOrDefault(EMPL_ID, me)).remove(f.get(MESSAGE_ID)); }
					break;
				default:
					write(out, handle(f).bytes());
				}
			}
		} finally {
			synchronized (this) { if (me != null) online.remove(me, out); }
		}
	}

	/** Stores the message, sends it on to its recipients and returns the Answer for the sender. */
	private synchronized Frame handle(Frame f) {
		String id = si.nextId(), time = String.valueOf(System.currentTimeMillis() / 1000);
		Frame ans = new Frame(ANSWER);
		ans.items.put(MESSAGE_ID, f.items.getOrDefault(MESSAGE_ID, id));
		ans.items.put(TIME, time);
		f.items.put(MESSAGE_ID, id);
		f.items.put(TIME, time);
		f.items.remove(IMG_URL);
		received.add(f);
		List<String> to = new ArrayList<>();
		if (f.get(OPERATOR_ID) != null) {
			JSONObject t = si.find("tasks", "taskid", f.get(TASK_ID));
			if (t != null) to.add(StandIns.s(t.get("emplid")));
		} else if (f.cmd == GROUP_MSG || "0".equals(f.get(TASK_ID))) {
			JSONObject me = si.find("employees", "emplid", f.get(EMPL_ID));
			if (me != null) for (JSONObject e : si.all("employees"))
				if (e != me && me.get("emplgroupid").equals(e.get("emplgroupid"))) to.add(StandIns.s(e.get("emplid")));
		}
		byte[] b = f.bytes();
		for (String e : to) {
			pending(e).put(id, b);
			if (online.containsKey(e)) write(online.get(e), b);
		}
		return ans;
	}

	private Map<String, byte[]> pending(String emplid) {
		return pending.computeIfAbsent(emplid, k -> new LinkedHashMap<>());
	}

	private static void write(OutputStream o, byte[] b) {
		try {
			synchronized (o) { o.write(b); }
		} catch (IOException e) {
			StandIns.log("chat write: " + e);
		}
	}
}
