/*
 * Each time this receiver gets a broadcast, it asks the server for the employee's tasks and stores
 * them. It reads the stored employee id and the app version, then starts a background loader. The
 * loader binds the chat service and sends a length-prefixed JSON call over a TCP socket. Back on
 * the main thread, every task in the reply goes into the database. Tasks with status "1" are used
 * to raise a notification, switch the location service on and send a status change. Any other
 * status switches the location service on and asks a bound chat service to reconnect. The context,
 * database, preferences and employee id are set in onReceive and read later by the loader.
 */
package ktk.urzmobile.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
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

import ktk.urzmobile.CustomExceptionHandler;
import ktk.urzmobile.R;
import ktk.urzmobile.StartActivity;
import ktk.urzmobile.TaskItem;
import ktk.urzmobile.TaskListActivity;
import ktk.urzmobile.TaskStatusChanger;
import ktk.urzmobile.Utils;
import ktk.urzmobile.sqlite.DatabaseHandler;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class RepeatingTaskChecker extends BroadcastReceiver {


    private Context mContext;

    /**
     * Because the id is fixed, each new notification replaces the one still shown instead of
     * adding another.
     */
    public static final int NOTI_ID=10;


    private DatabaseHandler db;
    private NotificationManager notifyMng;

    private int newTasks=0;
    private int ver=1;


    private SharedPreferences pref;
    private String emplid="-1";

    @Override
    public void onReceive(Context context, Intent intent) {

        // The handler is installed only when it is missing, so repeated alarms do not replace it
        // with a new instance each time.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());
        }
        Log.v(this.getClass().getName(), "TaskChecker");
        mContext=context;
        db=new DatabaseHandler(context);
        notifyMng=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // If the lookup fails, ver keeps its previous value, which starts at 1.
        try {
            ver=mContext.getPackageManager().getPackageInfo(mContext.getPackageName(),0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        pref= PreferenceManager.getDefaultSharedPreferences(mContext);
        // When no id is stored, "-1" is sent to the server as the employee id.
        emplid=pref.getString("emplid", "-1");


        // The loader reads mContext, db, pref and emplid, so all of them must be assigned before
        // this call.
        Utils.execute(new TaskLoader());


        Log.v(this.getClass().getName(),"TaskChecker end");
    }

    /**
     * Tapping the notification opens TaskListActivity, and auto-cancel removes the notification.
     * The count is shown as the notification number. The vibration array alternates pause and
     * vibrate durations in milliseconds, starting with no delay.
     */
    private void addNotification(int newTasks) {

            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(mContext)
                            .setSmallIcon(android.R.drawable.sym_action_email)
                            .setContentTitle("Новые задачи!")
                            .setContentText("Нажмите для просмотра.")
                            .setAutoCancel(true)
                            .setVibrate(new long[]{0, 200, 800, 200, 600, 200, 400, 200});
            Intent notifyIntent = new Intent(mContext,TaskListActivity.class);
            notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The request code and flags are both 0. For an equal intent, Android hands back the
            // existing PendingIntent rather than a new one.
            PendingIntent mPendingIntent = PendingIntent.getActivity(mContext, 0, notifyIntent, 0);
            builder.setContentIntent(mPendingIntent).setNumber(newTasks);

            // Gets an instance of the NotificationManager service//
            NotificationManager mNotificationManager =
                    (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // Builds the notification and issues it.
            mNotificationManager.notify(NOTI_ID, builder.build());
            Utils.playNoti(mContext);
    }

    /**
     * The flag reaches LocationService as the "mapIsActive" extra of a start intent. Every call in
     * this class passes true.
     */
    private void sendTaskIsActiveToGpsService(boolean hasUnfinishedTasks){
        Intent i=new Intent(mContext, LocationService.class);
        i.putExtra("mapIsActive",hasUnfinishedTasks);
        mContext.startService(i);
    }

    class TaskLoader extends AsyncTask<Void, Void, StartActivity.Result> {

        /**
         * tasksData is written in doInBackground and read in onPostExecute. It stays null if the
         * request fails before a reply is parsed.
         */
        private JSONObject tasksData;
        private NewChatService chat;
        boolean mBound=false;
        private boolean hasOldTasks=false;

        public TaskLoader() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * If the service connection has not arrived yet, nothing is done and no retry follows.
         */
        private void getOldMsgs(){
            if (mBound){
                chat.reConnect();
            }
        }

        @Override
        protected void onPostExecute(StartActivity.Result result) {
            super.onPostExecute(result);
            // ConnectError and OtherExpt match no case, so for them only the unbind below runs.
            switch (result){
                case Ok:
                    // The flag is cleared only after a successful reply, so later requests send
                    // "0" instead of "1".
                    if(pref.getBoolean("first_time", true)){
                        Log.d("Comments", "First time");
                        pref.edit().putBoolean("first_time", false).commit();
                    }

                    List<TaskItem> taskList=new ArrayList<TaskItem>();
                    if (tasksData!=null){
                        String lastid;
                        String status;
                        // "result" can hold an array of tasks or a single task object. Both
                        // branches build the same TaskItem and store it.
                        if(tasksData.get("result")instanceof JSONArray){
                            JSONArray jsa=(JSONArray)tasksData.get("result");
                            for (int i=0; i<jsa.size(); i++) {
                                JSONObject o=(JSONObject) jsa.get(i);
//                              {"taskid":"4455","tlasttime":"1425406804","tname":"5555","tbody":"5555","tstatus":"1","lat":"0.0","lng":"0.0"}
                                lastid=o.get("taskid").toString();
                                status=o.get("tstatus").toString();
                                System.out.println("status = " + status);
                                // If a key is missing, a NullPointerException is thrown here. If a
                                // value is not numeric, a NumberFormatException is thrown. Neither
                                // is caught in this method.
                                TaskItem ti=new TaskItem(Long.valueOf(lastid),o.get("tname").toString(), o.get("tbody").toString(), Long.valueOf(o.get("tlasttime").toString()), Double.valueOf(o.get("lat").toString()),Double.valueOf(o.get("lng").toString()), Integer.parseInt(status));
                                db.addTask(ti);
                                // Only status "1" tasks go into taskList, which drives the
                                // notification and the status change. Any other status only sets
                                // hasOldTasks.
                                if ("1".equals(status)){
                                    ti.setUnreadCount(db.getMsgCount(lastid));
                                    taskList.add(ti);
                                } else {
                                    hasOldTasks=true;
                                }


                            }
                        } else {
                            JSONObject o=(JSONObject) tasksData.get("result");
                            // When "result" is present but null, no task is stored.
                            if (o!=null){
                                status=o.get("tstatus").toString();
                                lastid=o.get("taskid").toString();
                                TaskItem ti=new TaskItem(Long.valueOf(lastid), o.get("tname").toString(), o.get("tbody").toString(), Long.valueOf(o.get("tlasttime").toString()),Double.valueOf(o.get("lat").toString()),Double.valueOf(o.get("lng").toString()),Integer.parseInt(status));
                                if ("1".equals(status)){
                                    ti.setUnreadCount(db.getMsgCount(lastid));
                                    taskList.add(ti);
                                } else {
                                    hasOldTasks=true;
                                }
                                db.addTask(ti);
                            }
                        }
                    }
                    // The database is closed only here, after the last addTask and getMsgCount
                    // calls that need it open.
                    db.close();
                    if (hasOldTasks){
                        sendTaskIsActiveToGpsService(true);
                        getOldMsgs();
                    }

                    // The broadcast goes out on every Ok result, even when no task arrived.
                    Intent intent = new Intent("com.ktk.newTask");
                    mContext.sendBroadcast(intent);
                    if (!taskList.isEmpty()) {
                        addNotification(taskList.size());
                        sendTaskIsActiveToGpsService(true);
                        // Every listed task is reported with TaskItem.ON_PHONE as its new status,
                        // passed as a string.
                        Utils.execute(new TaskStatusChanger(mContext,emplid,taskList, String.valueOf(TaskItem.ON_PHONE)));
                    }
                    break;
                case Error:
                    // tasksData is not null here, because Error is set only after a reply has been
                    // parsed and stored.
                    JSONObject ob = (JSONObject) tasksData.get("error");
                    if (ob!=null){
                        String code=ob.get("code").toString();
                        switch (code) {
                            case "10001":
                                break;
                            default:
                        }
                    }
                    break;
            }
            // Unbinds on every result, because doInBackground always binds, even when the
            // connection has not arrived yet.
            mContext.getApplicationContext().unbindService(chatConnection);
            mBound=false;

        }



        @Override
        protected StartActivity.Result doInBackground(Void... arg0) {

            // Binding is asked for first, so the connection can arrive while the network call
            // runs. Its callback is delivered on the main thread.
            doBindService();
            StartActivity.Result res = StartActivity.Result.Ok;

            String host = mContext.getResources().getString(R.string.API_host);
            String port = mContext.getResources().getString(R.string.API_port);

            List<String> reqParamList = new ArrayList<>();
            reqParamList.add(emplid);
            //flag = true - first call

            if (pref.getBoolean("first_time", true)) {
                // The flag sends "1" until a first call has succeeded, and "0" after that.
                reqParamList.add("1");
            } else {
                // flag = false - second call
                reqParamList.add("0");
            }
            String jsRequest=Utils.getJsonCallRequest("me_getTasks.call",reqParamList);
            Log.v(this.getClass().getName(), jsRequest);
            JSONParser parser=new JSONParser();
            Socket socket=null;
            try {
                socket = new Socket();
                // Connecting and each later read both give up after 10 seconds. A timeout surfaces
                // as an IOException, which becomes ConnectError.
                socket.connect(new InetSocketAddress(host, Integer.parseInt(port)), 10000);
                socket.setSoTimeout(10000);
                OutputStream os=socket.getOutputStream();
                DataInputStream is=new DataInputStream(socket.getInputStream());
                //Send request
                byte[] temp=jsRequest.getBytes("UTF-8");
                // The frame has an 8-byte header and then the UTF-8 body. The first 4 header bytes
                // hold the body length, low byte first, and the last 4 are zero. For example, a
                // 300-byte body gives the header 0x2C, 0x01, 0, 0, 0, 0, 0, 0.
                byte[] data=new byte[temp.length+8];
                data[0]=(byte)(temp.length & 0xFF);
                data[1]=(byte)((temp.length>>8)&0xFF);
                data[2]=(byte)((temp.length>>16)&0xFF);
                data[3]=(byte)((temp.length>>24)&0xFF);
                data[4]=0;
                data[5]=0;
                data[6]=0;
                data[7]=0;
                System.arraycopy(temp,0,data,8,temp.length);
                os.write(data);


                //Get size of response
                int dataSize=is.readByte()&0xFF;
                dataSize+=(is.readByte()&0xFF)<<8;
                dataSize+=(is.readByte()&0xFF)<<16;
                dataSize+=(is.readByte()&0xFF)<<24;
                for(int i=0; i<4; i++) is.readByte();
                // A length with its top bit set comes out negative and is rejected.
                if (dataSize<0) throw new IOException("Invalid response size: " + dataSize);
                //Get response
                ByteArrayOutputStream responseBuffer=new ByteArrayOutputStream(Math.min(dataSize, 8192));
                byte[] chunk=new byte[8192];
                int remaining=dataSize;
                while (remaining>0){
                    int n=is.read(chunk, 0, Math.min(chunk.length, remaining));
                    if (n<0) throw new EOFException();
                    responseBuffer.write(chunk, 0, n);
                    remaining-=n;
                }
                byte[] byteData=responseBuffer.toByteArray();
                JSONObject obj=(JSONObject) parser.parse(new String(byteData, "UTF8"));
                Log.v(this.getClass().getName(), obj.toString());
                tasksData=obj;
                // A reply without "result" is treated as Error, and onPostExecute then reads its
                // "error" object.
                if (!obj.containsKey("result"))res= StartActivity.Result.Error;
            } catch(NumberFormatException e){
                Log.v(this.getClass().getName(), e.toString());
                e.printStackTrace();
                res= StartActivity.Result.OtherExpt;
            } catch (UnknownHostException e) {
                Log.v(this.getClass().getName(),e.toString());
                e.printStackTrace();
                res= StartActivity.Result.ConnectError;
            } catch (IOException e) {
                Log.v(this.getClass().getName(),e.toString());
                e.printStackTrace();
                res= StartActivity.Result.ConnectError;
            } catch (ParseException e){
                Log.v(this.getClass().getName(),e.toString());
                e.printStackTrace();
                res= StartActivity.Result.OtherExpt;
            } finally {
                // The socket is closed on every path, including after a failed connect.
                if (socket!=null)try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return res;
        }

        /**
         * The callbacks set chat and mBound. The onServiceDisconnected callback clears mBound but
         * keeps the old chat reference.
         */
        public ServiceConnection chatConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder binder) {
                chat=((NewChatService.ChatBinder)binder).getService();
                mBound=true;
                Log.d("ServiceConnection", "connected");
            }

            public void onServiceDisconnected(ComponentName className) {
                Log.d("ServiceConnection", "disconnected");
                mBound = false;
            }
        };

        void doBindService() {
            // Binding goes through the application context, so onPostExecute must unbind through
            // the same context. BIND_AUTO_CREATE creates the service if it is not running.
            mContext.getApplicationContext().bindService(new Intent(mContext, NewChatService.class), chatConnection,
                    Context.BIND_AUTO_CREATE);
        }

    }
}
