/*
 * Sends a batch of violations to the API server on a background thread over one TCP socket, then
 * deletes them from the local database if the batch ends with Ok. doInBackground Base64-encodes
 * each violation's image file and builds a JSON call from the employee id, location, comment,
 * image and date. It frames that call with an 8-byte length header and reads one framed JSON reply
 * per violation. The final Result is passed to onPostExecute on the UI thread, which deletes every
 * violation in vlist only on Ok.
 */
package ktk.urzmobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ktk.urzmobile.StartActivity.Result;
import ktk.urzmobile.sqlite.DatabaseHandler;

import org.apache.commons.codec.binary.Base64;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Класс, отправляющий нарушения на сервер.
 * 
 */
public class ViolationSender extends AsyncTask<Void, Void, Result> {

	private Context ctx;
	private String emplid;
	private List<Violation> vlist;
	private DatabaseHandler db;
	private SharedPreferences settings;

	/**
	 * 
	 * @param ctx
	 *            контекст
	 * @param emplid
	 *            employee id
	 * @param vlist
	 *            список нарушений для отправки
	 */
	public ViolationSender(Context ctx, String emplid, List<Violation> vlist) {
		// The default handler is process-wide, so it is replaced only when it is not already a
		// CustomExceptionHandler.
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)) {
			Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());
		}
		Log.v(this.getClass().getName(), "create");
		this.ctx = ctx;
		this.emplid = emplid;
		this.vlist = vlist;
		// Kept for onPostExecute, which deletes the sent violations through it.
		db = new DatabaseHandler(ctx);
		settings = PreferenceManager.getDefaultSharedPreferences(this.ctx);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(Result result) {
		super.onPostExecute(result);

		// Error, ConnectError and OtherExpt all leave the violations in the database.
		switch (result) {
		case Ok:
			for (Violation vi : vlist) {
				db.deleteViolation(vi);
			}
			break;
		default:
			Log.v(this.getClass().getName(), "DEF");
			break;
		}
	}

	@Override
	protected Result doInBackground(Void... params) {
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)) {
			Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());
		}
		// Starts as Ok and is only ever overwritten by failures, so one error reply keeps the
		// whole batch from being deleted even if later replies succeed.
		Result result = Result.Ok;
		String host = ctx.getResources().getString(R.string.API_host);
		String port = ctx.getResources().getString(R.string.API_port);
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(host, Integer.parseInt(port)), 10000);
			// The read timeout grows with the batch, e.g. 3 violations give 30000 ms.
			socket.setSoTimeout(10000 * vlist.size());
			OutputStream out = socket.getOutputStream();
			DataInputStream in = new DataInputStream(socket.getInputStream());
			// Отправляем данные и получаем ответ на каждое нарушение
			for (Violation vi : vlist) {
				File file = new File(vi.getImgPath());
				StringBuilder sb = new StringBuilder();
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(file);

					// 24576 is divisible by 3, so each full block encodes to 32768 characters
					// without padding and the pieces join into one valid Base64 string; only the
					// last short block may end in '='.
					byte[] buff = new byte[24 * 1024];// 24 Kb block to make encoded string with no '='
					int nread;
					// read file
					while ((nread = fis.read(buff)) != -1) {
						String base64Str;
						if (nread < buff.length) {
							// Only the nread bytes actually read are encoded, leaving out stale
							// bytes from the previous block.
							byte[] buff_new = Arrays.copyOfRange(buff, 0, nread);
							base64Str = new String(Base64.encodeBase64(buff_new), "UTF-8");

						} else {
							base64Str = new String(Base64.encodeBase64(buff), "UTF-8");
						}
						sb.append(base64Str);
					}
				} catch (FileNotFoundException e) {
					// A missing or unreadable image is only printed; sb keeps whatever was read,
					// possibly nothing, and the violation is still sent.
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						if (fis != null)
							fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				// The server call takes these values by position: emplid, latitude, longitude,
				// accuracy, comment, image, date.
				List<String> violParam = new ArrayList<String>();
				violParam.add(this.emplid);
				violParam.add(Double.toString(vi.getLocation().getLatitude()));
				violParam.add(Double.toString(vi.getLocation().getLongitude()));
				violParam.add(Double.toString(vi.getLocation().getAccuracy()));
				violParam.add(vi.getComment());
				violParam.add(sb.toString());
				violParam.add(Long.toString(vi.getDate()));
				JSONObject res;
				// отправляем данные на сервер
				String js_code = Utils.getJsonCallRequest("me_addViolationWithTime.call", violParam);
				Log.v(this.getClass().getName(), js_code);
				byte body[] = js_code.getBytes("UTF-8");
				byte header[] = new byte[8];
				// size of a body
				header[0] = (byte) (0xFF & body.length);
				header[1] = (byte) (0xFF & (body.length >> 8));
				header[2] = (byte) (0xFF & (body.length >> 16));
				header[3] = (byte) (0xFF & (body.length >> 24));
				// always 0
				header[4] = 0;
				header[5] = 0;
				header[6] = 0;
				header[7] = 0;

				byte buf[] = new byte[body.length + header.length];
				System.arraycopy(header, 0, buf, 0, header.length);
				System.arraycopy(body, 0, buf, header.length, body.length);
				// Header and body go out in a single write.
				out.write(buf);

				// читаем данные в формате JSON
				int size;
				size = 0;
				// The reply uses the same 8-byte header; readByte throws EOFException if the
				// stream ends, which ends as ConnectError.
				size += (0xFF & in.readByte());
				size += (0xFF & in.readByte()) << 8;
				size += (0xFF & in.readByte()) << 16;
				size += (0xFF & in.readByte()) << 24;
				for (int i = 0; i < 4; ++i) {
					in.readByte();
				}
				// A top length byte of 0x80 or more overflows int into a negative size.
				if (size < 0) {
					throw new IOException("Invalid response size: " + size);
				}
				// Capacity is capped at 64 KB so a large declared size is not preallocated. The
				// loop copes with short reads and stops after exactly size bytes, leaving the next
				// reply's header unread.
				ByteArrayOutputStream rbody = new ByteArrayOutputStream(Math.min(size, 64 * 1024));
				byte chunk[] = new byte[8 * 1024];
				int remaining = size;
				while (remaining > 0) {
					int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
					if (n == -1) {
						throw new EOFException();
					}
					rbody.write(chunk, 0, n);
					remaining -= n;
				}
				byte rbuf[] = rbody.toByteArray();

				try {
					JSONParser parser = new JSONParser();
					res = (JSONObject) parser.parse(new String(rbuf, "UTF8"));
					// если есть error, то ошибка
					if (res.get("error") != null) {
						// The loop still goes on to send the remaining violations.
						result = Result.Error;// json не пустой, значит ошибка
					} else if (res.get("result") != null) {
						Log.v(this.getClass().getName(), "chane status ok");
					} else {
						Log.v(this.getClass().getName(), res.toString());
					}
				} catch (ParseException e) {
					// The break skips the rest of the batch, and the finally below still closes
					// the socket.
					result = Result.OtherExpt;
					Log.v(this.getClass().getName(), e.toString());
					e.printStackTrace();
					// нечитаемый ответ прерывает отправку остальных нарушений
					break;
				}
			}
		} catch (NumberFormatException e) {
			// Raised when the port resource is not a number.
			Log.v(this.getClass().getName(), e.toString());
			e.printStackTrace();
			result = Result.OtherExpt;
		} catch (UnknownHostException e) {
			Log.v(this.getClass().getName(), e.toString());
			e.printStackTrace();
			result = Result.ConnectError;
		} catch (IOException e) {
			Log.v(this.getClass().getName(), e.toString());
			e.printStackTrace();
			result = Result.ConnectError;
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

}
