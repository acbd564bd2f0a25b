/*
 * Shows one task's chat screen. The task arrives serialized in the launching intent, and its
 * stored chat history is loaded from the local database into a static message list that backs the
 * list view. Typed text, QR scan results and camera photos are each built as a Data2 packet,
 * stored in the database with ERROR status, appended to that list and handed to the bound chat
 * service when a binding exists. A broadcast receiver later updates one message's status and time
 * by its id, or reloads the whole history. Static fields hold the task, list, adapter and view, so
 * onCreate must run before addNewMessage or the receiver is used.
 */
package ktk.urzmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import ktk.urzmobile.services.Command;
import ktk.urzmobile.services.LocationService;
import ktk.urzmobile.services.NewChatService;
import ktk.urzmobile.sqlite.DatabaseHandler;

public class TaskInfoActivity extends Activity implements View.OnClickListener {

	private static final String TAG = TaskInfoActivity.class.getName();
	/**
	 * Action matched by newMsgReceiver; onStart registers the receiver for exactly this action.
	 */
	public static final String NEW_MESSAGE = "com.ktk.chat.RECEIVE_MSG";

	private TextView tvTitle, tvDesc;
	private Button btnTaskFinish, btnCamera, btnQrCode, btnTaskBack, btnChatSend, btnAttach, btnObjMap;

	DatabaseHandler db;

	/**
	 * Defaults to 1 and is replaced by the package versionCode in onCreate; if the package lookup
	 * fails it stays 1.
	 */
	int ver = 1;

	private static final int REQUEST_CODE_CAMERA = 1;
	private static final int ZXING_SCANNER = 2;

	/**
	 * Set true by onResume and false by onPause, through activityResumed and activityPaused, and
	 * read through isActivityVisible.
	 */
	private static boolean activityVisible;

	/**
	 * Assigned in onCreate from the intent extra keyed by TaskItem's canonical class name; every
	 * send path and the receiver's reload read its id.
	 */
	public static TaskItem ti;

	/**
	 * Shared static list behind the adapter; a Message's arrayPos is its index here, as returned
	 * by addNewMessage.
	 */
	public static List<Message> messages;
	public static AwesomeAdapter_new adapter;

	SharedPreferences pref;

	public static ListView lvChat;
	private EditText edChat;
	/**
	 * Set true both by bindService's return value and by onServiceConnected, so it can be true
	 * before chat is assigned; send paths therefore also check chat != null.
	 */
	boolean mBound = false;

	private NewChatService chat;
	public ServiceConnection chatConnection = new ServiceConnection() {

		public void onServiceConnected(final ComponentName className, final IBinder service) {
			chat = ((NewChatService.ChatBinder) service).getService();
			mBound = true;
			Log.d("ServiceConnection", "connected");
		}

		public void onServiceDisconnected(final ComponentName className) {
			Log.d("ServiceConnection", "disconnected");
			mBound = false;
		}
	};
	/**
	 * Receiver от сервиса
	 */
	private BroadcastReceiver newMsgReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(NEW_MESSAGE)) {
				Log.d("ServiceConnection", "get new msg");
				// Without an id the extra defaults to -1, which takes the full-reload branch
				// below.
				long id = intent.getLongExtra("id_long", -1);

				if (id > -1) {
					int status = intent.getIntExtra("int_status", 0);
					String time = intent.getStringExtra("time");
					// Linear search that stops at the first message whose id matches; an id not in
					// the list changes nothing but still triggers the refresh below.
					for (int i = 0; i < messages.size(); i++) {
						if (messages.get(i).getId() == id) {
							messages.get(i).setSendStatus(Message.SendStatus.fromInt(status));

							if (time != null) {
								// The time extra is in seconds and Message time is in
								// milliseconds, so "1700000000" becomes 1700000000000; non-numeric
								// text makes Long.parseLong throw NumberFormatException.
								messages.get(i).setTime(Long.parseLong(time) * 1000L);
							}
							break;
						}
					}
				} else {
					messages.clear();
					messages.addAll(db.getChatData(ti.getId()));
				}
				// Runs after either branch so the list view redraws the changed status or the
				// reloaded history.
				adapter.notifyDataSetChanged();
			}
		}
	};

	int itemPos = 0;
	boolean withPhoto = false;
	/**
	 * Both hold this activity; ctx is what the anonymous listeners and helper calls use for
	 * context.
	 */
	Context ctx = this;
	Activity actv = this;

	/**
	 * Employee id from preferences, "0" when none is stored; sent with every chat, QR and photo
	 * packet.
	 */
	String emplid = "0";

	public boolean keyBoardHidden = true;

	/**
	 * BIND_AUTO_CREATE starts the service if it is not running; the field records whether the bind
	 * request was accepted, not whether the connection has arrived yet.
	 */
	void doBindService() {
		mBound = bindService(new Intent(this, NewChatService.class), chatConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.v(this.getClass().getCanonicalName(), Thread.currentThread().getId() + " onStop");
	}

	@Override
	protected void onStart() {
		Log.v(this.getClass().getCanonicalName(), Thread.currentThread().getId() + " onstart");
		super.onStart();
		IntentFilter msgFilter = new IntentFilter(TaskInfoActivity.NEW_MESSAGE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// From Android 13 (TIRAMISU) a runtime receiver must state whether it is exported;
			// RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
			registerReceiver(newMsgReceiver, msgFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(newMsgReceiver, msgFilter);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.v(this.getClass().getCanonicalName(), Thread.currentThread().getId() + " onReStart");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.v(this.getClass().getCanonicalName(), Thread.currentThread().getId() + " onPAUSE");
		TaskInfoActivity.activityPaused();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.v(this.getClass().getCanonicalName(), Thread.currentThread().getId() + " onResume");
		TaskInfoActivity.activityResumed();
		LocationService.requestSingleGpsUpdate(this);

		// Binds only when no binding is recorded, so resuming an already-bound screen does not
		// bind again.
		if (!mBound)
			doBindService();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.v(this.getClass().getCanonicalName(), Thread.currentThread().getId() + " onDestr");
		// Unregisters the receiver that onStart registered and drops the binding so the service
		// connection is not kept past the activity.
		this.unregisterReceiver(newMsgReceiver);
		if (mBound) {
			unbindService(chatConnection);
			mBound = false;
		}
	}

	/**
	 * Item ids for the chat context menu; onContextItemSelected switches on them.
	 */
	final int MENU_RESEND = 1;
	final int MENU_SHOW_PHOTO = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.task_info_new);
		Log.v(this.getClass().getCanonicalName(), Thread.currentThread().getId() + " onCrea");

		// Installs the crash handler only when the current default is not already one, so
		// recreating the activity does not replace it again.
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)) {
			Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());
		}
		pref = PreferenceManager.getDefaultSharedPreferences(ctx);
		emplid = pref.getString("emplid", "0");

		tvTitle = (TextView) findViewById(R.id.tvTaskTitle);
		tvDesc = (TextView) findViewById(R.id.tvTaskDesc);

		btnTaskFinish = (Button) findViewById(R.id.btnFinishTask);

		btnCamera = (Button) findViewById(R.id.btnCamera);
		btnQrCode = (Button) findViewById(R.id.btnQrCode);
		btnObjMap = (Button) findViewById(R.id.btnObjMap);

		btnTaskBack = (Button) findViewById(R.id.bntTaskBack);
		btnChatSend = (Button) findViewById(R.id.btnChatSend);

		lvChat = (ListView) findViewById(R.id.lvChat);
		edChat = (EditText) findViewById(R.id.etChat);

		btnAttach = (Button) findViewById(R.id.btnAttach);

		try {
			ver = ctx.getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// The launching intent must carry this extra; if it is absent ti is null and the getId
		// call a few lines down throws.
		ti = (TaskItem) getIntent().getSerializableExtra(TaskItem.class.getCanonicalName());

		btnTaskFinish.setOnClickListener(this);
		btnCamera.setOnClickListener(this);
		btnQrCode.setOnClickListener(this);
		btnObjMap.setOnClickListener(this);
		btnTaskBack.setOnClickListener(this);
		btnChatSend.setOnClickListener(this);

		tvDesc.setVisibility(View.GONE);
		tvTitle.setVisibility(View.GONE);
		btnAttach.setVisibility(View.GONE);

		db = new DatabaseHandler(this);

		// Wrapping the stored history in a new ArrayList gives the activity a list it can add to
		// and clear.
		TaskInfoActivity.messages = new ArrayList<Message>(db.getChatData(ti.getId()));
		TaskInfoActivity.adapter = new AwesomeAdapter_new(this, TaskInfoActivity.messages);
		TaskInfoActivity.lvChat.setAdapter(TaskInfoActivity.adapter);

		TaskInfoActivity.lvChat.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Saved because onContextItemSelected looks the message up by this position, not
				// by the menu info.
				itemPos = position;

				Log.v(this.getClass().getCanonicalName(), "onClick");
				final Message msg = (Message) TaskInfoActivity.lvChat.getItemAtPosition(position);

				msg.arrayPos = itemPos;
				if (msg.getFileUrl() != null) {
					withPhoto = true;
					// Only the user's own failed messages get the resend menu; the list is
					// registered just before opening and unregistered after a choice.
					if (msg.isMine() && msg.getSendStatus() == Message.SendStatus.ERROR) {
						registerForContextMenu(TaskInfoActivity.lvChat);

						openContextMenu(TaskInfoActivity.lvChat);

					} else {
						// Any other attachment opens in an external image viewer, or a toast
						// reports it when the file is gone.
						File attach = new File(msg.getFileUrl());
						if (attach.exists()) {
							Intent intent = new Intent();
							intent.setAction(android.content.Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(attach), "image/*");
							startActivity(intent);
						} else {
							Toast.makeText(ctx, "Вложение не обнаружено", Toast.LENGTH_LONG).show();
						}
					}
				} else {
					// Text messages have no viewer, so only the user's own failed ones react, with
					// the resend menu.
					withPhoto = false;
					if (msg.isMine() && msg.getSendStatus() == Message.SendStatus.ERROR) {
						registerForContextMenu(TaskInfoActivity.lvChat);
						openContextMenu(TaskInfoActivity.lvChat);
					}
				}
			}
		});

		TaskInfoActivity.lvChat.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// keyBoardHidden is only a guess kept by the touch listeners, so the hide call is
				// skipped when the keyboard is already thought hidden.
				if (!keyBoardHidden) {
					InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
					keyBoardHidden = true;
				}
				// Returning false lets the list still handle the touch for scrolling and item
				// clicks.
				return false;
			}
		});
		// ADD observer to catch keyboard pressing
		edChat.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the input is taken to mean the keyboard opened, which arms the list's
				// hide-on-touch.
				keyBoardHidden = false;
				return false;
			}
		});

		edChat.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Lets the keyboard's Send action do the same as the send button; other actions
				// fall through unhandled.
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					sendMsg();
					handled = true;
				}
				return handled;
			}
		});

		final View activityRootView = findViewById(R.id.tInfoLayout);
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The gap between the root view and this layout is treated as the keyboard height;
				// for example 1920 - 1200 = 720 exceeds 400, so the action buttons are hidden to
				// leave room for the chat.
				int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
				if (heightDiff > 400) {
					btnCamera.setVisibility(View.GONE);
					btnQrCode.setVisibility(View.GONE);
					btnObjMap.setVisibility(View.GONE);
					btnTaskFinish.setVisibility(View.GONE);
				} else {
					btnCamera.setVisibility(View.VISIBLE);
					btnQrCode.setVisibility(View.VISIBLE);
					btnObjMap.setVisibility(View.VISIBLE);
					btnTaskFinish.setVisibility(View.VISIBLE);
				}
			}
		});

		Log.v(this.getClass().getCanonicalName(), "task = " + ti.getId() + " " + db.getTaskStatus(ti.getId()));
		// The status change is queued only while the stored status is below DONE, so a finished
		// task is not moved back.
		if (db.getTaskStatus(ti.getId()) < TaskItem.DONE) {
			Utils.execute(new TaskStatusChanger(ctx, emplid, Arrays.asList(ti), "4"));
		}

		// Opening the screen marks this task's chat as read; the task id is passed as text.
		db.clearUnread(String.valueOf(ti.getId()));

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (v.getId() == R.id.lvChat) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			menu.setHeaderTitle("Действие");
			menu.add(0, MENU_RESEND, 0, "Повторить отправку");
			// withPhoto was set by the last item click, so the show-photo entry appears only for
			// messages with a file.
			if (withPhoto)
				menu.add(0, MENU_SHOW_PHOTO, 0, "Показать изображение");
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// Uses the position saved by the item click listener.
		Message msg = (Message) TaskInfoActivity.lvChat.getItemAtPosition(itemPos);

		msg.arrayPos = itemPos;
		System.out.println("itemid = " + item.getItemId());
		switch (item.getItemId()) {
			case MENU_RESEND:
				reSend(msg);
				break;
			case MENU_SHOW_PHOTO:
				File attach = new File(msg.getFileUrl());
				if (attach.exists()) {
					Intent intent = new Intent();
					intent.setAction(android.content.Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(attach), "image/*");
					startActivity(intent);
				} else {
					Toast.makeText(ctx, "Вложение не обнаружено", Toast.LENGTH_LONG).show();
				}
				break;
		}
		// Unregistering stops a later long press on the list from opening this menu.
		unregisterForContextMenu(TaskInfoActivity.lvChat);
		return super.onContextItemSelected(item);
	}

	/**
	 * Rebuilds the packet from the bytes stored when the message was first sent and adds its
	 * message id, then hands it to the service if bound.
	 */
	public void reSend(Message m) {
		System.out.println("RESEND msgid = " + m.getId());
		System.out.println("RESEND msgid pos = " + itemPos);

		// A message with no stored bytes has nothing to resend.
		byte[] msg = db.getMsg(m.getId());
		// A message with no stored row has nothing to resend.
		if (msg == null)
			return;

		System.out.println("-----------------------");
		Data2 dt2 = null;
		try {
			dt2 = new Data2(msg, false);
			dt2.addItem(Data2.DataKey.MessageId, Long.toString(m.getId()));
			System.out.println(dt2.getCommand());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// When not bound nothing is sent and the message keeps its current status.
		if (mBound && chat != null) {
			boolean res = chat.sendMessage(dt2);
			if (!res)
				messages.get(m.arrayPos).setSendStatus(Message.SendStatus.ERROR);
		}
	}

	public void setKeyBoardVisible(boolean visible) {
		keyBoardHidden = !visible;
	}

	/**
	 * Appends to the shared list, refreshes and scrolls to the new last row, and returns its
	 * index; with three messages the new one gets index 3.
	 */
	public static int addNewMessage(Message m) {
		TaskInfoActivity.messages.add(m);
		TaskInfoActivity.adapter.notifyDataSetChanged();
		TaskInfoActivity.lvChat.setSelection(messages.size() - 1);
		return TaskInfoActivity.messages.size() - 1;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Reads and trims the input; blank text sends nothing, but the field is cleared in both cases.
	 */
	public void sendMsg() {
		String str = edChat.getText().toString().trim();

		if (str != null && str.length() > 0) {

			Message m = new Message(str, true);
			m.setTime(System.currentTimeMillis());
			// A new message starts as ERROR and only changes when the receiver gets a status for
			// its id.
			m.setSendStatus(Message.SendStatus.ERROR);
			m.arrayPos = TaskInfoActivity.addNewMessage(m);

			send(str, m);
		}
		edChat.getText().clear();
	}

	/**
	 * The packet bytes are stored before the MessageId item is added, because that id is the row
	 * id returned by the insert; only the outgoing packet carries it.
	 */
	public void send(String s, Message m) {
		Data2 data = new Data2();

		data.setCommand(Command.Message);
		data.addItem(Data2.DataKey.IMEI, Utils.getImei(ctx));
		data.addItem(Data2.DataKey.Nick, pref.getString("surname", "НЛО"));
		data.addItem(Data2.DataKey.EmplID, emplid);
		data.addItem(Data2.DataKey.Message, s);
		data.addItem(Data2.DataKey.TaskId, Long.toString(ti.getId()));

		try {
			byte[] byteData = data.getBytes();
			m.setId(db.addMsg(byteData, (int) ti.getId(), true, Message.SendStatus.ERROR));
			data.addItem(Data2.DataKey.MessageId, Long.toString(m.getId()));
			if (mBound && chat != null) {
				boolean res = chat.sendMessage(data);
				// A false return from the service marks the list entry as failed through its
				// arrayPos.
				if (!res)
					messages.get(m.arrayPos).setSendStatus(Message.SendStatus.ERROR);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnCamera:
				// Orientation stays locked while the camera or scanner is open; onActivityResult
				// unlocks it.
				Utils.lockOrientation(this);
				String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date());
				final ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.TITLE, "IMG_" + timeStamp + ".jpg");

				Intent cintent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

				// Inserts a MediaStore image row titled with a millisecond timestamp and passes
				// its URI so the camera writes the photo there.
				Uri fileUri = ctx.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

				cintent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
				startActivityForResult(cintent, REQUEST_CODE_CAMERA);
				break;
			case R.id.btnChatSend:
				sendMsg();
				break;
			case R.id.bntTaskBack:
				finish();
				break;
			case R.id.btnObjMap:
				Intent i = new Intent(this, MainActivity.class);
				i.putExtra(ti.getClass().getCanonicalName(), ti);
				startActivity(i);
				break;
			case R.id.btnFinishTask:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Завершить задание?").setCancelable(false).setNegativeButton("Нет", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				}).setPositiveButton("Да", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						// Status time is stored in seconds, from milliseconds divided by 1000.
						ti.setStatusTime(System.currentTimeMillis() / 1000L);
						db.setTaskDone(ti);
						Intent i = new Intent();
						i.putExtra(ti.getClass().getCanonicalName(), ti);
						// Returns the updated task to the caller with RESULT_OK before closing.
						setResult(RESULT_OK, i);
						finish();
						return;
					}
				});

				builder.create().show();

				break;
			case R.id.btnQrCode:
				Utils.lockOrientation(this);
				// Starts an external ZXing barcode scanner in QR mode; its result comes back as
				// ZXING_SCANNER.
				Intent intent = new Intent("com.google.zxing.client.android.SCAN");
				intent.putExtra("SCAN_MODE", "QR_CODE_MODE");

				startActivityForResult(intent, ZXING_SCANNER);
				break;
			default:
				break;
		}
	}

	public boolean isCameraAvailable() {
		return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.v(this.getClass().getCanonicalName(), Thread.currentThread().getId() + " onactresult");

		switch (requestCode) {

			case ZXING_SCANNER:
				if (resultCode == RESULT_OK) {
					String scanResult = data.getStringExtra("SCAN_RESULT");

					if (resultCode == RESULT_OK) {

						Message m = new Message("Отправлен QR код", true);
						Data2 qrData = createQRCodeMsg(scanResult, m);
						byte[] msgData = null;
						try {
							msgData = qrData.getBytes();
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}

						// If encoding failed no row is stored, the message keeps its default id
						// and the packet carries no MessageId.
						if (msgData != null) {
							m.setId(db.addMsg(msgData, (int) ti.getId(), true, Message.SendStatus.ERROR));
							qrData.addItem(Data2.DataKey.MessageId, Long.toString(m.getId()));
						}
						m.setSendStatus(Message.SendStatus.ERROR);
						m.arrayPos = TaskInfoActivity.addNewMessage(m);
						if (mBound && chat != null) {
							boolean res = chat.sendMessage(qrData);
							if (!res)
								messages.get(m.arrayPos).setSendStatus(Message.SendStatus.ERROR);
						}
					}
				}
				break;
			case REQUEST_CODE_CAMERA:
				if (resultCode == RESULT_OK) {
					String[] projection = { MediaStore.Images.ImageColumns.DATA, MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.ImageColumns.ORIENTATION };
					// Takes the newest image by date added as the photo just taken.
					Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Images.Media.DATE_ADDED, null, "date_added DESC");
					if (cursor != null && cursor.moveToFirst()) {
						String photoPath = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
						Uri photoUri = Uri.parse(photoPath);
						cursor.close();
						Toast.makeText(this, photoUri.toString(), Toast.LENGTH_SHORT).show();
						// The compressed copy is what gets sent and shown; the original file is
						// deleted afterwards.
						String compressedImg = Utils.compressImage(ctx, photoUri.toString());
						File f = new File(photoUri.toString());
						f.delete();
						Data2 msgData = new Data2();
						msgData.setCommand(Command.Img);
						msgData.addItem(Data2.DataKey.EmplID, emplid);
						msgData.addItem(Data2.DataKey.TaskId, Long.toString(ti.getId()));
						msgData.addItem(Data2.DataKey.IMEI, Utils.getImei(ctx));
						msgData.addItem(Data2.DataKey.ImgUrl, compressedImg);
						msgData.addItem(Data2.DataKey.ImageName, (new File(compressedImg)).getName());
						msgData.addItem(Data2.DataKey.Message, "Фото");
						// Location is added only when one is known, and it is also stored locally.
						Location myLocation = Utils.getLastBestLocation(ctx);
						if (myLocation != null) {
							msgData.addItem(Data2.DataKey.Lat, Double.toString(myLocation.getLatitude()));
							msgData.addItem(Data2.DataKey.Lng, Double.toString(myLocation.getLongitude()));
							db.addLocation(myLocation);
						}

						// Stays 0 when encoding fails, and that 0 becomes the message's id.
						long id = 0;
						try {
							id = db.addMsg(msgData.getBytes(), (int) ti.getId(), true, Message.SendStatus.ERROR);
							msgData.addItem(Data2.DataKey.MessageId, Long.toString(id));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						System.out.println("ID SENDER Scan = " + id);

						final Message m = new Message("Фото", true);
						m.setId(id);
						m.setFileUrl(compressedImg);
						// This photo message is shown with a sending note while the packet goes to
						// the service.
						m.desc = "отправляется...";
						m.arrayPos = TaskInfoActivity.addNewMessage(m);
						System.out.println("new photo Scan = " + compressedImg + " " + new File(compressedImg).length());

						if (mBound && chat != null) {
							chat.sendMessage(msgData);
						}
					} else if (cursor != null)
						cursor.close();
				}
				break;
		}
		// Runs for every request code, undoing the lock taken before the camera or scanner
		// started.
		Utils.unlockOrientation(this);
	}

	/**
	 * Builds the QR packet with employee, task, IMEI and scan text; a null or blank scan is
	 * replaced with a fixed placeholder, and the last known location is added and stored when
	 * available.
	 */
	private Data2 createQRCodeMsg(String s, Message m) {
		if (s == null || s.trim().equals(""))
			s = "empty qr!";
		Data2 msg = new Data2();
		msg.setCommand(Command.QrCode);
		msg.addItem(Data2.DataKey.EmplID, emplid);
		msg.addItem(Data2.DataKey.TaskId, Long.toString(ti.getId()));
		msg.addItem(Data2.DataKey.IMEI, Utils.getImei(ctx));
		msg.addItem(Data2.DataKey.QrCodeText, s);

		Location myLocation = Utils.getLastBestLocation(ctx);
		if (myLocation != null) {
			msg.addItem(Data2.DataKey.Lat, Double.toString(myLocation.getLatitude()));
			msg.addItem(Data2.DataKey.Lng, Double.toString(myLocation.getLongitude()));
			db.addLocation(myLocation);
		}
		return msg;
	}

	/**
	 * Reports whether the screen is between onResume and onPause, as kept by the two methods
	 * below.
	 */
	public static boolean isActivityVisible() {
		return activityVisible;
	}

	public static void activityResumed() {
		activityVisible = true;
	}

	public static void activityPaused() {
		activityVisible = false;
	}
}
