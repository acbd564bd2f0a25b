/*
 * Launch screen that either moves straight on or registers the device. If preferences hold an
 * "emplid" other than "0", MainActivity opens after a delay. Otherwise the button is shown. When a
 * SIM ICCID is readable, the button runs GetEmplSettings. That task sends a JSON
 * "me_getsettings.call" over a raw TCP socket using a length-prefixed frame and parses the JSON
 * reply. It writes the employee settings into the default SharedPreferences and returns a Result
 * that onPostExecute turns into a message or into opening MainActivity.
 */
package ktk.urzmobile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class StartActivity extends Activity
{
	/**
	 * Splash delay in milliseconds, used only when an employee id is already stored.
	 */
	private static int SPLASH_TIME_OUT = 1500;
	private Button btn;
	private SharedPreferences settings;
	private Context ctx = this;
	
	/**
	 * The Handler is created on the UI thread from onCreate, so the delayed run executes on the UI
	 * thread.
	 */
	private void StartMainScreenWithDelay(){
		new Handler().postDelayed(new Runnable() {
			/*
			 *  Execute run() after SPLASH_TIME_OUT ms..
			 */ 
			@Override
			public void run() {
				StartMainScreen();
			}
		}, SPLASH_TIME_OUT);
	}
	
	/**
	 * finish() removes this screen from the back stack, so Back from MainActivity does not return
	 * here.
	 */
	private void StartMainScreen(){
		Intent i = new Intent(StartActivity.this, MainActivity.class);
		startActivity(i);
		finish();
	}
	
	/**
	 * Outcome passed from doInBackground to onPostExecute. Only Ok continues to the main screen.
	 */
	public enum Result{
		ConnectError,NonRegistered, OtherExpt, Error, Ok  
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);
		Log.v(this.getClass().getName(), "asdasdasd");
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		btn = (Button)findViewById(R.id.btnStartPrefs);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The ICCID is sent in the request and saved as "iccid", so the request is not
				// attempted without it.
				if (Utils.getIccid(ctx) == null){
					Toast.makeText(ctx, "Вставьте SIM", Toast.LENGTH_LONG).show();
					return;
				}
				new GetEmplSettings().execute();
			}
		});
		
		Utils.writeTotalLog(Utils.getDeviceName()+" | Android ver."+android.os.Build.VERSION.RELEASE);
		
		// "0" is the default when no id was ever stored, so the button only appears for
		// unregistered devices.
		if (!settings.getString("emplid", "0").equals("0")){
			StartMainScreenWithDelay();
		}else {
			btn.setVisibility(View.VISIBLE);
		}
		
	}
	
	@SuppressWarnings("unchecked")
	private class GetEmplSettings extends AsyncTask<Void, Void ,Result>{
		
		private ProgressDialog mProgressDialog = new ProgressDialog(ctx);
		
		public GetEmplSettings(){
			mProgressDialog.setMax(100);
			mProgressDialog.setProgress(0);
		}
		
		@Override
		protected void onPreExecute() {
			// Replaces the dialog with an indeterminate one that cannot be cancelled and stays up
			// for the whole request.
			mProgressDialog = ProgressDialog.show(ctx, "", "Получаю данные...", true, false);
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(Result result) {
			super.onPostExecute(result);
			
			// Any exception from dismissing is logged and swallowed, so the result below is still
			// reported.
			try{
				if(mProgressDialog !=null && mProgressDialog.isShowing())
					mProgressDialog.dismiss();
		    }
		    catch(IllegalArgumentException e)
		    {
		    	Log.v(this.getClass().getName(), e.toString());
		    	e.printStackTrace();
		    }catch (Exception e) {
				Log.v(this.getClass().getName(), e.toString());
				e.printStackTrace();
			}
		    finally
		    {
		    	mProgressDialog = null;
		    }
			
			// OtherExpt and NonRegistered show the same text. The failure cases leave the button
			// usable for another try.
			switch (result) {
			case Error:
				Toast.makeText(ctx, "Ошибка базы данных сервера, обратитесь к разработчику.", Toast.LENGTH_LONG).show();
				break;
			case OtherExpt:
				Toast.makeText(ctx, "Вы не зарегистрированы в системе.", Toast.LENGTH_LONG).show();
				break;
			case NonRegistered:
				Toast.makeText(ctx, "Вы не зарегистрированы в системе.", Toast.LENGTH_LONG).show();
				break;
			case ConnectError:
				Toast.makeText(ctx, "Не удалось связаться с сервером данных. Проверьте настройки сети и повторите попытку снова.", Toast.LENGTH_LONG).show();
				break;
			case Ok:
				StartMainScreen();
				break;

			default:
				break;
			}
		}

		@Override
		protected Result doInBackground(Void... params) {
			
			// Stays Ok unless one of the branches or catch blocks below replaces it.
			Result res = Result.Ok;
			Socket socket = null;
			String host = ctx.getResources().getString(R.string.API_host);
			String port = ctx.getResources().getString(R.string.API_port);
			String deviceinfo = Utils.getDeviceName()+" | Android ver."+android.os.Build.VERSION.RELEASE;
			// The parameters are sent in the order ICCID, IMEI, device description.
			String jsRequest = Utils.getJsonCallRequest("me_getsettings.call", Arrays.asList(Utils.getIccid(ctx),Utils.getImei(ctx),deviceinfo));
			Log.v(this.getClass().getName(), "123 " + jsRequest);
			
			try {
				socket = new Socket();
				// Both the connect and each read wait at most 10 seconds. A timeout surfaces as an
				// IOException and becomes ConnectError.
				socket.connect(new InetSocketAddress(host, Integer.parseInt(port)), 10000);
				socket.setSoTimeout(10000);
				OutputStream os = socket.getOutputStream();
				DataInputStream is = new DataInputStream( socket.getInputStream());
				byte[] temp = jsRequest.getBytes("UTF-8");
				// Frame layout is an 8-byte header followed by the UTF-8 payload. For a 300-byte
				// payload (0x12C), bytes 0–3 are 0x2C, 0x01, 0x00, 0x00 and bytes 4–7 are zero.
				byte[] data = new byte[8+temp.length];
				
				 // header: 4-byte little-endian payload length, then 4 zero bytes
				 data[0]=(byte)(temp.length & 0xff);
				 data[1]=(byte)((temp.length >> 8) & 0xff);
				 data[2]=(byte)((temp.length >> 16) & 0xff);
				 data[3]=(byte)((temp.length >> 24) & 0xff);
				 data[4]=(byte)0x0;
				 data[5]=(byte)0x0;
				 data[6]=(byte)0x0;
				 data[7]=(byte)0x0;
				 
				 System.arraycopy( temp, 0, data, 8, temp.length );
				 os.write(data);
				 
				 // read response header: little-endian length, then 4 skipped bytes
				 int dataSize = 0x0;
				 
				 // The reply length is rebuilt little-endian from the first four bytes. If the top
				 // byte is 0x80 or more, the sum goes negative and is rejected below. readByte
				 // throws EOFException if the stream ends early.
				 dataSize += is.readByte() & 0xFF; 
				 dataSize += (is.readByte() & 0xFF) << 8;
				 dataSize += (is.readByte() & 0xFF) << 16;
				 dataSize += (is.readByte() & 0xFF) << 24;
				 for ( int i = 0; i < 4; i++) is.readByte();
				 if (dataSize < 0) {
					 throw new IOException("Invalid response length: " + dataSize);
				 }
				 // read data
				 ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(dataSize, 8192));
				 // The buffer's initial capacity is capped at 8192, so a large declared length is
				 // not preallocated. The loop repeats because read may return fewer bytes than
				 // asked, and it stops after exactly dataSize bytes.
				 byte[] chunk = new byte[8192];
				 int remaining = dataSize;
				 while (remaining > 0) {
					 int n = is.read(chunk, 0, Math.min(chunk.length, remaining));
					 if (n < 0) {
						 throw new EOFException();
					 }
					 bos.write(chunk, 0, n);
					 remaining -= n;
				 }
				 byte [] byteData = bos.toByteArray();
				 
				 JSONParser parser = new JSONParser();
				 // The reply must be a JSON object carrying either "error" or "result".
				 JSONObject obj = (JSONObject) parser.parse(new String(byteData, "UTF8"));
				 Log.v(this.getClass().getName(), obj.toString());
				 
				 // A non-null "error" gives Error. A missing "result" gives NonRegistered, and so
				 // does a "result" without "emplgroupid". Only a complete result is saved.
				 if (obj.get("error") == null){
					 if (obj.get("result") == null){
						 Log.v(this.getClass().getName(), obj.toString());
						 res = Result.NonRegistered;
					 }else{
					 
						 JSONObject ar = (JSONObject)obj.get("result");
						 if (ar.get("emplgroupid") != null){
							 Log.v(this.getClass().getName(), "sur "+ar.get("surname"));
							 SharedPreferences.Editor editor = settings.edit();
							 // All values are put before the single commit. A
							 // NumberFormatException or a missing field therefore leaves the
							 // preferences unchanged.
							 editor.putString("emplid", ar.get("emplid").toString());
							 // "isbrigadier" is stored as true only when it parses to 1.
							 editor.putBoolean("isBrigadier", Integer.parseInt(ar.get("isbrigadier").toString()) == 1);
							 editor.putInt("groupId", Integer.parseInt(ar.get("emplgroupid").toString()));
							 editor.putString("surname", ar.get("surname").toString());
							 editor.putInt("mapzoom", Integer.parseInt(ar.get("mapzoom").toString()));
							 editor.putString("iccid", Utils.getIccid(ctx));
							 editor.commit();
						 }else{
							 Log.v(this.getClass().getName(), "nonreg ");
							 res = Result.NonRegistered;
						 }
					 }
				 }else{
					 res = Result.Error;
				 }
			} catch (NumberFormatException | NullPointerException e) {
				Log.v(this.getClass().getName(), e.toString());
				e.printStackTrace();
				res = Result.OtherExpt;
			} catch (UnknownHostException e) {
				Log.v(this.getClass().getName(), e.toString());
				e.printStackTrace();
				res = Result.ConnectError;
			} catch (IOException e) {
				Log.v(this.getClass().getName(), e.toString());
				e.printStackTrace();
				res = Result.ConnectError;
			} catch (ParseException e) {
				Log.v(this.getClass().getName(), e.toString());
				e.printStackTrace();
				res = Result.OtherExpt;
			} finally {
				// Runs on every path, so the socket is closed whether the exchange succeeded or
				// failed.
				if (socket!=null){
					try {
						socket.close();
					} catch (IOException e) {
						e.printStackTrace(); 
					}
				}
			}
 			return res;
		}
		
	}
}
