// Stand-in for the servers the app talks to (dispatch API, chat, SOS alarm web server): starts all three on 127.0.0.1 from a data file.
package standin;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.*;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

@SuppressWarnings("unchecked")
public class StandIns {
	public static final String DATA = "stubs/standin-data.json";
	final JSONObject data;
	final File dir;
	private final Set<Closeable> open = Collections.synchronizedSet(new HashSet<>());
	private final List<Thread> acceptors = new ArrayList<>();
	private long ids = System.currentTimeMillis();
	public final ApiServer api;
	public final ChatServer chat;
	public final AlarmServer alarm;

	/** Port 0 picks a free port (see port() of each server). */
	public StandIns(String dataPath, int apiPort, int chatPort, int alarmPort) throws Exception {
		try (Reader r = new InputStreamReader(new FileInputStream(dataPath == null ? DATA : dataPath), "UTF-8")) {
			data = (JSONObject) new JSONParser().parse(r);
		}
		dir = Files.createTempDirectory("standin").toFile();
		api = new ApiServer(this, apiPort);
		chat = new ChatServer(this, chatPort);
		alarm = new AlarmServer(this, alarmPort);
	}

	public static StandIns start(String dataPath) throws Exception {
		return new StandIns(dataPath, 47001, 47002, 47003);
	}

	public void stop() {
		for (Closeable c : new ArrayList<>(open)) try { c.close(); } catch (IOException e) { }
		alarm.stop();
		// A listener's port is free only once its accept thread has left accept().
		for (Thread t : acceptors) try { t.join(2000); } catch (InterruptedException e) { }
	}

	public static void main(String[] a) throws Exception {
		StandIns si = start(a.length > 0 ? a[0] : null);
		log("API " + si.api.port() + ", chat " + si.chat.port() + ", alarm " + si.alarm.port() + ", files in " + si.dir);
		Thread.currentThread().join();
	}

	interface Handler { void serve(Socket s) throws Exception; }
	interface Task { void run() throws Exception; }

	static Thread thread(Task t) {
		Thread th = new Thread(() -> {
			try { t.run(); } catch (Exception e) { if (!(e instanceof IOException)) log(e.toString()); }
		});
		th.setDaemon(true);
		th.start();
		return th;
	}

	/** Accepts connections on 127.0.0.1, one thread each; stop() closes them all. */
	ServerSocket listen(int port, Handler h) throws IOException {
		ServerSocket ss = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		open.add(ss);
		acceptors.add(thread(() -> {
			while (true) {
				Socket s = ss.accept();
				open.add(s);
				thread(() -> { try (s) { h.serve(s); } finally { open.remove(s); } });
			}
		}));
		return ss;
	}

	synchronized String nextId() {
		return String.valueOf(++ids);
	}

	synchronized List<JSONObject> all(String list) {
		return new ArrayList<>((List<JSONObject>) data.get(list));
	}

	JSONObject find(String list, String key, Object value) {
		for (JSONObject o : all(list)) if (String.valueOf(o.get(key)).equals(String.valueOf(value))) return o;
		return null;
	}

	static String s(Object o) {
		return o == null ? null : o.toString();
	}

	static void log(String s) {
		System.out.println("[standin] " + (s.length() > 300 ? s.substring(0, 300) + "..." : s));
	}
}
