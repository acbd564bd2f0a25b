/*
 * Shows the active tasks from DatabaseHandler in a ListView through UrzListAdapter. updateList
 * refills the shared static list in place and notifies the adapter. It runs on each onResume, on
 * every "com.ktk.newTask" broadcast and through NotifyDataSetChanged. Tapping a row opens
 * TaskInfoActivity with that task. An OK result sends status "3" for it via TaskStatusChanger and
 * refreshes the list. If no tasks remain, LocationService is told the map is inactive. As a
 * LocationListener, the activity stores each fix in the database.
 */
package ktk.urzmobile;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import ktk.urzmobile.services.LocationService;
import ktk.urzmobile.services.RepeatingTaskChecker;
import ktk.urzmobile.sqlite.DatabaseHandler;

public class TaskListActivity extends Activity implements LocationListener {
	private static Logger log = Logger.getLogger(TaskListActivity.class
			.getName());

	private ListView lvMain;
	/**
	 * Static, and refilled in place rather than replaced after onCreate, so the adapter and any
	 * other holder keep seeing the current tasks.
	 */
	public static List<TaskItem> list = new ArrayList<TaskItem>();
	private UrzListAdapter lvAdapter;
	private SharedPreferences settings;
	final int REQUEST_CODE_TASK_ACTIVITY = 1;
	private BroadcastReceiver newTaskReceiver;
	private DatabaseHandler db;
	private Context ctx = this;
	private String emplid = "-1";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The check keeps the handler from being replaced again each time the activity is
		// recreated.
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)) {
			Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());
		}

		setContentView(R.layout.activity_task_list);
		db = new DatabaseHandler(ctx);
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		emplid = settings.getString("emplid", "-1");
		// The list object is assigned here, before the adapter is built around it. Later refreshes
		// must modify this same object.
		list = db.getAllActiveTasks();

		lvMain = (ListView) findViewById(R.id.lvTasks);
		lvAdapter = new UrzListAdapter(this, R.layout.task_list_item_new, list);

		lvMain.setAdapter(lvAdapter);
		lvMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View v,
					int position, long id) {

				TaskItem taskObj = (TaskItem) lvMain.getItemAtPosition(position);
				Intent i = new Intent();
				i.setClass(ctx, TaskInfoActivity.class);
				// The extra is keyed by the class's canonical name. onActivityResult reads the
				// returned task with the same key.
				i.putExtra(taskObj.getClass().getCanonicalName(), taskObj);
				startActivityForResult(i, REQUEST_CODE_TASK_ACTIVITY);

			}
		});

		newTaskReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent)
			{
				Log.v(this.getClass().getName(), "com.ktk.newTask");
				updateList();
			}
		};

		// Registered here and unregistered in onDestroy, so each instance holds exactly one
		// registration.
		registerReceiver(newTaskReceiver, new IntentFilter("com.ktk.newTask"));
		Utils.rmNotification(ctx, RepeatingTaskChecker.NOTI_ID);
	}

	private void updateList()
	{
		// Clearing and refilling the list, instead of assigning a new one, keeps the adapter's
		// reference valid before notifyDataSetChanged.
		list.clear();
		list.addAll(db.getAllActiveTasks());
		lvAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onResume()
	{
		updateList();
		LocationService.requestSingleGpsUpdate(this);
		super.onResume();
	}

	public void NotifyDataSetChanged(){
		Log.v("Notify", "NotifyDataSetChanged() start");
		// The guard skips the refresh until onCreate has created the adapter and the database
		// handler.
		if (lvAdapter != null && db != null) {
			updateList();
			Log.v("Notify", "update done");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(newTaskReceiver);
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled, and the returned Intent must carry the TaskItem under the
		// canonical-name key.
		if (resultCode == RESULT_OK) {
			TaskItem ti = (TaskItem)data.getSerializableExtra(TaskItem.class.getCanonicalName());

			Utils.execute(new TaskStatusChanger(ctx, emplid, Arrays.asList(ti), "3"));

			Toast.makeText(ctx, "Задача закрыта", Toast.LENGTH_LONG).show();
			updateList();
			// The size is checked after the refresh, so it reflects the database once the status
			// change has been queued.
			if (list.size() == 0){
				sendTaskIsActiveToGpsService(false);
			}
		}
	}

	private void sendTaskIsActiveToGpsService(boolean isActive)
	{
		// The service receives the "mapIsActive" flag through a startService Intent.
		Intent i = new Intent(this, LocationService.class);
		i.putExtra("mapIsActive", isActive);
		startService(i);
	}

	@Override
	public void onLocationChanged(Location location) {
		// db is null until onCreate runs, so any fix that arrives earlier is dropped.
		if (db != null){
			db.addLocation(location);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onProviderDisabled(String provider) {}
}
