package ktk.urzmobile.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.sql.Timestamp;

import ktk.urzmobile.CustomExceptionHandler;

/**
 * This service starts the repeating child receivers:
 * <ol>
 * <li><b>Task checker</b>(RepeatingTaskChecker.class) - every <b>TASK_RECEIVE_INTERVAL</b>;</li>
 * <li><b>GPS saver</b>(RepeatingGpsSaver.class) - every <b>SAVER_RECEIVE_INTERVAL</b>;</li>
 * <li><b>Brigade data checker</b>(BrigadeDataChecker.class) - every <b>BRIGADE_RECEIVE_INTERVAL</b>, brigadiers only;</li>
 * <li><b>Version checker</b>(VersionChecker.class) - every <b>VERSION_RECEIVE_INTERVAL</b>.</li>
 * </ol>
 */
public class UrzServiceManager extends Service {

    /**  Interval of GPS coords receiving */
    public int GPS_RECEIVE_INTERVAL = 1000 * 60 * 15;
    /** Interval of task checker actuation */
    public int TASK_RECEIVE_INTERVAL = 1000 * 60;
    /** Interval of GPS coords saving */
    public int SAVER_RECEIVE_INTERVAL = 1000 * 60 * 15;
    /** Interval of brigade data receiving */
    public int BRIGADE_RECEIVE_INTERVAL = 1000 * 60 * 5;
    /** Interval of version checking */
    public int VERSION_RECEIVE_INTERVAL = 1000 * 60 * 30;
    /** This parameter defining how soon services will start(writing and task receiving).*/
    public int FIRST_RUN = 1000 * 5;
    /** Constants of requests number for child services*/
    int GPS_REQUEST_CODE = 111222333;
    /**
     * Each receiver's PendingIntent is identified by its intent class and request code. onDestroy
     * must use the same pair to cancel it.
     */
    int TASK_REQUEST_CODE = 211222333;
    int GPSWRITER_REQUEST_CODE = 311222333;
    int BRIGADE_REQUEST_CODE = 0x1869F;
    int VERSION_REQUEST_CODE = 0x0911;

    AlarmManager alarmManager;
    SharedPreferences settings;

    @Override
    public void onCreate() {
        super.onCreate();
        // The check keeps the handler from being replaced on every service creation.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());
        }
        settings= PreferenceManager.getDefaultSharedPreferences(this);




        // Alarms are scheduled here and again in every onStartCommand. setRepeating with an equal
        // PendingIntent replaces the earlier alarm rather than adding a second one.
        startService();

        Log.v(this.getClass().getName(), "onCreate(..)");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.v(this.getClass().getName(), "onBind(..)");
        // Null means clients cannot bind to this service.
        return null;
    }

    @Override
    public void onDestroy() {
        // With flags 0, getBroadcast returns PendingIntents equal to the scheduled ones, so cancel
        // removes those alarms.
        if (alarmManager!=null){
            Intent taskCheckerIntent = new Intent(this, RepeatingTaskChecker.class);
            alarmManager.cancel(PendingIntent.getBroadcast(this, TASK_REQUEST_CODE, taskCheckerIntent, 0));

            Intent gpsSaverIntent = new Intent(this, RepeatingGpsSaver.class);
            alarmManager.cancel(PendingIntent.getBroadcast(this, GPSWRITER_REQUEST_CODE, gpsSaverIntent, 0));

            Intent brigadeDataCheckerIntent = new Intent(this, BrigadeDataChecker.class);
            alarmManager.cancel(PendingIntent.getBroadcast(this, BRIGADE_REQUEST_CODE, brigadeDataCheckerIntent, 0));

            Intent versionCheckerIntent = new Intent(this, VersionChecker.class);
            alarmManager.cancel(PendingIntent.getBroadcast(this, VERSION_REQUEST_CODE, versionCheckerIntent, 0));

        }
        Toast.makeText(this, "Service Stopped!", Toast.LENGTH_LONG).show();
        Log.v(this.getClass().getName(), " Service onDestroy(). Stop AlarmManager at "
                + new java.sql.Timestamp(System.currentTimeMillis()).toString());
    }

    /**
     * This function starts the repeating child receivers:
     * <ol>
     * <li><b>Task checker</b>(RepeatingTaskChecker.class) - every {@link #TASK_RECEIVE_INTERVAL} ms;</li>
     * <li><b>GPS saver</b>(RepeatingGpsSaver.class) - every {@link #SAVER_RECEIVE_INTERVAL} ms;</li>
     * <li><b>Brigade data checker</b>(BrigadeDataChecker.class) - every {@link #BRIGADE_RECEIVE_INTERVAL} ms, brigadiers only;</li>
     * <li><b>Version checker</b>(VersionChecker.class) - every {@link #VERSION_RECEIVE_INTERVAL} ms.</li>
     * </ol>
     * AlarmManager jobs with 2(<b>ELAPSED_REALTIME_WAKEUP</b>) mode(see API reference);
     * the first run of each job is delayed by <b>FIRST_RUN</b> plus a per-job offset.
     *
     */
    private void startService() {
        //Create AlarmManager
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        Log.v(UrzServiceManager.class.getName(), "first start");

        // Actuate Task Receiver service

        Intent taskCheckerIntent = new Intent(this, RepeatingTaskChecker.class);
        PendingIntent pendingIntentTaskChecker = PendingIntent.getBroadcast(this, TASK_REQUEST_CODE, taskCheckerIntent, 0);
        // The first check fires 5000 ms from now, then repeats every 60000 ms.
        // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the device.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + FIRST_RUN,
                TASK_RECEIVE_INTERVAL, pendingIntentTaskChecker);

// Actuate GPS Writer service

        Intent gpsSaverIntent = new Intent(this, RepeatingGpsSaver.class);
        PendingIntent pendingIntentGpsSaver = PendingIntent.getBroadcast(this, GPSWRITER_REQUEST_CODE, gpsSaverIntent, 0);
        // The first save fires at 5000 + 60000 = 65 s, then repeats every 15 minutes.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + FIRST_RUN + 1000 * 60,
                SAVER_RECEIVE_INTERVAL, pendingIntentGpsSaver);

// Actuate brigade service

        if(settings.getBoolean("isBrigadier",false)){
            Intent brigadeDataCheckerIntent = new Intent(this, BrigadeDataChecker.class);
            PendingIntent pendingIntentBrigadeReceiver = PendingIntent.getBroadcast(this, BRIGADE_REQUEST_CODE, brigadeDataCheckerIntent, 0);
            // The first check fires at 5000 + 45000 = 50 s, then repeats every 5 minutes.
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + FIRST_RUN + 45000,
                    BRIGADE_RECEIVE_INTERVAL, pendingIntentBrigadeReceiver);
        }

// Actuate version checker srevice

        Intent versionCheckerIntent = new Intent(this, VersionChecker.class);
        PendingIntent pendingIntentVersionChecker = PendingIntent.getBroadcast(this, VERSION_REQUEST_CODE, versionCheckerIntent, 0);
        // The first check fires at 5000 + 4000 = 9 s, then repeats every 30 minutes.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + FIRST_RUN + 4000,
                VERSION_RECEIVE_INTERVAL, pendingIntentVersionChecker);

        Log.v(UrzServiceManager.class.getName(), "AlarmManger started at "
                + new java.sql.Timestamp(System.currentTimeMillis()).toString());
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startService();

        // START_STICKY asks the system to recreate the service after it is killed. The intent can
        // then be null, and it is not read here.
        return START_STICKY;
    }


}
