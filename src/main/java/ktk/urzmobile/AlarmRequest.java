/*
 * Sends an alarm to a server as one HTTP GET whose path, built in the constructor, carries a hash,
 * the employee and task ids, the buttons value, a color and the encoded message text. The request
 * runs on a background thread, and its result text is shown as a toast when showResult is set.
 */
package ktk.urzmobile;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class AlarmRequest extends AsyncTask<Void, Void, String> {

	String url = "http://203.0.113.10:5060/server/task/new_log/";

	private String tId, eId;
	private String text;
	private String color;
	private Context ctx;
	private boolean showResult;

	private int buttons;

	private String pass;

	public AlarmRequest(Context ctx, String eId, String tId, int buttons,
			String color, String message, boolean showResult) {
		this.ctx = ctx;
		this.buttons = buttons;
		this.eId = eId;
		this.text = message;
		this.tId = tId;
		this.pass = "PASSWORD_PLACEHOLDER";
		this.color = color;
		this.showResult = showResult;
		// A non-empty alarm_url preference replaces the default base. The segments below are
		// appended directly, so the base must end with a slash.
		String alarmUrl = PreferenceManager.getDefaultSharedPreferences(ctx).getString("alarm_url", "");
		if (!alarmUrl.isEmpty()) url = alarmUrl;
		try {
			// Path: signature hash / employee / task / buttons / color / encoded text
			url += Utils.MD5(pass + eId + tId) + "/" + eId + "/" + tId + "/"
					+ buttons + "/" + color + "/"
					+ URLEncoder.encode(text, "Windows-1251");
		} catch (UnsupportedEncodingException e) {
			// The encoding fails before the assignment, so url then stays the bare base.
			e.printStackTrace();
		}
	}

	/**
	 * Appends one more unencoded path segment. It only takes effect if called before execute,
	 * since doInBackground reads url.
	 */
	public void addParam(String param) {
		url += "/" + param;
	}

	@Override
	protected String doInBackground(Void... params) {
		Log.v(getClass().getName(), "sos start " + url);

		try {
			URL obj = new URL(url);
			HttpURLConnection con = (HttpURLConnection) obj.openConnection();
			con.setRequestMethod("GET");

			// This call sends the request and waits for the reply. The connection keeps the code,
			// so the logging call reads it again without resending.
			con.getResponseCode();
			Log.v(getClass().getName(), "sos res = " + con.getResponseCode());
			con.disconnect();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return "Ошибка отправки.";
		} catch (IOException e) {
			e.printStackTrace();
			return "Ошибка отправки. Проверьте наличие сети.";
		}

		Log.v(getClass().getName(), "sos end");

		return "Сигнал о помощи был отправлен.";
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		if (showResult) {
			Toast.makeText(ctx, result, Toast.LENGTH_LONG).show();
		}
	}
}
