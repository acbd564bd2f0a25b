// Stand-in for the dispatch API server (R.string.API_host / API_port): length-framed JSON calls answered from the data file and what clients sent.
package standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.*;
import java.text.SimpleDateFormat;
import java.util.*;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Answers length-framed JSON calls on a socket: serve reads an 8-byte header whose first four
 * bytes give the little-endian body length, parses the request, and call fills a reply carrying
 * the request id with either result or error. Answers come from the tasks and employees of the
 * shared data file and from memory kept per run: task statuses change in place, positions hold
 * each employee's latest report, and violations and chat frames accumulate. For mobile.version
 * with an older version, the APK bytes follow the reply after a big-endian length.
 */
@SuppressWarnings("unchecked")
public class ApiServer {
	private final StandIns si;
	private final ServerSocket ss;
	private final Map<String, JSONObject> positions = new HashMap<>();
	private final List<JSONObject> violations = new ArrayList<>();
	private final Map<Long, List<ChatServer.Frame>> chat = new HashMap<>();

	ApiServer(StandIns si, int port) throws IOException {
		this.si = si;
		ss = si.listen(port, this::serve);
	}

	public int port() { return ss.getLocalPort(); }

	public synchronized String taskStatus(long taskid) {
		JSONObject t = si.find("tasks", "taskid", taskid);
		return t == null ? null : StandIns.s(t.get("tstatus"));
	}

	/** emplid, time, lng, lat, accuracy, speed, bearing, provider as sent, and dt_record. */
	public synchronized JSONObject latestPosition(String emplid) { return positions.get(emplid); }

	/** emplid, lat, lng, accuracy, comment, time as sent, and photo (path of the decoded file). */
	public synchronized List<JSONObject> violations() { return new ArrayList<>(violations); }

	/** Frames sent by me_addChatMsg.call for the task. */
	public synchronized List<ChatServer.Frame> chatMessages(long taskid) {
		return new ArrayList<>(chat.getOrDefault(taskid, List.of()));
	}

	private void serve(Socket s) throws Exception {
		DataInputStream in = new DataInputStream(s.getInputStream());
		byte[] h = new byte[8];
		while (true) {
			try { in.readFully(h); } catch (EOFException e) { return; }
			byte[] b = new byte[ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN).getInt()];
			in.readFully(b);
			JSONObject req = (JSONObject) new JSONParser().parse(new String(b, UTF_8)), rep = new JSONObject();
			rep.put("id", req.get("id"));
			byte[] apk = call(req, rep), r = rep.toJSONString().getBytes(UTF_8);
			ByteBuffer bb = ByteBuffer.allocate(8 + r.length + (apk == null ? 0 : 4 + apk.length)).order(ByteOrder.LITTLE_ENDIAN);
			bb.putInt(r.length).putInt(0).put(r);
			if (apk != null) bb.order(ByteOrder.BIG_ENDIAN).putInt(apk.length).put(apk);
			s.getOutputStream().write(bb.array());
		}
	}

	/** Fills rep with result or error; returns the APK to send after it, if any. */
	private synchronized byte[] call(JSONObject req, JSONObject rep) throws Exception {
		String m = StandIns.s(req.get("method"));
		List<String> p = new ArrayList<>();
		if (req.get("params") instanceof List) for (Object o : (List<?>) req.get("params")) p.add(StandIns.s(o));
		StandIns.log("api " + m + " " + p + " " + (req.containsKey("version") ? req : ""));
		Object res = null;
		switch (m) {
		case "me_getsettings.call": {
			JSONObject e = si.find("employees", "iccid", p.get(0));
			if (e != null && !"1".equals(StandIns.s(e.get("blocked")))) res = pick(e, "emplid", "isbrigadier", "emplgroupid", "surname", "mapzoom");
			break;
		}
		case "me_getTasks.call": {
			JSONArray a = new JSONArray();
			for (JSONObject t : si.all("tasks")) {
				String st = StandIns.s(t.get("tstatus"));
				if (p.get(0).equals(StandIns.s(t.get("emplid"))) && ("1".equals(p.get(1)) ? !"3".equals(st) : "1".equals(st)))
					a.add(pick(t, "taskid", "tlasttime", "tname", "tbody", "tstatus", "lat", "lng"));
			}
			res = a;
			break;
		}
		case "me_changeTaskStatus.call":
		case "me_changeTaskStatusWithTime.call": {
			JSONObject t = si.find("tasks", "taskid", p.get(1));
			if (t == null) return error(rep, -32602, "Нет задачи " + p.get(1));
			t.put("tstatus", p.get(2));
			res = pick(t, "taskid", "tstatus");
			break;
		}
		case "me_addChatMsg.call": {
			List<ChatServer.Frame> l = chat.computeIfAbsent(Long.valueOf(p.get(1)), k -> new ArrayList<>());
			l.add(ChatServer.Frame.parse(HexFormat.of().parseHex(p.get(2)), 4, si.dir));
			res = String.valueOf(l.size());
			break;
		}
		case "me_addLocationFull.call": {
			JSONObject pos = zip(p, "emplid", "time", "lng", "lat", "accuracy", "speed", "bearing", "provider");
			pos.put("dt_record", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			positions.put(p.get(0), pos);
			res = pos.get("dt_record");
			break;
		}
		case "me_getBrigadeData.call": {
			JSONArray a = new JSONArray();
			JSONObject me = si.find("employees", "emplid", p.get(0));
			if (me != null) for (JSONObject e : si.all("employees")) {
				JSONObject pos = positions.get(StandIns.s(e.get("emplid")));
				if (pos != null && me.get("emplgroupid").equals(e.get("emplgroupid"))) {
					JSONObject o = pick(pos, "emplid", "lat", "lng", "dt_record");
					o.put("fio", e.get("surname"));
					a.add(o);
				}
			}
			res = a;
			break;
		}
		case "me_addViolationWithTime.call": {
			JSONObject v = zip(p, "emplid", "lat", "lng", "accuracy", "comment", "photo", "time");
			File f = File.createTempFile("violation", ".jpg", si.dir);
			Files.write(f.toPath(), Base64.getMimeDecoder().decode(p.get(5)));
			v.put("photo", f.getPath());
			violations.add(v);
			res = String.valueOf(violations.size());
			break;
		}
		case "mobile.version": {
			if (older(StandIns.s(req.get("version")), StandIns.s(si.data.get("version")))) {
				rep.put("result", "old");
				String apk = StandIns.s(si.data.get("apk"));
				return apk == null || apk.isEmpty() ? new byte[0] : Files.readAllBytes(Paths.get(apk));
			}
			res = "actual";
			break;
		}
		default:
			return error(rep, -32601, "Нет метода " + m);
		}
		if (res != null) rep.put("result", res);
		return null;
	}

	private static byte[] error(JSONObject rep, int code, String msg) {
		JSONObject e = new JSONObject();
		e.put("code", code);
		e.put("message", msg);
		rep.put("error", e);
		return null;
	}

	private static JSONObject pick(JSONObject src, String... keys) {
		JSONObject o = new JSONObject();
		for (String k : keys) o.put(k, StandIns.s(src.get(k)));
		return o;
	}

	private static JSONObject zip(List<String> values, String... keys) {
		JSONObject o = new JSONObject();
		for (int i = 0; i < keys.length; i++) o.put(keys[i], values.get(i));
		return o;
	}

	private static boolean older(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
			if (d != 0) return d < 0;
		}
		return false;
	}
}
