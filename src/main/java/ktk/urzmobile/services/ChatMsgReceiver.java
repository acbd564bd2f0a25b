/*
 * Keeps a long-lived TCP link to the chat server and turns incoming frames into stored messages
 * and broadcasts. start() spawns a connectTask thread, which throttles, connects, sends a login
 * frame and schedules heartbeats on a daemon timer. It then loops reading length-prefixed Data2
 * frames. Each frame with a message id is acknowledged, checked against the database for
 * duplicates, stored and announced by broadcast. The flags isConnected, isConnecting and isStopped
 * are shared by the caller, the connect thread and the timer thread. setConnected(false) tears the
 * link down and calls start() again unless stop() was called or the network is down.
 */
package ktk.urzmobile.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

import ktk.urzmobile.BrigadeChat;
import ktk.urzmobile.CustomExceptionHandler;
import ktk.urzmobile.Data2;
import ktk.urzmobile.Message;
import ktk.urzmobile.R;
import ktk.urzmobile.TaskInfoActivity;
import ktk.urzmobile.Utils;
import ktk.urzmobile.sqlite.DatabaseHandler;

public class ChatMsgReceiver
{
    /**
     * This is the pause applied before a connect attempt by checkLastConnectInterval.
     */
    private static final int LOGIN_INTERVAL = 5000;
    //--------------------heartbeat-------------------  
    private static final int HEARTBEAT_INTERVAL = 60000;
    private String port, host;
    private Socket cl;
    /**
     * "0" means no employee is logged in, and start() does nothing in that case.
     */
    private String emplid = "0";
    private long lastConnectTime = 0;
    private OutputStream os;
    private boolean isConnected, isConnecting;
    private DatabaseHandler db;
    private Context ctx;
    private SharedPreferences settings;
    private DataInputStream is;
	private boolean isStopped = false;
	/**
	 * The count goes up with each heartbeat written and resets to zero when the server sends one
	 * back.
	 */
	private int heartbeatCount = 0;
	
	/**
	 * The timer runs on a daemon thread and lives across reconnects; each connection schedules a
	 * fresh heartbeatTask on it.
	 */
	private Timer heartbeatTimer = new Timer(true);
	private TimerTask heartbeatTask;

    public ChatMsgReceiver(Context ctx)
    {
        this.ctx = ctx;
        host = ctx.getResources().getString(R.string.chat_host);
        port = ctx.getResources().getString(R.string.chat_port);
        db = new DatabaseHandler(this.ctx);
        settings = PreferenceManager.getDefaultSharedPreferences(this.ctx);
        emplid = settings.getString("emplid", "0");
    }

    /**
     * isStopped is set before the close, so the read loop's resulting IOException reaches
     * setConnected(false) without triggering a reconnect.
     */
    public void stop()
    {
		isStopped = true;
		try {
			if (cl != null) {
				cl.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Writes are synchronized on os because the connect thread writes login and acknowledgement
     * frames to the same stream. The timer discards the boolean result.
     */
    private boolean sendHeartbeat() {
		Data2 heartbeat = new Data2();
		 heartbeat.setCommand(Command.Heartbeat);
		 heartbeat.addItem(Data2.DataKey.EmplID, emplid);
		 heartbeat.addItem(Data2.DataKey.IMEI, Utils.getImei(ctx));
			
			try {
				synchronized (this.os) {
					this.os.write(heartbeat.getBytesMsgEnd());	
				}
				heartbeatCount ++;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		 
	 }
    
	/**
	 * Unlike stop(), isStopped stays false here, so the failed read on the connect thread leads to
	 * a reconnect when the network is available.
	 */
	public void closeSocket() {
		try {
			cl.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

    public void start()
    {	
    	System.out.println("start receiver chat in");
    	// The id is re-read on each start, so a login made after construction is picked up.
    	emplid = settings.getString("emplid", "0");
    	if (!emplid.equals("0"))
        {
    		// The flags are set before the thread starts, so isConnectedOrConnecting() is already
    		// true and a concurrent setConnected(false) will not start a second thread.
    		isConnecting = true;
            isConnected = false;
            System.out.println("startMsgReceiver");

            new Thread(new connectTask()).start();
        }
    }

    /**
     * Passing false cancels the heartbeat, closes the socket and may restart. cl is not cleared,
     * so isConnected() then depends on the flag alone.
     */
    private void setConnected(boolean isConnected)
    {
        this.isConnected = isConnected;
        if (!this.isConnected)
        { 	
        	if (heartbeatTask != null) {
        		heartbeatTask.cancel();
        	}

        	if(cl != null){
				try {
					Log.v(this.getClass().getCanonicalName(), "close socket");
					cl.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
        	}
        	
            // The catch blocks clear isConnecting before calling here, and a normal loop exit has
            // cleared it after login, so this check can pass and reconnect.
            if (Utils.isNetworkAvailable(ctx) && !isStopped && !isConnectedOrConnecting())
            {
            	Log.v(this.getClass().getCanonicalName(), "startChat setCon");
                start();
            }
        }
    }

    public boolean isConnected()
    {
    	return isConnected && cl != null;
    }
    
    
    public boolean isConnectedOrConnecting()
    {
    	return isConnected() || isConnecting;
    }

    public class connectTask implements Runnable
    {
        public void run()
        {	
        	Log.v(this.getClass().getCanonicalName(), Thread.currentThread().getId() +" chat back");
        	isConnected = false;
        	
            if(!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler))
        	{
        		Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());
        	}
            
            // This may sleep LOGIN_INTERVAL, which spaces out reconnect attempts after a failure.
            checkLastConnectInterval();
            // stop() may come during the wait above.
            if (isStopped) {
                isConnecting = false;
                return;
            }
            
            try
            {            
                // Integer.valueOf throws NumberFormatException for a bad port resource, which is
                // handled below.
                cl = new Socket(host, Integer.valueOf(port));
                cl.setTcpNoDelay(true);
                cl.setKeepAlive(true);
                // Sixty seconds without any incoming byte throws SocketTimeoutException, an
                // IOException, which ends in a reconnect.
                cl.setSoTimeout(HEARTBEAT_INTERVAL);
                Utils.setKeepaliveSocketOptions(cl, 15, 10, 3);
                Log.v(this.getClass().getCanonicalName(), Thread.currentThread().getId() +" chat connected");
                os = cl.getOutputStream();
                is = new DataInputStream(cl.getInputStream());
                synchronized (os) {
                	os.write(login());	
                }
                setConnected(true);
                isConnecting = false;
                // The server answers each heartbeat, so the read below never waits out
                // HEARTBEAT_INTERVAL on a live link.
                heartbeatTask = new TimerTask() {
                    public void run() {
                        sendHeartbeat();
                    }
                };
                // The first heartbeat goes out after 20 s and then every 20 s, for as long as this
                // task is not cancelled.
                heartbeatTimer.schedule(heartbeatTask, HEARTBEAT_INTERVAL / 3, HEARTBEAT_INTERVAL / 3);

                
                while (isConnected)
                {
                	Log.v(this.getClass().getCanonicalName(), Thread.currentThread().getId() +" wait data");
                    // Receive text from server
                    
                    int dataSize = is.readByte() & 0xFF;
                    dataSize += (is.readByte() & 0xFF) << 8;
                    dataSize += (is.readByte() & 0xFF) << 16;
                    dataSize += (is.readByte() & 0xFF) << 24;
                    
                    // A size of zero or less, or 4 MiB or more, ends the loop and the connection,
                    // then reconnects. For example, 4194304 gives 4.
                    if(dataSize/1024/1024 >= 4 || dataSize <= 0){
                    	Log.v(this.getClass().getCanonicalName(), Thread.currentThread().getId() +" data size = " + dataSize/1024/1024);
                    	Log.v(this.getClass().getCanonicalName(), Thread.currentThread().getId() +" to big data");
                    	break;
                    }else{
                    	Log.v(this.getClass().getCanonicalName(), Thread.currentThread().getId() +" good size = " + dataSize/1024D/1024D);
                    }
                    byte[] buffer = new byte[dataSize];
                    is.readFully(buffer);

                    Log.v(this.getClass().getCanonicalName(), Thread.currentThread().getId() +" get data!!!!!!!!!!!!");
                    // The last byte must be the Data2.MSG_END marker, otherwise the stream is
                    // treated as out of step and the link is rebuilt.
                    if(buffer[dataSize - 1] != Data2.MSG_END){
                    	Log.v(this.getClass().getCanonicalName(), Thread.currentThread().getId() +" ====NOT MSG END!---");
                    	Log.v(this.getClass().getCanonicalName(), Thread.currentThread().getId() +" ====NOT MSG END!+++");
                    	break;
                    }
                    
                    Data2 data = new Data2(buffer, true);
                    Log.v(this.getClass().getCanonicalName(), Thread.currentThread().getId() +" receive data");
                    // Frames that fail to parse are skipped without dropping the connection.
                    if(data.hasError()){
                    	Log.v(this.getClass().getCanonicalName(), Thread.currentThread().getId() +" has err");
                    	continue;
                    }
                    
                    // A heartbeat reply only resets the counter and is never stored.
                    if(data.getCommand() == Command.Heartbeat){
                    	heartbeatCount = 0;
                    	continue;
                    }
                    
                    if (data.getMsgId() != null)
                    {
                    	Log.v(this.getClass().getCanonicalName(), Thread.currentThread().getId() +" has msg id");
                    	
                        // The acknowledgement is sent for every frame with an id, including
                        // duplicates already in the database.
                        synchronized (os) {
                        	os.write(answer(data));	
						}
                        
                        if (db.msgExist(data.getMsgId()))
                        {
                        	Log.v(this.getClass().getCanonicalName(), Thread.currentThread().getId() +" EXIST");
                            continue;
                        }

                        boolean isMineMsg = false;
                        // A message counts as the user's own when the sender id matches this
                        // employee and no operator id is present.
                        if(data.getEmplId() != null && data.getEmplId().equals(emplid)
                        		&& data.getOperatorId() == null)
                        {
                        	isMineMsg = true;
                        }
                        
                        
                        // Frames without a task id are acknowledged but not stored or broadcast.
                        if(data.getTaskId() == null){
                        	Log.v(this.getClass().getCanonicalName(), Thread.currentThread().getId() +" taskid null");
                        	continue;
                        }
                        	
                        Log.v(this.getClass().getCanonicalName(), Thread.currentThread().getId() +" ADD_TO_DB");
                        data.Show();
                        // The task id is parsed as an int, and a non-numeric value throws
                        // NumberFormatException, which drops and reconnects the link.
                        db.addMsg(data.getBytes(), Integer.valueOf(data.getTaskId()), data.getMsgId(), isMineMsg , Message.SendStatus.SENT);
												
                        Intent i = new Intent();
                        
                        // Task id "0" is routed to the brigade chat rather than a task screen.
                        if(data.getTaskId().equals("0")){
                        	i.setAction(BrigadeChat.NEW_MESSAGE_BRIGADE);
                        }else{
                        	i.setAction(TaskInfoActivity.NEW_MESSAGE);	
                        	// Task open and close events skip the sound and unread count. Other
                        	// messages raise the unread count unless the task screen is visible
                        	// for this same task.
                        	if(!"close_task".equals(data.getItem(Data2.DataKey.Type)) && !"open_task".equals(data.getItem(Data2.DataKey.Type))){
                        		if (!TaskInfoActivity.isActivityVisible()) {
                            		Utils.playNoti(ctx);
                            		db.updateUnread(data.getItem(Data2.DataKey.TaskId), 1);
                            	}else{
                            		if(!data.getItem(Data2.DataKey.TaskId).equals(String.valueOf(TaskInfoActivity.ti.getId()))){
                            			db.updateUnread(data.getItem(Data2.DataKey.TaskId), 1);
                            		}
                            	}
                        		
                                ctx.sendBroadcast(new Intent("com.ktk.newTask"));
                        	}
                        }
                        ctx.sendBroadcast(i);
                    }else{
                    	Log.v(this.getClass().getCanonicalName(), Thread.currentThread().getId() +" msgid null");
                    }
                }
                Log.v(this.getClass().getCanonicalName(), Thread.currentThread().getId() +" exit while");
                // A break from the loop arrives here and goes through the normal teardown and
                // reconnect path.
                setConnected(false);
            }
            catch (NumberFormatException e)
            {	
            	// Each error path closes the socket, then clears isConnecting before
            	// setConnected(false), so a reconnect can be started.
            	try {
					if (cl != null)
						cl.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
            	isConnecting = false;
                setConnected(false);
            	e.printStackTrace();
            }
            catch (UnknownHostException e)
            {	
            	try {
					if (cl != null)
						cl.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
            	isConnecting = false;
                setConnected(false);
                e.printStackTrace();
            }
            catch (IOException e)
            {	
            	Log.v(this.getClass().getCanonicalName(), Thread.currentThread().getId() +" IO2");
            	try {
					if (cl != null)
						cl.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
            	isConnecting = false;
                setConnected(false);
                e.printStackTrace();
            }
            
            
            
        }
    }
    

    /**
     * The login frame carries the IMEI and the current employee id, and it is null if encoding
     * fails.
     */
    public byte[] login()
    {	
    	emplid = settings.getString("emplid", "0");
    	Data2 data = new Data2();
        data.setCommand(Command.Login);
        data.addItem(Data2.DataKey.IMEI ,Utils.getImei(ctx));
        data.addItem(Data2.DataKey.EmplID, emplid);

        byte[] bLogin = null;
		try {
			bLogin = data.getBytesMsgEnd();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return bLogin;
    }

    /**
     * The sleep happens only when at least LOGIN_INTERVAL has passed since the last recorded
     * sleep; otherwise it returns at once. Example: with a sleep recorded at t=0, a call at t=3000
     * skips, and a call at t=6000 sleeps until 11000.
     */
    private void checkLastConnectInterval()
    {
        if (lastConnectTime + LOGIN_INTERVAL <= System.currentTimeMillis())
        {
            lastConnectTime = System.currentTimeMillis();
            try
            {
                Thread.sleep(LOGIN_INTERVAL);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Group messages are acknowledged with TaskId "0", and other commands carry only the employee
     * and message ids.
     */
    private byte[] answer(Data2 data)
    {	
    	Data2 answer = new Data2();
        answer.setCommand(Command.Answer);
        answer.addItem(Data2.DataKey.EmplID, emplid);
        answer.addItem(Data2.DataKey.MessageId, data.getMsgId());
        if (data.getCommand() == Command.GroupMsg) {
            answer.addItem(Data2.DataKey.TaskId, "0");
        }

 		byte[] bAnswer = null;

		try {
			bAnswer = answer.getBytesMsgEnd();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return bAnswer;

    }

    /**
     * QR code frames get a fixed text instead of the message body. The time field is in seconds
     * and is converted to milliseconds, e.g. "1700" becomes 1700000.
     */
    private Message createMessage(Data2 data, boolean isMine, long id)
    {
        Message m;

        if ( data.getCommand() == Command.QrCode) {
            m = new Message("\u045cтправлен QR код", isMine);
        } else {
            m = new Message(data.getMsg(), isMine);
        }
        m.setId(id);
        if (data.getImgUri() != null) m.setFileUrl(data.getImgUri());
        if (data.getNick() != null) m.setAuthor(data.getNick());
        if (data.getTime() != null) m.setTime(Long.parseLong(data.getTime()) * 1000L);
        m.setSendStatus(Message.SendStatus.SENT);

        return m;
    }


}
