package ktk.urzmobile.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ktk.urzmobile.BrigadeChat;
import ktk.urzmobile.CustomExceptionHandler;
import ktk.urzmobile.Data2;
import ktk.urzmobile.Message;
import ktk.urzmobile.R;
import ktk.urzmobile.TaskInfoActivity;
import ktk.urzmobile.Utils;
import ktk.urzmobile.sqlite.DatabaseHandler;

import org.apache.commons.codec.binary.Base64;

/**
 * The chat: ChatMsgReceiver keeps the receiving link, and sendMessage sends one message on a
 * connection of its own, where the server's Answer for it is read. The chat screens learn the
 * send status from broadcasts with the extras id_long, int_status and time.
 */
public class NewChatService extends Service {

	/** How long the server may take to acknowledge a message */
	private static final int ANSWER_TIMEOUT = 30000;

	private final IBinder binder = new ChatBinder();
	private final ExecutorService sender = Executors.newSingleThreadExecutor();
	private ChatMsgReceiver receiver;
	private DatabaseHandler db;

	public class ChatBinder extends Binder {
		public NewChatService getService() {
			return NewChatService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)) {
			Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());
		}
		db = new DatabaseHandler(this);
		receiver = new ChatMsgReceiver(this);
		receiver.start();
		sendUnsent();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		receiver.stop();
		sender.shutdownNow();
		super.onDestroy();
	}

	/**
	 * Drops and restores the receiving link, so the server hands over what this phone missed,
	 * and sends again the messages that never got through.
	 */
	public void reConnect() {
		if (receiver.isConnected())
			receiver.closeSocket();
		else if (!receiver.isConnectedOrConnecting())
			receiver.start();
		sendUnsent();
	}

	private void sendUnsent() {
		for (Data2 data : db.getUnreadedData())
			sendMessage(data);
	}

	/**
	 * Queues the message for sending. False when it can't go: no message or no network.
	 */
	public boolean sendMessage(final Data2 data) {
		if (data == null || !Utils.isNetworkAvailable(this))
			return false;
		sender.execute(new Runnable() {
			@Override
			public void run() {
				send(data);
			}
		});
		return true;
	}

	private void send(Data2 data) {
		long id = Long.parseLong(data.getMsgId());
		broadcastStatus(data.getTaskId(), id, Message.SendStatus.SENDING, null);
		Socket socket = null;
		try {
			// A local photo travels as the picture itself; the path means nothing elsewhere.
			if (data.hasItem(Data2.DataKey.ImgUrl)) {
				data.addItem(Data2.DataKey.Img, "data:image/jpeg;base64," + readBase64(data.getImgUri()));
				data.removeItem(Data2.DataKey.ImgUrl);
			}
			socket = new Socket(getString(R.string.chat_host), Integer.parseInt(getString(R.string.chat_port)));
			socket.setSoTimeout(ANSWER_TIMEOUT);
			socket.getOutputStream().write(data.getBytesMsgEnd());
			DataInputStream is = new DataInputStream(socket.getInputStream());
			while (true) {
				int dataSize = is.readByte() & 0xFF;
				dataSize += (is.readByte() & 0xFF) << 8;
				dataSize += (is.readByte() & 0xFF) << 16;
				dataSize += (is.readByte() & 0xFF) << 24;
				if (dataSize <= 0 || dataSize / 1024 / 1024 >= 4)
					throw new IOException("Invalid data size: " + dataSize);
				byte[] buffer = new byte[dataSize];
				is.readFully(buffer);
				Data2 answer = new Data2(buffer, true);
				if (answer.getCommand() == Command.Answer && data.getMsgId().equals(answer.getMsgId())) {
					db.updateMsgStatus(id, Message.SendStatus.SENT);
					db.updateMsgRowData(id, answer.getTime());
					broadcastStatus(data.getTaskId(), id, Message.SendStatus.SENT, answer.getTime());
					return;
				}
			}
		} catch (IOException | NumberFormatException e) {
			Log.v(getClass().getName(), "send failed: " + e);
			broadcastStatus(data.getTaskId(), id, Message.SendStatus.ERROR, null);
		} finally {
			if (socket != null)
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}

	private static String readBase64(String path) throws IOException {
		File file = new File(path);
		byte[] bytes = new byte[(int) file.length()];
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try {
			in.readFully(bytes);
		} finally {
			in.close();
		}
		return new String(Base64.encodeBase64(bytes), "UTF-8");
	}

	private void broadcastStatus(String taskId, long id, Message.SendStatus status, String time) {
		Intent i = new Intent("0".equals(taskId) ? BrigadeChat.NEW_MESSAGE_BRIGADE : TaskInfoActivity.NEW_MESSAGE);
		i.putExtra("id_long", id);
		i.putExtra("int_status", status.ordinal());
		if (time != null)
			i.putExtra("time", time);
		sendBroadcast(i);
	}
}
