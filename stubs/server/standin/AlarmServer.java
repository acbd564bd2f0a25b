// Stand-in for the SOS alarm web server (AlarmRequest, preference "alarm_url"): checks the signature and records the request.
package standin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.apache.commons.codec.digest.DigestUtils;
import org.json.simple.JSONObject;

@SuppressWarnings("unchecked")
public class AlarmServer {
	static final String PATH = "/server/task/new_log/";
	private final StandIns si;
	private final HttpServer http;
	private final List<JSONObject> requests = new ArrayList<>();

	AlarmServer(StandIns si, int port) throws IOException {
		this.si = si;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext(PATH, this::handle);
		http.start();
	}

	public int port() { return http.getAddress().getPort(); }

	void stop() { http.stop(0); }

	/** Accepted requests: emplid, taskid, buttons, color, text (decoded), extra (or null). */
	public synchronized List<JSONObject> requests() { return new ArrayList<>(requests); }

	// GET PATH<md5(pass+emplid+taskid)>/<emplid>/<taskid>/<buttons>/<color>/<text in Windows-1251>[/<extra>]
	private void handle(HttpExchange x) throws IOException {
		String[] p = x.getRequestURI().getRawPath().substring(PATH.length()).split("/");
		boolean ok = p.length >= 6 && DigestUtils.md5Hex(si.data.get("alarm_pass") + p[1] + p[2]).equalsIgnoreCase(p[0]);
		if (ok) {
			JSONObject r = new JSONObject();
			String[] keys = {"emplid", "taskid", "buttons", "color"};
			for (int i = 0; i < keys.length; i++) r.put(keys[i], p[i + 1]);
			r.put("text", URLDecoder.decode(p[5], "Windows-1251"));
			r.put("extra", p.length > 6 ? p[6] : null);
			synchronized (this) { requests.add(r); }
		}
		StandIns.log("alarm " + x.getRequestURI() + (ok ? " recorded" : " refused"));
		x.sendResponseHeaders(ok ? 200 : 403, -1);
		x.close();
	}
}
