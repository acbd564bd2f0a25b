package ktk.urzmobile;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Helpers shared by the screens, services and receivers.
 */
public class Utils {

	private static final int IMAGE_MAX_SIZE = 1024;

	/**
	 * The SIM's serial number (ICCID), or null when no SIM is ready.
	 */
	public static String getIccid(Context ctx) {
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm.getSimState() != TelephonyManager.SIM_STATE_READY)
			return null;
		return tm.getSimSerialNumber();
	}

	/**
	 * The phone's IMEI, empty when the phone gives none.
	 */
	@SuppressWarnings("deprecation")
	public static String getImei(Context ctx) {
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = tm.getDeviceId();
		return imei == null ? "" : imei;
	}

	public static String getDeviceName() {
		  String manufacturer = Build.MANUFACTURER;
		  String model = Build.MODEL;
		  if (model.startsWith(manufacturer)) {
		    return capitalize(model);
		  } else {
		    return capitalize(manufacturer) + " " + model;
		  }
		}


	private static String capitalize(String s) {
		  if (s == null || s.length() == 0) {
		    return "";
		  }
		  char first = s.charAt(0);
		  if (Character.isUpperCase(first)) {
		    return s;
		  } else {
		    return Character.toUpperCase(first) + s.substring(1);
		  }
		} 
	
    /**
     * Returns the newest fix by timestamp across the enabled providers, or null when none has a
     * fix.
     */
    public static Location getLastBestLocation(Context ctx)
    {
        LocationManager mLocationManager = (LocationManager) ctx.getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = mLocationManager.getProviders(true);
        Location bestLocation = null;
        for (String provider : providers)
        {
            Location l = mLocationManager.getLastKnownLocation(provider);
            if (l == null)
            {
                continue;
            }
            if (bestLocation == null || l.getTime() > bestLocation.getTime())
            {
                bestLocation = l;
            }
        }
        return bestLocation;
    }

	/**
	 * The JSON call text for the API server: method, params and id. Replies carry "result" or
	 * "error".
	 */
	@SuppressWarnings("unchecked")
	public static String getJsonCallRequest(String method, List<String> params) {
		JSONObject request = new JSONObject();
		JSONArray jsParams = new JSONArray();
		jsParams.addAll(params);
		request.put("method", method);
		request.put("params", jsParams);
		request.put("id", "1");
		return request.toString();
	}

	/**
	 * Runs the task on AsyncTask's thread pool, so the tasks do not wait for each other.
	 */
	public static void execute(AsyncTask<Void, ?, ?> task) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public static String MD5(String s) {
		try {
			return bytesToHex(MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")));
		} catch (NoSuchAlgorithmException | IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String bytesToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes)
			sb.append(String.format("%02x", b & 0xFF));
		return sb.toString();
	}

	/**
	 * A new timestamped image file in Pictures/URZ.
	 */
	public static File getOutputMediaFile() {
		File mediaStorageDir = new File(
				Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "URZ");
		if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
			Log.d("getOutputMediaFile()", "failed to create directory");
		}
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date());
		return new File(mediaStorageDir.getPath(), "IMG_" + timeStamp + ".jpg");
	}

	/**
	 * Writes a scaled-down JPEG copy of the photo to a new media file and returns its path. The
	 * scale is the power of two that brings the longer side to IMAGE_MAX_SIZE or below.
	 */
	public static String compressImage(Context ctx, String path) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = sampleSize(o, IMAGE_MAX_SIZE);
		Bitmap bmp = BitmapFactory.decodeFile(path, o2);
		File out = getOutputMediaFile();
		try {
			FileOutputStream fos = new FileOutputStream(out);
			bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return out.getAbsolutePath();
	}

	/**
	 * The power of two to sample an image down by, so that its longer side, read into o, is at
	 * most maxSize.
	 */
	public static int sampleSize(BitmapFactory.Options o, int maxSize) {
		int scale = 1;
		if (o.outHeight > maxSize || o.outWidth > maxSize) {
			scale = (int) Math.pow(2, (int) Math.ceil(Math.log(maxSize
					/ (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
		}
		return scale;
	}

	/**
	 * Holds the current screen orientation while the camera or scanner is open.
	 */
	public static void lockOrientation(Activity activity) {
		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	public static void unlockOrientation(Activity activity) {
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	public static void rmNotification(Context ctx, int id) {
		((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
	}

	/**
	 * Plays the default notification sound, if the phone has one.
	 */
	public static void playNoti(Context ctx) {
		Ringtone r = RingtoneManager.getRingtone(ctx, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		if (r != null)
			r.play();
	}

	public static boolean isNetworkAvailable(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Sets the TCP keep-alive idle time, probe interval (seconds) and probe count where the
	 * platform offers these options; elsewhere only SO_KEEPALIVE, set by the caller, applies.
	 */
	@SuppressWarnings("unchecked")
	public static void setKeepaliveSocketOptions(Socket socket, int idle, int interval, int count) {
		try {
			Class<?> options = Class.forName("jdk.net.ExtendedSocketOptions");
			java.lang.reflect.Method setOption = Socket.class.getMethod("setOption", SocketOption.class, Object.class);
			setOption.invoke(socket, options.getField("TCP_KEEPIDLE").get(null), idle);
			setOption.invoke(socket, options.getField("TCP_KEEPINTERVAL").get(null), interval);
			setOption.invoke(socket, options.getField("TCP_KEEPCOUNT").get(null), count);
		} catch (ReflectiveOperationException e) {
			Log.v(Utils.class.getName(), "keep-alive timing not supported: " + e);
		}
	}

	/**
	 * Appends a timestamped line to the app's log file, URZ/urz_log.txt on external storage.
	 */
	public static synchronized void writeTotalLog(String text) {
		File dir = new File(Environment.getExternalStorageDirectory(), "URZ");
		dir.mkdirs();
		try {
			FileWriter fw = new FileWriter(new File(dir, "urz_log.txt"), true);
			fw.write(Data2.now() + " " + text + "\n");
			fw.close();
		} catch (IOException e) {
			Log.v(Utils.class.getName(), e.toString());
		}
	}
}
