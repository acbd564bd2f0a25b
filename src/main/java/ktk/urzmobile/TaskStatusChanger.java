/*
 * Changes the status of one or more tasks on the server in the background, then applies the
 * matching local database changes on the UI thread. The constructor fixes the employee id, task
 * list, status code and a starting location. doInBackground opens one TCP socket, reports that
 * location if there is one, then sends one status-change request per task, plus a chat message for
 * status "2" and "4", and reads each reply before sending the next request. Every request and
 * reply uses the same framing: a 4-byte little-endian payload length, 4 more bytes (zeros when
 * sending, skipped when reading), then UTF-8 JSON. onPostExecute touches the database only when
 * the returned Result is Ok.
 */
package ktk.urzmobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import ktk.urzmobile.services.Command;
import ktk.urzmobile.sqlite.DatabaseHandler;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class TaskStatusChanger extends AsyncTask<Void, Void, StartActivity.Result>
{
	/**
	 * Iterated both by doInBackground, to send requests, and by onPostExecute, to update the
	 * database, so the same tasks drive both steps.
	 */
	private List<TaskItem> tasklist;
	private Context ctx;
	private String emplid;
	/**
	 * Status code sent as a request parameter; "2", "3" and "4" get extra handling, and any other
	 * value is only sent to the server.
	 */
	private String status;
	private DatabaseHandler db;
    /**
     * Captured once in the constructor and used only for the location report at the start of
     * doInBackground; the status "2" and "4" messages look up a fresh location per task instead.
     */
    Location myLocation;
    private SharedPreferences settings;
    /**
     * Reads exactly dataSize bytes of a reply body in chunks of at most 8192 bytes, looping
     * because a single read may return fewer bytes than asked for; a size of 0 yields an empty
     * array.
     */
    private static byte[] readPayload(DataInputStream input, int dataSize) throws IOException
    {
        // A header whose top length byte has its high bit set decodes to a negative int, e.g.
        // bytes FF FF FF FF give -1; it is rejected as an IOException, which doInBackground maps
        // to ConnectError.
        if (dataSize < 0)
        {
            throw new IOException("Invalid response length: " + dataSize);
        }
        // The initial capacity is capped, so a large advertised length does not allocate its full
        // size before any data has arrived.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(dataSize, 8192));
        byte[] chunk = new byte[8192];
        int remaining = dataSize;
        while (remaining > 0)
        {
            int n = input.read(chunk, 0, Math.min(chunk.length, remaining));
            // End of stream before the advertised length is reached raises EOFException, an
            // IOException subtype, so it also ends as ConnectError.
            if (n < 0)
            {
                throw new EOFException();
            }
            buffer.write(chunk, 0, n);
            remaining -= n;
        }
        return buffer.toByteArray();
    }
    public TaskStatusChanger(Context ctx, String emplid,List<TaskItem> tasklist,String status)
	{
		// Installs the custom handler only when a different one is set, so repeated construction
		// keeps the existing instance.
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)) 
		{
	          Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());
	    }
		this.ctx=ctx;
		this.emplid=emplid;
		this.tasklist=tasklist;
		this.status = status;
		this.db = new DatabaseHandler(ctx);
        // Prefers the current best fix from Utils and falls back to the last location stored in
        // the database; if both are null, no location report is sent.
        this.myLocation = Utils.getLastBestLocation(ctx);
        if(this.myLocation==null)
        {
            this.myLocation = db.getLastLocation();
        }
        settings =  PreferenceManager.getDefaultSharedPreferences(ctx);
    }
    protected void onPreExecute() 
	{
        super.onPreExecute();
    }
    /**
     * Runs on the UI thread with the value doInBackground returned; since local changes happen
     * only for Ok, a server error or failed connection leaves the database unchanged.
     */
    protected void onPostExecute(StartActivity.Result result) 
	{
        super.onPostExecute(result);
        switch(result)
        {
            case Ok:
            {
                switch(this.status)
                {
                    case "3"://Выполнено
                    {
                        for(TaskItem ti:tasklist)
                        {
                            // A completed task and its messages are removed locally only when none
                            // of its messages is still waiting to be sent; otherwise the task row
                            // is kept along with those messages.
                            if(!db.taskHasNotSendMsgs(Long.toString(ti.getId())))
                            {
                                db.removeTaskMsg(Long.toString(ti.getId()));
                                db.deleteItem(DatabaseHandler.TableNames.TASKS,Long.toString(ti.getId()));
                            }
                            String fio = settings.getString("surname","");
                            if(fio.equals(""))
                            {
                                fio="";
                            }
                            else
                            {
                                fio+=":";
                            }
                            // The alarm request is built and executed for every task in the list,
                            // whether or not the local row was deleted above.
                            AlarmRequest alr = new AlarmRequest(ctx,settings.getString("emplid","0") ,Long.toString(ti.getId()), 1, "cccccc", " Задание выполнено!", false);
                            alr.addParam("close_task");
                            alr.execute();
                        }
                        break;
                    }
                    case "4"://Прочитано
                    {
                        for(TaskItem ti:tasklist)
                        {
                            // Status "4" only marks each local task as read with TaskItem.READED;
                            // the rows stay in the database.
                            db.setTaskStatus(Long.toString(ti.getId()),TaskItem.READED);
                        }
                        break;
                    }
                }
                break;

            }
            default:
            {
                Log.v(getClass().getName(), "DEF");
                break;
            }
        }
    }
	

	@Override
	protected StartActivity.Result doInBackground(Void... params) 
	{
	      if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)) 
	      {
	          Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());
	      }
			
    			// Starts as Ok and is downgraded by an error reply or a caught exception; a later
    			// successful reply does not restore it.
    			StartActivity.Result res =StartActivity.Result.Ok;
	        	String host=ctx.getResources().getString(R.string.API_host);
	        	String port=ctx.getResources().getString(R.string.API_port);
	        	Socket socket = new Socket();
	        	try
	        	{
					// The connection attempt waits up to 10 seconds; the port resource must parse
					// as an int, otherwise NumberFormatException yields OtherExpt.
					socket.connect(new InetSocketAddress(host, Integer.parseInt(port)), 10000);
					// The read timeout scales with the number of tasks, e.g. 3 tasks allow 30000
					// ms per blocking read; an empty list gives 0, which Socket treats as no
					// timeout.
					socket.setSoTimeout(tasklist.size()*10000);
					OutputStream output = socket.getOutputStream();
					DataInputStream input = new DataInputStream(socket.getInputStream());
                    // The location report goes first on the same connection, and its reply is read
                    // and discarded so the next read starts at the header of the first status
                    // reply.
                    if(this.myLocation!=null) {
                        List<String> reqParamList = new ArrayList<String>();
                        // Parameters are matched by position: employee id, fix time, then
                        // longitude before latitude, accuracy, speed, bearing and provider.
                        reqParamList.add(this.emplid);
                        reqParamList.add(Long.toString(this.myLocation.getTime()));
                        reqParamList.add(Double.toString(this.myLocation.getLongitude()));
                        reqParamList.add(Double.toString(this.myLocation.getLatitude()));
                        reqParamList.add(Double.toString(this.myLocation.getAccuracy()));
                        reqParamList.add(Float.toString(this.myLocation.getSpeed()));
                        reqParamList.add(Float.toString(this.myLocation.getBearing()));
                        reqParamList.add(this.myLocation.getProvider());
                        String jsRequest =Utils.getJsonCallRequest("me_addLocationFull.call",reqParamList);
                        byte[] jsonBytes = jsRequest.getBytes("UTF-8");
                        byte[] packet = new byte[8+jsonBytes.length];
                        // Bytes 0–3 hold the body length little-endian, e.g. a 300-byte JSON body
                        // gives 0x2C, 0x01, 0x00, 0x00; bytes 4–7 are sent as zeros.
                        packet[0] = (byte)(jsonBytes.length & 0xFF);
                        packet[1] = (byte)((jsonBytes.length>>8) & 0xFF);
                        packet[2] = (byte)((jsonBytes.length>>16) & 0xFF);
                        packet[3] = (byte)((jsonBytes.length>>24) & 0xFF);
                        packet[4]=0;
                        packet[5]=0;
                        packet[6]=0;
                        packet[7]=0;
                        System.arraycopy(jsonBytes,0,packet,8,jsonBytes.length);
                        output.write(packet);
                        int dataSize = 0;
                        byte simplebyte = 0;
                        simplebyte = input.readByte();
                        // Decodes the reply length in the same little-endian layout, masking each
                        // byte with 0xFF so a byte such as 0x80 adds 128 instead of a negative
                        // value.
                        dataSize |= simplebyte & 0xFF;
                        simplebyte = input.readByte();
                        dataSize |= (simplebyte & 0xFF) << 8;
                        simplebyte = input.readByte();
                        dataSize |= (simplebyte & 0xFF) << 16;
                        simplebyte = input.readByte();
                        dataSize |= (simplebyte & 0xFF) << 24;
                        // The second four header bytes are read only to advance the stream; their
                        // values are not used.
                        for (int i = 0; i < 4; i++) {
                            simplebyte = input.readByte();
                        }
                        readPayload(input, dataSize);
                    }
	        		// Requests are strictly sequential: each reply, and for status "2" or "4" the
	        		// chat reply as well, is read in full before the next task is sent, because
	        		// replies are matched to requests only by their order.
	        		for(TaskItem ti:tasklist)
					{
						List<String> reqParamList = new ArrayList<String>();
						reqParamList.add(this.emplid);
						reqParamList.add(Long.toString(ti.getId()));
						reqParamList.add(status);
                        String jsRequest="";
                        // A positive status time selects the call that carries it; Double.toString
                        // uses scientific notation for large values, so 1700000000 is sent as
                        // "1.7E9".
                        if(ti.getStatusTime()>0)
                        {
                            reqParamList.add(Double.toString(ti.getStatusTime()));
                            jsRequest = Utils.getJsonCallRequest("me_changeTaskStatusWithTime.call", reqParamList);
                        }
                        else
                        {
                            jsRequest = Utils.getJsonCallRequest("me_changeTaskStatus.call", reqParamList);
                        }
                        Log.v(getClass().getName(), jsRequest);
						byte[] jsonBytes = jsRequest.getBytes("UTF-8");
		    			byte[] packet = new byte[8+jsonBytes.length];
		    			packet[0] = (byte)(jsonBytes.length & 0xFF);
		    			packet[1] = (byte)((jsonBytes.length>>8) & 0xFF);
		    			packet[2] = (byte)((jsonBytes.length>>16) & 0xFF);
		    			packet[3] = (byte)((jsonBytes.length>>24) & 0xFF);
		    			packet[4]=0;
		    			packet[5]=0;
		    			packet[6]=0;
		    			packet[7]=0;
		    			System.arraycopy(jsonBytes,0,packet,8,jsonBytes.length);
		    			output.write(packet);
	
						int dataSize = 0;
						byte simplebyte = 0;
						simplebyte = input.readByte();
						dataSize |= simplebyte & 0xFF;
						simplebyte = input.readByte();
						dataSize |= (simplebyte & 0xFF) << 8;
						simplebyte = input.readByte();
						dataSize |= (simplebyte & 0xFF) << 16;
						simplebyte = input.readByte();
						dataSize |= (simplebyte& 0xFF) << 24;
						for(int i=0;i<4;i++)
						{
							simplebyte = input.readByte();
						}
						byte[] byteData = readPayload(input, dataSize);
	                    // Status "2" also posts the chat message "Задание получено" (task
	                    // received) for the task; the Data2 payload is hex-encoded as the third
	                    // parameter of me_addChatMsg.call.
	                    if(status.equals("2")) {
                            Data2 msgData = new Data2();
                            msgData.setCommand(Command.Message);
                            msgData.addItem(Data2.DataKey.EmplID, this.emplid);
                            msgData.addItem(Data2.DataKey.Message, "Задание получено");
                            msgData.addItem(Data2.DataKey.TaskId, Long.toString(ti.getId()));
                            // A fresh fix is taken for each task and stored in the database when
                            // present; without one, the message carries no coordinates.
                            Location myLocation = Utils.getLastBestLocation(this.ctx);
                            if (myLocation != null) {
                                msgData.addItem(Data2.DataKey.Lat, Double.toString(myLocation.getLatitude()));
                                msgData.addItem(Data2.DataKey.Lng, Double.toString(myLocation.getLongitude()));
                                db.addLocation(myLocation);
                            }
                            // The parameter list is reused, so it is cleared before the chat call
                            // parameters are added.
                            reqParamList.clear();
                            reqParamList.add(this.emplid);
                            reqParamList.add(Long.toString(ti.getId()));
                            reqParamList.add(Utils.bytesToHex(msgData.getBytes()));
                            jsRequest = Utils.getJsonCallRequest("me_addChatMsg.call", reqParamList);
                            jsonBytes = jsRequest.getBytes("UTF-8");
                            packet = new byte[8 + jsonBytes.length];
                            packet[0] = (byte) (jsonBytes.length & 0xFF);
                            packet[1] = (byte) ((jsonBytes.length >> 8) & 0xFF);
                            packet[2] = (byte) ((jsonBytes.length >> 16) & 0xFF);
                            packet[3] = (byte) ((jsonBytes.length >> 24) & 0xFF);
                            packet[4] = 0;
                            packet[5] = 0;
                            packet[6] = 0;
                            packet[7] = 0;
                            System.arraycopy(jsonBytes, 0, packet, 8, jsonBytes.length);
                            output.write(packet);

                            dataSize = 0;
                            simplebyte = 0;
                            simplebyte = input.readByte();
                            dataSize |= simplebyte & 0xFF;
                            simplebyte = input.readByte();
                            dataSize |= (simplebyte & 0xFF) << 8;
                            simplebyte = input.readByte();
                            dataSize |= (simplebyte & 0xFF) << 16;
                            simplebyte = input.readByte();
                            dataSize |= (simplebyte & 0xFF) << 24;
                            for (int i = 0; i < 4; i++) {
                                simplebyte = input.readByte();
                            }
                            readPayload(input, dataSize);
                        }
                        // Status "4" posts a chat message in the same way, with the text "Задание
                        // прочитано" (task read).
                        if(status.equals("4")){
                            Data2 msgData = new Data2();
                            msgData.addItem(Data2.DataKey.EmplID, this.emplid);
                            msgData.addItem(Data2.DataKey.Message, "Задание прочитано");
                            msgData.addItem(Data2.DataKey.TaskId, Long.toString(ti.getId()));
                            Location myLocation = Utils.getLastBestLocation(this.ctx);
                            if (myLocation != null) {
                                msgData.addItem(Data2.DataKey.Lat, Double.toString(myLocation.getLatitude()));
                                msgData.addItem(Data2.DataKey.Lng, Double.toString(myLocation.getLongitude()));
                                db.addLocation(myLocation);
                            }
                            reqParamList.clear();
                            reqParamList.add(this.emplid);
                            reqParamList.add(Long.toString(ti.getId()));
                            reqParamList.add(Utils.bytesToHex(msgData.getBytes()));
                            jsRequest = Utils.getJsonCallRequest("me_addChatMsg.call", reqParamList);
                            jsonBytes = jsRequest.getBytes("UTF-8");
                            packet = new byte[8 + jsonBytes.length];
                            packet[0] = (byte) (jsonBytes.length & 0xFF);
                            packet[1] = (byte) ((jsonBytes.length >> 8) & 0xFF);
                            packet[2] = (byte) ((jsonBytes.length >> 16) & 0xFF);
                            packet[3] = (byte) ((jsonBytes.length >> 24) & 0xFF);
                            packet[4] = 0;
                            packet[5] = 0;
                            packet[6] = 0;
                            packet[7] = 0;
                            System.arraycopy(jsonBytes, 0, packet, 8, jsonBytes.length);
                            output.write(packet);

                            dataSize = 0;
                            simplebyte = 0;
                            simplebyte = input.readByte();
                            dataSize |= simplebyte & 0xFF;
                            simplebyte = input.readByte();
                            dataSize |= (simplebyte & 0xFF) << 8;
                            simplebyte = input.readByte();
                            dataSize |= (simplebyte & 0xFF) << 16;
                            simplebyte = input.readByte();
                            dataSize |= (simplebyte & 0xFF) << 24;
                            for (int i = 0; i < 4; i++) {
                                simplebyte = input.readByte();
                            }
                            readPayload(input, dataSize);
                        }
						// byteData holds the status-change reply. The chat-message reply of status
						// "2" and "4" is read only to keep the stream aligned.
						JSONParser parser = new JSONParser();
						// The reply must be a JSON object; a non-null "error" member marks the
						// whole run as Error, but the loop still goes on with the remaining tasks.
						JSONObject obj=(JSONObject)parser.parse(new String(byteData,"UTF8"));
						if(obj.get("error")==null)
						{	
		    				// Without an error, a missing "result" is only logged and does not
		    				// change res.
		    				if(obj.get("result")==null)
		    				{
		    					Log.v(getClass().getName(),obj.toString());
		    				}
		    				else
		    				{
		    					Log.v(getClass().getName(),"chane status ok");
		    				}
						}
						else
						{
							res=StartActivity.Result.Error;
						}
					}
                }
				catch(NumberFormatException e1)
		    	{
                    // Any of the caught exceptions ends the loop at once, so tasks after the
                    // failing one are not sent.
                    Log.v(getClass().getName(),e1.toString());
                    e1.printStackTrace();
		    		res=StartActivity.Result.OtherExpt;
		    	}
		    	catch(UnknownHostException e2)
		    	{
                    Log.v(getClass().getName(),e2.toString());
                    e2.printStackTrace();
		    		res=StartActivity.Result.ConnectError;
		    	}
		    	catch(IOException e2)
		    	{
                    Log.v(getClass().getName(),e2.toString());
                    e2.printStackTrace();
		    		res=StartActivity.Result.ConnectError;
		    	}
		    	catch(ParseException e3)
		    	{
		    		res=StartActivity.Result.OtherExpt;
                    Log.v(getClass().getName(),e3.toString());
                    e3.printStackTrace();
		    	}
		    	finally
		    	{
                    // Closing in finally releases the socket on every path, including after an
                    // exception partway through the task list.
                    if(socket!=null)
                    {
                        try
                        {
                            socket.close();
                        }
                        catch(IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
		    	}
	        	return res;
	}

}
