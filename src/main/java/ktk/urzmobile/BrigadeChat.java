/*
 * Shows a group chat backed by a local database and lets the user send text or a camera photo
 * through a bound NewChatService. Each outgoing message is stored first with status ERROR and
 * appended to the static messages list. Its index in that list is kept in arrayPos so later status
 * changes can find it. Delivery results come back as NEW_MESSAGE_BRIGADE broadcasts, which either
 * update one message by id or reload the whole list, and then refresh the adapter. Sending needs
 * onResume to bind the service first, and until onServiceConnected sets chat, messages are only
 * stored; a failed own message can be resent through a context menu opened by a tap.
 */
package ktk.urzmobile;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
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
import java.util.Date;
import java.util.List;

import ktk.urzmobile.Data2.DataKey;
import ktk.urzmobile.services.Command;
import ktk.urzmobile.services.NewChatService;
import ktk.urzmobile.sqlite.DatabaseHandler;

public class BrigadeChat extends Activity implements View.OnClickListener {

	/**
	 * Action string of the broadcast that newMsgReceiver accepts; the receiver is registered with
	 * it in onStart.
	 */
	public final static String NEW_MESSAGE_BRIGADE = "com.ktk.chat.RECEIVE_MSG_BRIGADE";
	private static final String TAG = BrigadeChat.class.getName();
	private SharedPreferences settings;
	Context ctx = this;
	Activity actv = this;

	private static final int REQUEST_CODE_CAMERA = 1;
	private Button btnCamera;
	private Button btnChatSend;
	private EditText edChat;
	/**
	 * Employee id read from preferences in onStart; it is "0" until then and is copied into every
	 * outgoing packet as EmplID.
	 */
	String emplid = "0";
	DatabaseHandler db;

	/**
	 * Taken from bindService's return value and updated by the connection callbacks; onDestroy
	 * unbinds only while it is true.
	 */
	boolean mBound = false;

	/** Messaging service */
	private NewChatService chat;
	/**
	 * Static so that the static addNewMessage can reach the view, the list and its adapter; all
	 * three are assigned together in onCreate.
	 */
	public static ListView lvChat;
	public static List<Message> messages;

	public static AwesomeAdapter_new adapter;

	// Binding for service connection
	void doBindService() {
		mBound = bindService(new Intent(this, NewChatService.class), chatConnection, Context.BIND_AUTO_CREATE);
	}

	// initialize service connection for messaging
	public ServiceConnection chatConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			chat = ((NewChatService.ChatBinder) service).getService();
			Log.d("ServiceConnection", "connected");
			mBound = true;
		}

		public void onServiceDisconnected(ComponentName className) {
			Log.d("ServiceConnection", "disconnected");
			mBound = false;
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		// Get current user from shared preferences

		emplid = settings.getString("emplid", "0");
		// From here on, status and new-message broadcasts for this chat reach newMsgReceiver.
		registerReceiver(newMsgReceiver, new IntentFilter(NEW_MESSAGE_BRIGADE));
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.v(this.getClass().getCanonicalName(), "onStop");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.v(this.getClass().getCanonicalName(), "onReStart");

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.v(this.getClass().getCanonicalName(), "onResume");

		// mBound turns true once bound; sends wait for chat, which onServiceConnected sets.
		if (!mBound)
			doBindService();
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		unregisterReceiver(newMsgReceiver);

		if (mBound) {
			System.out.println("11asdasds");
			unbindService(chatConnection);
			mBound = false;
		}

		Log.v(this.getClass().getCanonicalName(), "onDestr");
	}

	/**
	 * Set by the list's item click listener and read by the context menu callbacks, so the menu
	 * acts on the row tapped last.
	 */
	int itemPos = 0;
	boolean withPhoto = false;

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Only the chat list gets this menu, and the photo entry is added only when the tapped row
		// had a file attached.
		if (v.getId() == R.id.lvChat) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			menu.setHeaderTitle("Действие");
			menu.add(0, MENU_RESEND, 0, "Повторить отправку");
			if (this.withPhoto) {
				menu.add(0, MENU_SHOW_PHOTO, 0, "Показать изображение");
			}
		}
	}

	final int MENU_RESEND = 1;
	final int MENU_SHOW_PHOTO = 2;

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int menuItemIndex = item.getItemId();
		// The row comes from itemPos, which the click listener saved, and not from the menu info.
		Message msg = (Message) lvChat.getItemAtPosition(this.itemPos);
		msg.arrayPos = this.itemPos;
		System.out.println("itemid = " + menuItemIndex);
		switch (menuItemIndex) {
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
		// Unregistering after each choice means the menu opens only through the click listener's
		// registration, not on a long press.
		unregisterForContextMenu(lvChat);
		return super.onContextItemSelected(item);
	}

	/**
	 * Rebuilds the packet from the bytes stored under the message id, adds the id under MessageId
	 * and hands the packet to the service if it is bound. If sendMessage returns false, the row at
	 * arrayPos is marked ERROR; otherwise its status is left for the broadcast receiver to change.
	 */
	public void reSend(Message m) {
		System.out.println("RESEND msgid = " + m.getId());
		System.out.println("RESEND msgid pos = " + this.itemPos);
		byte[] msg = db.getMsg(m.getId());
		// A message with no stored row has nothing to resend.
		if (msg == null)
			return;
		Data2 dt2 = null;
		try {
			dt2 = new Data2(msg, false);
			dt2.addItem(DataKey.MessageId, Long.toString(m.getId()));
			System.out.println(dt2.getCommand());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if (mBound && chat != null) {
			if (!chat.sendMessage(dt2))
				BrigadeChat.messages.get(m.arrayPos).setSendStatus(Message.SendStatus.ERROR);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brigade_chat);
		// The instanceof check keeps a later start of this activity from replacing a handler of
		// the same type that is already installed.
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)) {
			Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());
		}
		// Get shared preferences
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		// Initialize buttons
		btnCamera = (Button) findViewById(R.id.btnCamera);
		btnChatSend = (Button) findViewById(R.id.btnChatSend);

		// Настраиваем ListView
		lvChat = (ListView) findViewById(R.id.lvChat);

		// Сообщение
		edChat = (EditText) findViewById(R.id.etChat);

		// Add click listeners for buttons
		btnCamera.setOnClickListener(this);
		btnChatSend.setOnClickListener(this);

		db = new DatabaseHandler(this);

		// Loads the stored history; send and onActivityResult pass the same 0 to addMsg when they
		// store a message.
		messages = new ArrayList<Message>(db.getChatData(0L));

		adapter = new AwesomeAdapter_new(this, messages);

		lvChat.setAdapter(adapter);
		lvChat.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// A tap decides the action. An own message with status ERROR opens the resend
				// menu, with a photo entry if it has a file. Any other message with a file opens
				// the image in a viewer, and all other rows do nothing.
				BrigadeChat.this.itemPos = position;
				Log.v(this.getClass().getCanonicalName(), "onClick");
				Message msg = (Message) lvChat.getItemAtPosition(position);
				msg.arrayPos = BrigadeChat.this.itemPos;
				if (msg.getFileUrl() != null) {
					BrigadeChat.this.withPhoto = true;
					if (msg.isMine() && msg.getSendStatus() == Message.SendStatus.ERROR) {
						registerForContextMenu(lvChat);
						openContextMenu(lvChat);
					} else {
						File attach = new File(msg.getFileUrl());
						if (attach.exists()) {
							Intent intent = new Intent();
							intent.setAction(android.content.Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(attach), "image/*");
							startActivity(intent);
						} else {
							Toast.makeText(BrigadeChat.this.ctx, "Вложение не обнаружено", Toast.LENGTH_LONG).show();
						}
					}
				} else {
					BrigadeChat.this.withPhoto = false;
					if (msg.isMine() && msg.getSendStatus() == Message.SendStatus.ERROR) {
						registerForContextMenu(lvChat);
						openContextMenu(lvChat);
					}
				}
			}

		});
		lvChat.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// A list touch hides the soft keyboard once, and edChat's touch listener sets
				// keyBoardHidden back to false so the next list touch hides it again. Returning
				// false lets the list still scroll and receive clicks.
				if (!keyBoardHidden) {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
					keyBoardHidden = true;
				}
				return false;
			}
		});
		edChat.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				Log.v(this.getClass().getCanonicalName(), "onto");
				keyBoardHidden = false;
				return false;
			}
		});
		// Обрабочик нажатия кнопки на клавиавтуре
		edChat.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				boolean handled = false;

				// Only the keyboard's Send action sends; other editor actions return false, so
				// their default handling runs.
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					sendMsg();
					handled = true;
				}

				return handled;
			}
		});
		final View activityRootView = findViewById(R.id.tInfoLayout);

		// Hide the camera button while the soft keyboard is shown
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {

				// The root view's height minus this layout's height grows when the soft keyboard
				// shrinks the window, and a difference above 400 pixels counts as the keyboard
				// being open. For example, a root of 1920 and a layout of 1100 give 820, so the
				// camera button is hidden.
				int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
				if (heightDiff > 400) {
					btnCamera.setVisibility(View.GONE);
					Log.v(this.getClass().getCanonicalName(), "keyb");
				} else {
					btnCamera.setVisibility(View.VISIBLE);
					Log.v(this.getClass().getCanonicalName(), "nokeyb");
				}
			}
		});
		// Scrolls to the last row so the chat opens at its end; an empty list is skipped.
		if (lvChat.getCount() > 0)
			lvChat.setSelection(lvChat.getCount() - 1);

	}

	/**
	 * Set to false when the input field is touched and to true once a list touch has hidden the
	 * keyboard.
	 */
	public boolean keyBoardHidden = true;

	/**
	 * keyBoardHidden holds the opposite, so true marks the keyboard as visible.
	 */
	public void setKeyBoardVisible(boolean vis) {
		keyBoardHidden = !vis;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/** Broadcast receiver for messaging */
	private BroadcastReceiver newMsgReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Without a valid id (default -1) the whole list is reloaded from the database.
			// Otherwise the first row with that id takes its status from int_status and, if the
			// extra is present, its time, which arrives in seconds: "120" becomes 120000 ms. An
			// unknown id changes no row, but the adapter is still notified.
			if (intent.getAction().equals(NEW_MESSAGE_BRIGADE)) {
				Log.d("ServiceConnection", "get new msg");
				long id = intent.getLongExtra("id_long", -1);
				if (id > -1) {
					int status = intent.getIntExtra("int_status", 0);
					String time = intent.getStringExtra("time");
					for (int i = 0; i < messages.size(); i++) {
						if (messages.get(i).getId() == id) {
							BrigadeChat.messages.get(i).setSendStatus(Message.SendStatus.fromInt(status));
							if (time != null)
								BrigadeChat.messages.get(i).setTime(Long.parseLong(time) * 1000);
							break;
						}
					}
				} else {
					messages.clear();
					messages.addAll(db.getChatData(0L));
				}
				adapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Add new message to messages list and return its position
	 * 
	 * @param m
	 *            Message for adding
	 * @return Position of the message in the list, or 0 if there is no list
	 */
	public static int addNewMessage(Message m) {
		int k = 0;
		if (BrigadeChat.messages != null) {
			messages.add(m);
			// adapter and lvChat are set in onCreate together with messages, so a non-null list
			// implies they exist.
			adapter.notifyDataSetChanged();
			// Выделяем последнюю запись
			BrigadeChat.lvChat.setSelection(messages.size() - 1);
			// The new last index, which callers store in arrayPos. The result is 0 both when there
			// is no list and when the message lands at index 0.
			k = messages.size() - 1;
		}

		return k;
	}

	public void sendMsg() {
		String s = edChat.getText().toString().trim();

		if (s != null && s.length() > 0) {
			Message m = new Message(s, true);
			m.setTime(System.currentTimeMillis());
			// A message starts as ERROR, and only a status broadcast or a reload from the database
			// changes that. So a message the service never confirms stays marked as failed and can
			// be resent.
			m.setSendStatus(Message.SendStatus.ERROR);
			m.arrayPos = addNewMessage(m);
			send(s, m);
		}
		// The field is cleared even when nothing was sent, so text made only of whitespace is
		// discarded.
		edChat.getText().clear();
	}

	public void send(String s, Message m) {
		Data2 data2 = new Data2();
		data2.addItem(DataKey.IMEI, Utils.getImei(ctx));
		data2.addItem(DataKey.Nick, settings.getString("surname", "НЛО"));
		data2.addItem(DataKey.Message, s);
		data2.addItem(DataKey.EmplID, emplid);
		data2.addItem(DataKey.TaskId, "0");
		data2.setCommand(Command.GroupMsg);
		try {
			// The packet is encoded and stored before MessageId is added, because the id is the
			// database row id returned by addMsg. The stored bytes therefore lack MessageId, which
			// reSend adds back.
			byte[] byteData = data2.getBytesMsgEnd();
			m.setId(db.addMsg(byteData, 0, true, Message.SendStatus.ERROR));
			data2.addItem(DataKey.MessageId, Long.toString(m.getId()));
			// If the service is not connected yet, the message stays stored as ERROR and can be
			// resent from the context menu.
			if (mBound && chat != null) {
				if (!chat.sendMessage(data2))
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
			// Orientation is locked while the camera app runs and unlocked at the end of
			// onActivityResult.
			Utils.lockOrientation(this);
			// Create parameters for Intent with filename
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.TITLE, "IMG_" + timeStamp + ".jpg");

			Intent cintent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// An empty MediaStore image entry is inserted so that the camera writes the picture to
			// its Uri.
			Uri fileUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			cintent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
			startActivityForResult(cintent, REQUEST_CODE_CAMERA);
			break;
		case R.id.btnChatSend:
			sendMsg();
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

		switch (requestCode) {
		case REQUEST_CODE_CAMERA:
			// When a photo is taken
			if (resultCode == RESULT_OK) {
				// The photo path is not read from the result Intent; the newest MediaStore image
				// by DATE_ADDED is taken as the photo just shot.
				Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						new String[] { MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DATE_ADDED,
								MediaStore.Images.ImageColumns.ORIENTATION }, MediaStore.Images.ImageColumns.DATE_ADDED,
						null, MediaStore.Images.ImageColumns.DATE_ADDED + " DESC");

				if (cursor != null && cursor.moveToFirst()) {
					Uri url = Uri.parse(cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)));
					cursor.close();

					Toast.makeText(this, url.toString(), Toast.LENGTH_SHORT).show();

					// The compressed copy is what gets stored, sent and shown, and the original
					// file at the DATA path is deleted.
					String compressedImg = Utils.compressImage(ctx, url.toString());
					new File(url.toString()).delete();

					Data2 msgData = new Data2();
					msgData.setCommand(Command.GroupMsg);
					msgData.addItem(DataKey.EmplID, emplid);
					msgData.addItem(DataKey.TaskId, Long.toString(0));
					msgData.addItem(DataKey.IMEI, Utils.getImei(ctx));
					msgData.addItem(DataKey.ImgUrl, compressedImg);
					msgData.addItem(DataKey.ImageName, new File(compressedImg).getName());
					msgData.addItem(DataKey.Message, "Фото");
					msgData.addItem(DataKey.Nick, settings.getString("surname", "НЛО"));
					long id = 0;
					try {
						id = db.addMsg(msgData.getBytesMsgEnd(), 0, true, Message.SendStatus.ERROR);
						msgData.addItem(DataKey.MessageId, Long.toString(id));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					System.out.println("ID SENDER Scan = " + id);
					Message m = new Message("Фото", true);
					m.setId(id);
					m.setFileUrl(compressedImg);
					m.setSendStatus(Message.SendStatus.ERROR);
					m.arrayPos = addNewMessage(m);
					System.out.println("new photo Scan = " + compressedImg + " " + new File(compressedImg).length());

					if (mBound && chat != null) {
						boolean res = chat.sendMessage(msgData);

						if (!res)
							messages.get(m.arrayPos).setSendStatus(Message.SendStatus.ERROR);
					}
				} else if (cursor != null)
					cursor.close();

			}
		}
		// This runs for every request code and result, so the lock set by the camera button is
		// released whether or not a photo was taken.
		Utils.unlockOrientation(this);
	}
}
