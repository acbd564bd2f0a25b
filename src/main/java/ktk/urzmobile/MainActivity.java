/*
 * Shows a Yandex map centred on the device location, with an optional task mark from the launching
 * intent and optional marks for brigade members, plus an options menu for SOS, violation reports,
 * dialing and settings. onCreate starts three background services and builds two broadcast
 * receivers. onResume registers them and onPause unregisters them; one reruns setUpMap and the
 * other refreshes the new-task badge from the local database. On each resume an AsyncTask fetches
 * employee settings over a length-prefixed JSON socket exchange and stores them in shared
 * preferences. It then either toggles the brigade menu items or blocks the app and returns to
 * StartActivity, while one shared Overlay holds every mark and setZoomSpan fits the map to it.
 */
package ktk.urzmobile;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

import ktk.urzmobile.StartActivity.Result;
import ktk.urzmobile.services.LocationService;
import ktk.urzmobile.services.NewChatService;
import ktk.urzmobile.services.UrzServiceManager;
import ktk.urzmobile.sqlite.BrigadeData;
import ktk.urzmobile.sqlite.DatabaseHandler;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.OverlayManager;
import ru.yandex.yandexmapkit.map.MapEvent;
import ru.yandex.yandexmapkit.map.OnMapListener;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.overlay.location.MyLocationOverlay;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * Implements OnMapListener so that onMapActionEvent receives map events once setUpMapIfNeeded
 * registers this activity with the map controller.
 */
public class MainActivity extends FragmentActivity implements OnMapListener{
	private MapView map;
	private MapController mMapController; 
	private OverlayManager mOverlayManager;
	/**
	 * The only overlay this activity adds; it holds the task mark and brigade marks together, and
	 * setUpMap uses its emptiness to decide whether the task mark still has to be drawn.
	 */
	private Overlay overlay;
	
	private SharedPreferences settings;
	private Context ctx;
	private DatabaseHandler db;

	/**
	 * Static, so the last count read by checkNewTasks is shared by every instance of this class in
	 * the process.
	 */
	public static int newTask = 0;
	private TextView count;

	/**
	 * Kept so that GetEmplSettings.onPostExecute can toggle the brigade items later; it stays null
	 * until onCreateOptionsMenu has run, which is why that code checks it first.
	 */
	private Menu menu;

	boolean mBound = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main_new);
		ctx = this;
		PreferenceManager.setDefaultValues(this, R.xml.main_preferences, false);
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		db = new DatabaseHandler(this);
		// mapzoom is assigned only here, so a new value stored by GetEmplSettings takes effect on
		// the next onCreate, not at once.
		mapzoom = settings.getInt("mapzoom", 17);
		
		setupButtons();
		
		count = (TextView) findViewById(R.id.tvCount);
		// Runs after setContentView and setupButtons so the views are found; the services are
		// started on every creation of the activity.
		startServices();

        //================broadcast
        brigadeUpdateReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent brigade) {
                Log.v(this.getClass().getName(), "com.ktk.brigadeUpdate");
                // Each brigade update broadcast reruns setUpMap, which re-centers on the current
                // location; the task mark from the intent is already on the map.
                setUpMap();
            }
        };
        // Rereads the count from the database on each broadcast instead of trusting data in the
        // intent.
        newTaskCountReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent brigade) {
                checkNewTasks();
            }
        };
        //================end broadcast
    }
	/**
	 * Uses startService for each service; on Android, starting one that already runs delivers a
	 * new start request rather than creating a second instance.
	 */
	private void startServices(){
        startService(new Intent(this, UrzServiceManager.class));
        startService(new Intent(this, NewChatService.class));
        startService(new Intent(this, LocationService.class));
	}
    private BroadcastReceiver brigadeUpdateReceiver;
    private BroadcastReceiver newTaskCountReceiver;

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Log.d("debug", "mStop");
	}

	/**
	 * Example: with 3 new tasks the badge shows "3" and becomes visible; with 0 it is made
	 * INVISIBLE, so it keeps its layout space but shows nothing.
	 */
	private void checkNewTasks(){
		newTask = db.getNewTaskCount();
		if(newTask==0){
			count.setVisibility(View.INVISIBLE);
		}
		else{
			count.setText(String.valueOf(newTask));
			count.setVisibility(View.VISIBLE);			
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		setUpMapIfNeeded();
		checkGpsIsOn();
		
		// Receivers are active only between onResume and onPause, so broadcasts sent while the
		// activity is in the background are not handled here.
		registerReceiver(brigadeUpdateReceiver, new IntentFilter("com.ktk.brigadeUpdate"));
		registerReceiver(newTaskCountReceiver, new IntentFilter("com.ktk.newTask"));

		checkNewTasks();
		// Settings are fetched again on every resume, so a server-side block or a brigadier change
		// is applied the next time the user returns to this screen.
		Utils.execute(new GetEmplSettings());
	}
	
	@Override
	protected void onPause() {

		super.onPause();
		if(brigadeUpdateReceiver!=null)
			unregisterReceiver(brigadeUpdateReceiver);
		if(newTaskCountReceiver!=null)
			unregisterReceiver(newTaskCountReceiver);
		Log.d("debug", "mpause");
	}
	
	private Button btnBrigadeChat;
	private Button btnTasks;
	
	private void setupButtons(){
		btnBrigadeChat = (Button) findViewById(R.id.btnBrigadeChat);
        btnBrigadeChat.setOnClickListener(new View.OnClickListener() {
           @Override public void onClick(View v) {
        	   Intent intent = new Intent(ctx, BrigadeChat.class);
        	   startActivity(intent);
	           }
        });
        btnTasks = (Button) findViewById(R.id.btnTaskList);
        btnTasks.setOnClickListener(new View.OnClickListener() {
           @Override public void onClick(View v) {
        	   Intent intent = new Intent(ctx, TaskListActivity.class);
        	   startActivity(intent);
	           }
        });
	}
	
	/**
	 * Called on every resume, so the dialog keeps coming back until the GPS provider is enabled.
	 */
	private void checkGpsIsOn(){
		final LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
	    if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ))
	    	buildAlertMessageNoGps();
	}
	/**
	 * The dialog cannot be cancelled; its single button is the only way to close it, and it opens
	 * the system location settings.
	 */
	private void buildAlertMessageNoGps() {
	    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage("Необходимо включить GPS в настройках телефона.")
	           .setCancelable(false)
	           .setPositiveButton("Ок", new DialogInterface.OnClickListener() {
	               public void onClick(final DialogInterface dialog, final int id) {
	                   startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	               }
	           });
	    final AlertDialog alert = builder.create();
	    alert.show();
	}
    private int mapzoom = 17;

	// Initializes the map view and its overlays only once.
	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the
		// map.
		if (map == null) {
			// This block runs once because map stays non-null afterwards; every later call to
			// setUpMapIfNeeded does nothing.
			map = (MapView) findViewById(R.id.map);
			mMapController = map.getMapController();
			mMapController.addMapListener(this);
			// Получить менеджер оверлеев
			mOverlayManager = mMapController.getOverlayManager();
			// Turns on the built-in my-location layer of the overlay manager, separate from the
			// MyLocationOverlay that setUpMap creates.
			mOverlayManager.getMyLocation().setEnabled(true);
			map.showBuiltInScreenButtons(true);
			overlay = new Overlay(mMapController);
			mOverlayManager.addOverlay(overlay);
			

			// Check if we were successful in obtaining the map.
			if (map != null) {
				setUpMap();
			}
		}
	}
	
	/**
	 * Creates a MyLocationOverlay and calls findMe on every call, then looks for a TaskItem stored
	 * in the intent extras under the TaskItem class's canonical name.
	 */
	public void setUpMap() {
        // Получить контроллер карты
        mMapController = map.getMapController();
		// Включаем слой отображения текущего местоположения
		MyLocationOverlay mMyLocationOverlay = new MyLocationOverlay(mMapController);
		mMyLocationOverlay.findMe();
		Bundle intentextras = getIntent().getExtras();
		if(intentextras !=null){
		 TaskItem openTask = (TaskItem) intentextras.getSerializable(TaskItem.class.getCanonicalName());
		 // Once drawn, the task mark stays on the overlay (hideBrigade draws it again).
		 if(openTask != null && overlay.getOverlayItems().isEmpty()){
			 showTaskObj(openTask);
		 }
		}
	}
	
	/**
	 * Draws one mark with a balloon holding the task name and description on the shared overlay,
	 * then refits the map to all marks, so the view zooms to include the task.
	 */
	public void showTaskObj(TaskItem ti){
        // Добавляем метку на карту
		OverlayItem mark = new OverlayItem(new GeoPoint(ti.getObjLat(), ti.getObjLng()), getResources().getDrawable(
				R.drawable.shop));
        // Создается ballooitem
        BalloonItem balloonItem = new BalloonItem(this, mark.getGeoPoint());
        // Устанавливаем данные
        balloonItem.setText(ti.getName()+"\n"+ti.getDesc());
        // Добавляем balloonitem
        mark.setBalloonItem(balloonItem);
        overlay.addOverlayItem(mark);
        setZoomSpan();
	}
	
	/**
	 * Fits the map to the bounding box of all marks. Example: marks at (55.0, 37.0) and (55.2,
	 * 37.4) give spans 0.2 and 0.4 and centre (55.1, 37.2); a single mark gives zero spans and
	 * centres on that mark.
	 */
	private void setZoomSpan(){
        // Получить все OverlayItem и рассчитать новый Bounding Box 
        List<OverlayItem> overlayItems = overlay.getOverlayItems();
        // The starting values are the most extreme possible, so the first point sets both the
        // minimum and the maximum in each axis.
        double maxLat = -Double.MAX_VALUE;
        double minLat = Double.MAX_VALUE;
        double maxLon = -Double.MAX_VALUE;
        double minLon = Double.MAX_VALUE;
        for (int i = 0; i< overlayItems.size(); i += 1) {
          OverlayItem item = overlayItems.get(i);
          GeoPoint point = item.getGeoPoint();
          double lat = point.getLat();
          double lon = point.getLon();
          maxLat = Math.max(lat, maxLat);
          minLat = Math.min(lat, minLat);
          maxLon = Math.max(lon, maxLon);
          minLon = Math.min(lon, minLon);
        }
        mMapController.setZoomToSpan(
          maxLat - minLat, 
          maxLon - minLon);
        GeoPoint center = new GeoPoint(
          (maxLat+minLat)/2.0, 
          (maxLon+minLon)/2.0); 
        mMapController.setPositionAnimationTo(center);
	}

    private void startViolationActivity(){
        Intent violationIntent = new Intent(ctx, ViolationActivity.class);
        // Started for a result with request code 1, so the violation screen returns to this
        // activity.
        startActivityForResult(violationIntent, 1);
    }
    private void startCallingActivity(){
        // ACTION_DIAL with no number only opens the dialer; nothing is called until the user acts.
        startActivity(new Intent(Intent.ACTION_DIAL));
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true; unknown ids fall through to the superclass result.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_brigade_show:
                showBrigade();
                break;
            case R.id.action_brigade_hide:
                hideBrigade();
                break;
            case R.id.action_sos:
                sendSos();
                break;
            case R.id.action_violation:
                startViolationActivity();
                break;
            case R.id.calling_act:
                startCallingActivity();
                break;
            case R.id.settings_act:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }
    /**
     * Sends an AlarmRequest built with the stored emplid (default "0") and the "emergency"
     * parameter, then saves the last known location to the local database when one is available.
     */
    private void sendSos() {
        settings = PreferenceManager.getDefaultSharedPreferences(this);

        AlarmRequest alarm = new AlarmRequest(
                ctx,
                settings.getString("emplid", "0"),
                "0",
                1,
                "FFffcc",
                "Получен сигнал SOS!",
                true);
        alarm.addParam("emergency");
        alarm.execute();

        Location loc = Utils.getLastBestLocation(ctx);
        // Replaces the db field with a new handler before saving the location.
        db = new DatabaseHandler(this);
        if (loc != null)
            db.addLocation(loc);

    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main_activity, menu);
		this.menu = menu;
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		// Non-brigadiers lose both brigade items here; GetEmplSettings.onPostExecute can show them
		// again once fresh settings arrive.
		if (!settings.getBoolean("isBrigadier", false)) {
			menu.findItem(R.id.action_brigade_hide).setVisible(false);
			menu.findItem(R.id.action_brigade_show).setVisible(false);
		}
		return true;
	}
	
	/**
	 * Clears every mark, including the task mark, then redraws the task mark from the intent when
	 * there is one, which also refits the zoom to it.
	 */
	private void hideBrigade() {
		overlay.clearOverlayItems();
		Bundle intentextras = getIntent().getExtras();
		if(intentextras !=null){
		 TaskItem openTask = (TaskItem) intentextras.getSerializable(TaskItem.class.getCanonicalName());
		 if(openTask != null){
			 showTaskObj(openTask);
		 }
		}
		mMapController.notifyRepaint();
		
	}

	/**
	 * Reads the brigade positions and closes the database before drawing; with no rows it only
	 * shows a toast and leaves the existing marks untouched.
	 */
	private void showBrigade() {
		db = new DatabaseHandler(this);
		List<BrigadeData> brig = db.getBrigadeData();
		db.close();
		if(brig.size()>0){
			// Marks shown before are cleared first, so each is drawn once.
			hideBrigade();
			for (BrigadeData i:brig){
	// Добавляем метку на карту
				OverlayItem mark = new OverlayItem(new GeoPoint(i.getLat(), i.getLng()), getResources().getDrawable(
						R.drawable.man_person));
	            // Создается ballooitem
	            BalloonItem balloonItem = new BalloonItem(this, mark.getGeoPoint());
	            // Устанавливаем данные
	            balloonItem.setText(i.getEmplName()+"\n"+i.getDateTime());
	            // Добавляем balloonitem
	            mark.setBalloonItem(balloonItem);
	            overlay.addOverlayItem(mark);
			}
	        // Refits the map to all marks, so the task mark redrawn by hideBrigade stays inside
	        // the view with the brigade.
	        setZoomSpan();
		}
		else
			Toast.makeText(this, "Данных о местоположении бригады пока нет, попробуйте позже", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Both zoom cases apply the same clamp. Example: with mapzoom 17 and the current zoom 18, the
	 * zoom is set back to 17; at 16 nothing changes.
	 */
	@Override
	public void onMapActionEvent(MapEvent event) {
            // For zoom-in and zoom-out events the zoom is clamped, so the map never shows closer than
            // mapzoom.
            switch (event.getMsg()) {
            case MapEvent.MSG_ZOOM_IN:
                    if (mMapController.getZoomCurrent() > mapzoom) {
                            mMapController.setZoomCurrent(mapzoom);
                    }
                    break;
            case MapEvent.MSG_ZOOM_OUT:
                    if (mMapController.getZoomCurrent() > mapzoom) {
                            mMapController.setZoomCurrent(mapzoom);
                    }
                    break;
            // остальные методы изменения карты
            default:
                    break;
            }
		
	}


	/**
	 * doInBackground talks to the server and stores preferences off the UI thread; onPostExecute
	 * then acts on the Result on the UI thread.
	 */
	private class GetEmplSettings extends AsyncTask<Void, Void, Result> {
		public GetEmplSettings() {
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected void onPostExecute(Result result) {
			super.onPostExecute(result);
			// Only NonRegistered and Ok have an effect; Error, ConnectError and OtherExpt leave
			// the screen as it is.
			switch (result) {
			case NonRegistered:
				blockApp();
				break;
			case Ok:
				// Reads the flag that doInBackground has just committed, so the menu matches the
				// server's answer.
				boolean isbrigadier = settings.getBoolean("isBrigadier", false);
	
				if (menu != null) {
					menu.findItem(R.id.action_brigade_hide).setVisible(isbrigadier);
					menu.findItem(R.id.action_brigade_show).setVisible(isbrigadier);
					// When the user is not a brigadier, any brigade marks already on the map are
					// removed.
					if (isbrigadier == false) 
						hideBrigade();
				}
			}
		}
		/**
		 * Clears emplid, stops the manager and chat services, and starts StartActivity with
		 * CLEAR_TOP and NEW_TASK flags.
		 */
		private void blockApp(){
			//защелка
			settings.edit().putString("emplid", "0").commit();
			ctx.stopService(new Intent(ctx, UrzServiceManager.class));
			ctx.stopService(new Intent(ctx, NewChatService.class));
			Toast.makeText(ctx, "Вы были заблокированны", Toast.LENGTH_LONG).show();
			Intent nowork = new Intent(ctx, StartActivity.class);
	        nowork.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        nowork.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(nowork);
		}
		@Override
		protected Result doInBackground(Void... arg0) {
			Result result = Result.Ok;
			String host = ctx.getResources().getString(R.string.API_host);
			String port = ctx.getResources().getString(R.string.API_port);
			String deviceinfo = Utils.getDeviceName() + " | Android ver." + Build.VERSION.RELEASE;
			// The request carries the ICCID, the IMEI and a device description joined with the
			// Android release number.
			String jsonRequest = Utils.getJsonCallRequest("me_getsettings.call", Arrays.asList(Utils.getIccid(ctx), Utils.getImei(ctx), deviceinfo));
			Socket clientSocket = null;
			try {
				clientSocket = new Socket(host, Integer.parseInt(port));
				OutputStream outToServer = clientSocket.getOutputStream();
				DataInputStream inFromServer = new DataInputStream(clientSocket.getInputStream());
				// отправка запроса
				byte[] bytesToSend = jsonRequest.getBytes("UTF-8");
				int lenBytes = bytesToSend.length;
				// Builds an 8-byte header: the payload length as 4 little-endian bytes, then 4
				// zero bytes. Example: a 300-byte payload gives 0x2C 0x01 0x00 0x00 0x00 0x00 0x00
				// 0x00.
				byte[] sizeBytes = new byte[] {
						// длинна пакета
						(byte) (lenBytes & 0xFF),
						((byte) ((lenBytes >> 0x8) & 0xFF)),
						((byte) ((lenBytes >> 0x10) & 0xFF)),
						((byte) ((lenBytes >> 0x18) & 0xFF)),
						// зарезервировано
						(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00 };
				// длинна пакета +  пакет
				byte[] bytesToSendTotal = new byte[sizeBytes.length + bytesToSend.length];
				System.arraycopy(sizeBytes, 0, bytesToSendTotal, 0, sizeBytes.length);
				System.arraycopy(bytesToSend, 0, bytesToSendTotal, sizeBytes.length, bytesToSend.length);
				// непосредственно отсылка
				outToServer.write(bytesToSendTotal);
				// получение ответа
				// первые 4 байта длина пакета
				int bytesToReceive = inFromServer.readByte() & 0xFF;
				// Rebuilds the reply length from little-endian bytes. Example: 2C 01 00 00 gives
				// 44 + (1 << 8) = 300.
				bytesToReceive = bytesToReceive + ((inFromServer.readByte() & 0xFF) << 8);
				bytesToReceive = bytesToReceive + ((inFromServer.readByte() & 0xFF) << 0x10);
				bytesToReceive = bytesToReceive + ((inFromServer.readByte() & 0xFF) << 0x18);
				// зарезервированы
				for (int i = 0; i < 4; i++) {
					inFromServer.readByte();
				}
				// A top length byte of 0x80 or more makes the int negative; it is rejected as an
				// IOException, which ends up as ConnectError.
				if (bytesToReceive < 0) {
					throw new IOException("Invalid packet length: " + bytesToReceive);
				}
				// чтение пакета частями, память выделяется по мере поступления данных
				byte[] chunk = new byte[8192];
				// The initial capacity is capped at 8192 bytes, so a large announced length does
				// not reserve memory before the data arrives.
				ByteArrayOutputStream received = new ByteArrayOutputStream(Math.min(bytesToReceive, chunk.length));
				int remaining = bytesToReceive;
				while (remaining > 0) {
					// read may return fewer bytes than requested, so the loop runs until remaining
					// reaches zero; a stream end throws EOFException, which is caught as
					// ConnectError.
					int read = inFromServer.read(chunk, 0, Math.min(chunk.length, remaining));
					if (read < 0) {
						throw new EOFException();
					}
					received.write(chunk, 0, read);
					remaining -= read;
				}
				byte[] bufstr = received.toByteArray();
				JSONParser parser = new JSONParser();
				JSONObject json = (JSONObject) parser.parse(new String(bufstr, "UTF8"));
				Log.v(this.getClass().getName(), "**********************************");
				Log.v(this.getClass().getName(), json.toString());
				// A present "error" gives Error; a missing "result", or a result without
				// "emplgroupid", gives NonRegistered; otherwise the settings are saved and Ok is
				// kept.
				if (json.get("error") == null) {
					if (json.get("result") == null) {
						result = Result.NonRegistered;
					} else {
						JSONObject res = (JSONObject) json.get("result");
						if (res.get("emplgroupid") != null) {
							Log.v(this.getClass().getName(), "sur " + res.get("surname"));
	
							// сохранение настроек
							SharedPreferences.Editor editor = settings.edit();
							editor.putString("emplid", res.get("emplid").toString());
							// Only the value 1 makes the user a brigadier; a non-numeric value
							// throws NumberFormatException before commit, so none of these edits
							// is saved and the result is OtherExpt.
							boolean isbrigadir = Integer.parseInt(res.get("isbrigadier").toString())==1;
							editor.putBoolean("isBrigadier", isbrigadir);
							editor.putInt("groupId", Integer.parseInt(res.get("emplgroupid").toString()));
							editor.putString("surname", res.get("surname").toString());
							editor.putInt("mapzoom", Integer.parseInt(res.get("mapzoom").toString()));
							editor.putString("iccid", Utils.getIccid(ctx));
							// commit writes synchronously, so onPostExecute already sees the new
							// values.
							editor.commit();
						} else {
							Log.v(this.getClass().getName(), "nonreg ");
							result = Result.NonRegistered;
						}
	
					}
				} else {
					Log.v(this.getClass().getName(), "3**********************************");
					result = Result.Error;
				}
	
			} catch (NumberFormatException e) {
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
			} catch (ParseException e) {
				result = Result.OtherExpt;
				Log.v(this.getClass().getName(), e.toString());
				e.printStackTrace();
			} finally {
				// The socket is closed whatever the outcome; an error while closing is only
				// printed and does not change the result.
				if (clientSocket != null)
					try {
						clientSocket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
			return result;
		}

	}
}
