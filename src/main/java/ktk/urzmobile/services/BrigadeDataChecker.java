/*
 * Each broadcast starts a background task that fetches brigade data and stores it locally. The
 * receiver reads the stored employee id from default shared preferences, then sends it as a JSON
 * call over a raw TCP socket. Both request and reply use an 8-byte length header. The task keeps
 * the parsed reply in brigData, and onPostExecute replaces the brigade rows in the database,
 * broadcasts "com.ktk.brigadeUpdate" and closes the database. mContext, db and emplid are set in
 * onReceive before the task is queued, and the task reads them through the outer instance.
 */
package ktk.urzmobile.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import ktk.urzmobile.CustomExceptionHandler;
import ktk.urzmobile.R;
import ktk.urzmobile.StartActivity;
import ktk.urzmobile.Utils;
import ktk.urzmobile.sqlite.DatabaseHandler;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class BrigadeDataChecker extends BroadcastReceiver {
	private DatabaseHandler db;
	private Context mContext;
	private String emplid = "-1";
	private SharedPreferences pref;
	

	@Override
	public void onReceive(Context context, Intent intent) {
		// The handler is installed only when a different one is set, so repeated broadcasts do not
		// replace it again.
		if(!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)) {
			Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());
		}
		
		Log.v(this.getClass().getName(), "BrigadeChecker");
		mContext = context;
		db = new DatabaseHandler(context);
		pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		// With no stored id, "-1" is what gets sent to the server as the request parameter.
		emplid = pref.getString("emplid", "-1");
		
		ktk.urzmobile.Utils.execute(new BrigadeDataLoader());
		
		Log.v(this.getClass().getName(), "BrigadeChecker end");

	}
	
	/**
	 * doInBackground fills brigData only when the reply has a "result" key, and onPostExecute
	 * reads it later on the UI thread.
	 */
	class BrigadeDataLoader extends AsyncTask<Void, Void, StartActivity.Result> {
		private JSONObject brigData;

		public BrigadeDataLoader() {
			
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Stores the received brigade data and notifies listeners
		 * */
		protected void onPostExecute(StartActivity.Result result) {
			super.onPostExecute(result);

			switch (result) {
			case Ok:
				// Old rows are cleared first, so the table holds only the latest server snapshot.
				// An Ok result means the reply parsed and had "result", so brigData is set here.
				db.clearBrigade();
				if(brigData != null){
					JSONObject  o;
					// "result" may be an array of employee objects or a single object, and both
					// shapes are stored with the same five fields.
					if(brigData.get("result") instanceof JSONArray) {
						JSONArray jsa = (JSONArray) brigData.get("result");
						for(int i = 0; i < jsa.size(); i++){
							o = (JSONObject) jsa.get(i);
							db.addBrigadeData(Integer.parseInt(o.get("emplid").toString()), o.get("fio").toString(),
									Double.parseDouble(o.get("lat").toString()), Double.parseDouble(o.get("lng").toString()), o.get("dt_record").toString());
						}
					}
					else {
						o = (JSONObject) brigData.get("result");
						if(o != null){
							db.addBrigadeData(Integer.parseInt(o.get("emplid").toString()), o.get("fio").toString(),
									Double.parseDouble(o.get("lat").toString()), Double.parseDouble(o.get("lng").toString()), o.get("dt_record").toString());
						}
					}
					
					
					
					//update UI
					Intent intent = new Intent("com.ktk.brigadeUpdate");
					mContext.sendBroadcast(intent);
					
				}
				break;

			default:
				break;
			}

			// The database is closed for every result, including errors, because each broadcast
			// opens its own handler.
			db.close();
		}

		/**
		 * Requests the brigade data from the API server
		 * */
		protected StartActivity.Result doInBackground(Void... arg0) {
			StartActivity.Result res = StartActivity.Result.Ok;
			String host = mContext.getResources().getString(R.string.API_host);
			String port = mContext.getResources().getString(R.string.API_port);
			
			List<String> reqParamList = new ArrayList<String>();
			reqParamList.add(emplid);
			String jsRequest = Utils.getJsonCallRequest("me_getBrigadeData.call", reqParamList);
			Log.v(this.getClass().getName(), jsRequest);

			Socket s = null;
	

			try {
				s = new Socket();
				// Connect and read both time out after 10 seconds, and a timeout ends up as an
				// IOException, giving ConnectError.
				s.connect(new InetSocketAddress(host, Integer.parseInt(port)), 10000);
				s.setSoTimeout(10000);
				OutputStream os = s.getOutputStream();
				DataInputStream is = new DataInputStream(s.getInputStream());
				
				// send
				
				byte[] temp = jsRequest.getBytes("UTF-8");
				
				// The frame is a 4-byte little-endian body length, 4 zero bytes, then the UTF-8
				// body. For example, a 300-byte body gives the header 2C 01 00 00 00 00 00 00.
				byte[] data = new byte[ temp.length + 8 ];
				 
				data[0] = (byte )(temp.length & 0x000000FF);
				data[1] = (byte )((temp.length & 0x0000FF00) >> 8);
				data[2] = (byte )((temp.length & 0x00FF0000) >> 16);
				data[3] = (byte )((temp.length & 0xFF000000) >> 24);
				data[4] = 0;
				data[5] = 0;
				data[6] = 0;
				data[7] = 0;
				 
				System.arraycopy( temp, 0, data, 8, temp.length );
				
				os.write(data);
				
				//answer
				
				int dataSize = is.readByte() & 0xFF;
				dataSize += (is.readByte() & 0xFF) << 8;
				dataSize += (is.readByte() & 0xFF) << 16;
				dataSize += (is.readByte() & 0xFF) << 24;
				
				// 4 byte zero
				for(int i = 0; i < 4; i++){
					is.readByte();
				}
				// A length with the top bit set reads as negative and is rejected. Anything of 4
				// MiB or more is rejected too, e.g. 4194304 gives 4194304/1024/1024 = 4.
				if(dataSize < 0 || dataSize/1024/1024 >= 4){
					throw new IOException("Invalid data size: " + dataSize);
				}
				byte[] byteData = new byte[dataSize];
				is.readFully(byteData, 0, dataSize);	
				
				JSONParser parser = new JSONParser();
				JSONObject obj = (JSONObject) parser.parse(new String(byteData, "UTF8"));
				// A reply without "result" yields Error and leaves brigData null, so onPostExecute
				// stores nothing.
				if(!obj.containsKey("result")){
					res = StartActivity.Result.Error;
				}else{
					brigData = obj;
					Log.v(this.getClass().getName(), obj.toString());
				}
				

			} catch (NumberFormatException e) {
				Log.v(this.getClass().getName(), e.toString());
				e.printStackTrace();
				res = StartActivity.Result.OtherExpt;
			} catch (UnknownHostException e) {
				Log.v(this.getClass().getName(), e.toString());
				e.printStackTrace();
				res = StartActivity.Result.ConnectError;
			} catch (IOException e) {
				Log.v(this.getClass().getName(), e.toString());
				e.printStackTrace();
				res = StartActivity.Result.ConnectError;
			} catch (ParseException e) {
				Log.v(this.getClass().getName(), e.toString());
				e.printStackTrace();
				res = StartActivity.Result.OtherExpt;
			} finally {
				// The socket is closed on every path, including failures after connect.
				if (s != null)
					try {
						s.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
			return res;
		}
	}


	
}
