/*
 * Each alarm reads the employee id from shared preferences. A background task then sends every
 * stored location over one socket to the API server, one request and one reply at a time. Requests
 * and replies share a frame: a 4-byte little-endian length, 4 more header bytes, then UTF-8 JSON.
 * A location is deleted only after a reply with a result and no error. Any exception ends the run
 * and leaves the unsent rows in the database.
 */
package ktk.urzmobile.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import ktk.urzmobile.CustomExceptionHandler;
import ktk.urzmobile.R;
import ktk.urzmobile.Utils;
import ktk.urzmobile.sqlite.DatabaseHandler;
import ktk.urzmobile.sqlite.LocationData;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Fired by the repeating alarm: sends the stored locations to the API server and deletes each one
 * the server accepted. The rest stay for the next alarm.
 */
public class RepeatingGpsSaver extends BroadcastReceiver {
	private DatabaseHandler db;
	private Context mContext;
	/**
	 * Falls back to "-1" when no employee id is saved; onReceive sets it before the task starts,
	 * so the background thread reads the current value.
	 */
	private String emplid = "-1";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)) {
			Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());
		}
		Log.v(this.getClass().getName(), "GpsSaver");
		mContext = context;
		db = new DatabaseHandler(context);
		emplid = PreferenceManager.getDefaultSharedPreferences(mContext).getString("emplid", "-1");
		// Runs on the thread pool, so this sender never waits behind other AsyncTasks.
		Utils.execute(new GpsSender());
	}

	class GpsSender extends AsyncTask<Void, Void, Integer> {

		@Override
		protected void onPostExecute(Integer sent) {
			super.onPostExecute(sent);
			Log.v(this.getClass().getName(), "locations sent: " + sent);
		}

		@Override
		protected Integer doInBackground(Void... arg0) {
			List<LocationData> locations = db.getAllLocations();
			int sent = 0;
			// With nothing stored, no connection is opened at all.
			if (locations.isEmpty())
				return sent;
			String host = mContext.getResources().getString(R.string.API_host);
			String port = mContext.getResources().getString(R.string.API_port);
			Socket s = null;
			try {
				s = new Socket();
				// The connect and each read give up after ten seconds, and the exception ends the
				// loop.
				s.connect(new InetSocketAddress(host, Integer.parseInt(port)), 10000);
				s.setSoTimeout(10000);
				OutputStream os = s.getOutputStream();
				DataInputStream is = new DataInputStream(s.getInputStream());
				for (LocationData l : locations) {
					List<String> reqParamList = new ArrayList<String>();
					reqParamList.add(emplid);
					// Time is cut to whole seconds; the params are positional, with longitude
					// before latitude, so their order must stay.
					reqParamList.add(Long.toString((long) l.getTime()));
					reqParamList.add(Double.toString(l.getLng()));
					reqParamList.add(Double.toString(l.getLat()));
					reqParamList.add(Double.toString(l.getAccuracy()));
					reqParamList.add(Float.toString(l.getSpeed()));
					reqParamList.add(Float.toString(l.getAzimuth()));
					reqParamList.add(l.getProvider());
					byte[] temp = Utils.getJsonCallRequest("me_addLocationFull.call", reqParamList).getBytes("UTF-8");
					// header: 4-byte little-endian payload length, then 4 zero bytes
					byte[] data = new byte[temp.length + 8];
					// For a 300-byte payload (0x012C) the header starts 2C 01 00 00; bytes 4 to 7
					// stay zero from the new array.
					data[0] = (byte) (temp.length & 0xFF);
					data[1] = (byte) ((temp.length >> 8) & 0xFF);
					data[2] = (byte) ((temp.length >> 16) & 0xFF);
					data[3] = (byte) ((temp.length >> 24) & 0xFF);
					System.arraycopy(temp, 0, data, 8, temp.length);
					os.write(data);

					int dataSize = is.readByte() & 0xFF;
					dataSize += (is.readByte() & 0xFF) << 8;
					dataSize += (is.readByte() & 0xFF) << 16;
					dataSize += (is.readByte() & 0xFF) << 24;
					// The reply's 4 header bytes after the length are read and dropped.
					for (int i = 0; i < 4; i++) {
						is.readByte();
					}
					// A size of 4194304 gives 4 and is refused, while 4194303 gives 3 and is read;
					// a zero size gives an empty body, which fails to parse.
					if (dataSize < 0 || dataSize / 1024 / 1024 >= 4) {
						throw new IOException("Invalid data size: " + dataSize);
					}
					byte[] byteData = new byte[dataSize];
					is.readFully(byteData, 0, dataSize);
					JSONObject obj = (JSONObject) new JSONParser().parse(new String(byteData, "UTF8"));
					// Only a location the server accepted is deleted.
					if (obj.get("error") == null && obj.get("result") != null) {
						db.deleteLocation(l);
						sent++;
					}
				}
			} catch (NumberFormatException | IOException | ParseException e) {
				Log.v(this.getClass().getName(), e.toString());
				e.printStackTrace();
			} finally {
				if (s != null)
					try {
						s.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
			return sent;
		}
	}
}
