/*
 * Persists an Android app's local data in one SQLite database: device location fixes, tasks with a
 * status and an unread counter, per-task chat messages stored as raw byte blobs with a send
 * status, brigade employee positions, and violation records. Every public method obtains a
 * connection from SQLiteOpenHelper, runs one query or write, and most close it again before
 * returning. Message blobs enter through addMsg and are read back through getUnreadedData, getMsg
 * and getChatData, which parse them with Data2. updateMsgStatus and updateMsgRowData change
 * messages in place by row id. Schema changes between versions are applied step by step in
 * onUpgrade.
 */
package ktk.urzmobile.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ktk.urzmobile.CustomExceptionHandler;
import ktk.urzmobile.Data2;
import ktk.urzmobile.Message;
import ktk.urzmobile.Message.SendStatus;
import ktk.urzmobile.TaskItem;
import ktk.urzmobile.Violation;
import ktk.urzmobile.services.Command;

/**
 * Table names in all SQL come from the TableNames constants, so renaming a constant renames the
 * table the code expects and leaves rows in existing databases unreachable.
 */
public class DatabaseHandler extends SQLiteOpenHelper {
	 
    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 4;
 
    // Database Name
    private static final String DATABASE_NAME = "locationsManager";
 
    //For Locations
    private static final String KEY_ID = "_id";

    /**
     * Holds seconds since the epoch, because addLocation divides the fix's millisecond time by
     * 1000.
     */
    private static final String KEY_DATETIME = "dt_record";
    private static final String KEY_LAT = "lat";
    private static final String KEY_LNG = "lng";
    private static final String KEY_ACCURACY = "accuracy";
    private static final String KEY_SPEED = "speed";
    private static final String KEY_AZIMUTH = "azimuth";
    private static final String KEY_PROVIDER = "provider";
    // О задаче
    private static final String KEY_TASK_ID = "taskid";
    private static final String KEY_TNAME = "tname";
    private static final String KEY_TDESC = "tdesc";
    private static final String KEY_TDATE = "tdate";
    private static final String KEY_TOBJ_LAT = "tobjlat";
    private static final String KEY_TOBJ_LNG = "tobjlng";
    private static final String KEY_TSTATUS = "tstatus";
    private static final String KEY_TCLOSETIME = "tclosetime";
    private static final String KEY_UNREAD_COUNT = "tunreadcount";
    private static final String KEY_TOBJ_RADIUS = "tobjradius";
    // Бригады
    private static final String KEY_EMPL_ID = "emplid";
    private static final String KEY_EMPL_NAME = "emplName";
    //Сообщения для чата
    private static final String KEY_RAW_MESSAGE = "rowMsg";

    private static final String KEY_MSG_SENT = "issent";
    private static final String KEY_MSG_ID = "msgid";

    //Нарушения
    private static final String KEY_VIO_NAME = "vioName";
    private static final String KEY_VIO_TEXT = "vioText";
    private static final String KEY_VIO_DATE = "vioDate";
    private static final String KEY_VIO_LAT = "vioLat";
    private static final String KEY_VIO_LNG = "vioLng";
    private static final String KEY_VIO_ACC = "vioAcc";

    private static final String KEY_IS_OUTCOME = "isOutcome";
    /**
     * Column order matters because getAllLocations reads by position 0 to 7 in exactly this order.
     * Databases upgraded from version 3 or lower get speed, azimuth and provider appended in that
     * same order by onUpgrade, so positions match fresh installs.
     */
    private static String CREATE_LOCATIONTABLE = "CREATE TABLE " + TableNames.LOCATIONS + "("
            + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + KEY_DATETIME + " TIMESTAMP," + KEY_LAT + " DOUBLE," + KEY_LNG + " DOUBLE,"
            + KEY_ACCURACY + " DOUBLE," + KEY_SPEED + " FLOAT," + KEY_AZIMUTH + " FLOAT,"
            + KEY_PROVIDER + " TEXT)";

    /**
     * getBrigadeData reads positions 1 to 5 (employee id, name, lat, lng, date string) and skips
     * the _id at position 0.
     */
    private static String CREATE_BRIGADETABLE = "CREATE TABLE " + TableNames.BRIGADE + "("
            + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + KEY_EMPL_ID + " INTEGER," + KEY_EMPL_NAME + " TEXT,"
            + KEY_LAT + " DOUBLE," + KEY_LNG + " DOUBLE," + KEY_TDATE + " Text)";

    /**
     * _id here is a plain primary key, not AUTOINCREMENT, because addTask supplies the task's own
     * id. In a freshly created table the positional reads in the task queries see id, name, desc,
     * date, lat, lng and status at 0 to 6, with radius at 7, close time at 8 and unread count at
     * 9.
     */
    private static String CREATE_TASKTABLE = "CREATE TABLE " + TableNames.TASKS + "("
            + KEY_ID + " INTEGER PRIMARY KEY," + KEY_TNAME + " TEXT,"
            + KEY_TDESC+ " TEXT," + KEY_TDATE + " TIMESTAMP," + KEY_TOBJ_LAT + " DOUBLE,"
            + KEY_TOBJ_LNG + " DOUBLE," + KEY_TSTATUS + " TINYINT(1) default 0, "
            + KEY_TOBJ_RADIUS + " INTEGER default 0, "
            + KEY_TCLOSETIME + " TIMESTAMP default 0, "
            + KEY_UNREAD_COUNT + " INTEGER default 0)";

    /**
     * The blob sits at position 2 and the outgoing flag at 3; getUnreadedData and getChatData read
     * them by position. msgid is UNIQUE, but SQLite lets many rows hold NULL there, so only rows
     * that carry an actual msgid can collide.
     */
    private static String CREATE_MSGTABLE = "CREATE TABLE " + TableNames.MESSAGES + "("
            + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + KEY_TASK_ID + " INTEGER," + KEY_RAW_MESSAGE + " blob," + KEY_IS_OUTCOME + " TINYINT(1) default 0,"
            + KEY_MSG_SENT + " TINYINT default 0,"
            +KEY_MSG_ID+" TEXT UNIQUE default null )";

    /**
     * getViolations reads every column by name, so the order here can change without breaking
     * reads.
     */
    private static String CREATE_VIOTABLE = "CREATE TABLE " + TableNames.VIOLATIONS + "("
            + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + KEY_VIO_NAME + " TEXT," + KEY_VIO_TEXT + " TEXT,"
            + KEY_VIO_LAT + " DOUBLE," + KEY_VIO_LNG + " DOUBLE," + KEY_VIO_ACC
            + " DOUBLE," + KEY_VIO_DATE + " Text)";


    /**
     * Concatenating a constant into SQL uses toString(), which for this enum equals name(). Both
     * forms therefore give the same table name.
     */
    public enum TableNames {LOCATIONS, TASKS, MESSAGES, BRIGADE, VIOLATIONS};

    /**
     * Nothing is opened here. The file is created or upgraded on the first getWritableDatabase or
     * getReadableDatabase call.
     */
    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
 
    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Installs the app's crash handler when the database is first created. The instanceof
        // check leaves an already installed instance in place instead of stacking a new one.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());
        }
        // All five tables are created at the current schema, so a fresh install never passes
        // through onUpgrade.
        db.execSQL(CREATE_LOCATIONTABLE);
        db.execSQL(CREATE_TASKTABLE);
        db.execSQL(CREATE_MSGTABLE);
        db.execSQL(CREATE_BRIGADETABLE);
        db.execSQL(CREATE_VIOTABLE);
    }
 
    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The steps are cumulative, not exclusive. For example, oldVersion 1 runs all three
        // blocks, oldVersion 2 runs the last two, and oldVersion 3 runs only the location columns.
        // The close-time column is added only for version 1.
        if(oldVersion == 1)
            db.execSQL("ALTER TABLE " + TableNames.TASKS + " ADD COLUMN " + KEY_TCLOSETIME + " double DEFAULT 0");
        // Creates the violations table for databases at version 1 or 2.
        if(oldVersion <= 2){
            db.execSQL(CREATE_VIOTABLE);
        }
        // ALTER TABLE ADD COLUMN appends to the end of the table. These three statements must keep
        // this order to line up with the positional reads in getAllLocations.
        if (oldVersion <= 3){
            //location table has been updated with speed, azimuth and provider. Insert them to fix db.
            db.execSQL("ALTER TABLE " + TableNames.LOCATIONS + " ADD COLUMN " + KEY_SPEED + " float");
            db.execSQL("ALTER TABLE " + TableNames.LOCATIONS + " ADD COLUMN " + KEY_AZIMUTH + " float");
            db.execSQL("ALTER TABLE " + TableNames.LOCATIONS + " ADD COLUMN " + KEY_PROVIDER + " text");
        }
    }


    /**
     * Drops and recreates the brigade, message, task and location tables, discarding all their
     * rows. The violations table is not touched.
     */
    public void resetDatabase(){
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS " + TableNames.BRIGADE);
        db.execSQL("DROP TABLE IF EXISTS " + TableNames.MESSAGES);
        db.execSQL("DROP TABLE IF EXISTS " + TableNames.TASKS);
        db.execSQL("DROP TABLE IF EXISTS " + TableNames.LOCATIONS);
        db.execSQL(CREATE_BRIGADETABLE);
        db.execSQL(CREATE_MSGTABLE);
        db.execSQL(CREATE_TASKTABLE);
        db.execSQL(CREATE_LOCATIONTABLE);
        db.close();
    }

    /**
     * A null where clause deletes every brigade row but keeps the table.
     */
    public void clearBrigade(){
        SQLiteDatabase d = this.getWritableDatabase();
        d.delete(TableNames.BRIGADE.name(), null,null);
        d.close();
    }

    ///Сохранение данных сотрудника
    public void addBrigadeData(int emplId, String emplName, double lat, double lng, String dt){
        // Each call appends a new row. Nothing matches on employee id, so repeated calls for the
        // same employee add more rows unless clearBrigade runs in between.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_EMPL_ID, emplId);
        values.put(KEY_EMPL_NAME, emplName);
        values.put(KEY_LAT, lat);
        values.put(KEY_LNG, lng);
        values.put(KEY_TDATE, dt);
        db.insert(TableNames.BRIGADE.name(), null, values);
    }

    ///Получение информации о бригаде
    public List<BrigadeData> getBrigadeData(){
        List<BrigadeData> bdataList = new ArrayList<BrigadeData>();
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT  * FROM " + TableNames.BRIGADE;
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                // Builds each entry from positions 1 to 5 in CREATE_BRIGADETABLE order: employee
                // id, name, lat, lng and the date string.
                BrigadeData brigadeData = new BrigadeData(cursor.getInt(1), cursor.getString(2),
                        cursor.getDouble(3), cursor.getDouble(4), cursor.getString(5));
                bdataList.add(brigadeData);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return bdataList;
    }

    // Adding new location
    public void addLocation(Location location) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // Integer division drops the milliseconds: a fix time of 1500 ms is stored as 1.
        values.put(KEY_DATETIME, location.getTime()/1000);
        values.put(KEY_LAT, location.getLatitude());
        values.put(KEY_LNG, location.getLongitude());
        values.put(KEY_ACCURACY, location.getAccuracy());
        // The Location bearing is what fills the azimuth column.
        values.put(KEY_AZIMUTH, location.getBearing());
        values.put(KEY_SPEED, location.getSpeed());
        values.put(KEY_PROVIDER, location.getProvider());
 
        db.insert(TableNames.LOCATIONS.name(), null, values);
        db.close(); // Closing
    }

    // Adding new task
    public void addTask(TaskItem ti) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // The task id becomes the primary key. With CONFLICT_REPLACE an existing row with that id
        // is deleted and a new one inserted, so columns not set here (radius, close time) revert
        // to their defaults of 0. Any stored unread count is overwritten by the item's value.
        values.put(KEY_ID, ti.getId());
        values.put(KEY_TDATE, ti.getDate());
        values.put(KEY_TNAME, ti.getName());
        values.put(KEY_TDESC, ti.getDesc());
        values.put(KEY_TOBJ_LAT, ti.getObjLat());
        values.put(KEY_TOBJ_LNG, ti.getObjLng());
        values.put(KEY_TSTATUS, ti.getStatus());
        values.put(KEY_UNREAD_COUNT, ti.getUnreadCount());
        db.insertWithOnConflict(TableNames.TASKS.name(), null, values, SQLiteDatabase.CONFLICT_REPLACE);
        db.close(); // Closing
    }

    /**
     * Takes the row with the highest _id, which under AUTOINCREMENT is the latest insert. It
     * returns only lat and lng, in a Location labelled "Point", or null when the table is empty.
     */
    public Location getLastLocation() {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(TableNames.LOCATIONS.name(), new String[]{KEY_LAT, KEY_LNG},
                null, null, null, null, KEY_ID+" DESC", "1");
        Location location = null;
        if (cursor.moveToFirst()) {
                location = new Location("Point");
                location.setLatitude(cursor.getDouble(0));
                location.setLongitude(cursor.getDouble(1));
        }
        cursor.close();
        db.close();
        return location;
    }

    // Получение всех сохраненных локаций
    public List<LocationData> getAllLocations() {
        List<LocationData> locationList = new ArrayList<LocationData>();
        String selectQuery = "SELECT  * FROM " + TableNames.LOCATIONS;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                // Reads positions in CREATE_LOCATIONTABLE order: id, time, lat, lng, accuracy,
                // speed, azimuth, provider. The time column is read as a double.
                LocationData location = new LocationData(cursor.getLong(0), cursor.getDouble(1),
                        cursor.getDouble(2), cursor.getDouble(3), cursor.getDouble(4), cursor.getFloat(5),
                        cursor.getFloat(6), cursor.getString(7));

                // Adding location to list
                locationList.add(location);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return locationList;
    }

    /**
     * Zeroes the task's unread counter and returns true only if a task with that id exists. It is
     * synchronized with updateUnread on this instance, so the two writers of the counter do not
     * interleave through the same handler.
     */
    public synchronized boolean clearUnread(String taskid) {
        SQLiteDatabase db = this.getWritableDatabase();
        boolean listUpdated;
        ContentValues values = new ContentValues();
        values.put(KEY_UNREAD_COUNT, 0);

        listUpdated = db.update(TableNames.TASKS.name(), values, KEY_ID + "=?",
                new String[]{String.valueOf(taskid)}) > 0;
        db.close();
        return listUpdated;
    }

    /**
     * The addition happens inside SQL (count = count + unread) in one statement, not as a read
     * followed by a write. For example, a stored 2 with unread 3 becomes 5. A negative value
     * lowers the count, and an unknown task id changes nothing.
     */
    public synchronized void updateUnread(String taskid, int unread){
        Log.d(getClass().getName(), "udapteUnread");

        SQLiteDatabase db = this.getWritableDatabase();
        StringBuilder sb = new StringBuilder();
        sb.append("UPDATE ").append(TableNames.TASKS.name()).append(" SET ");
        sb.append(KEY_UNREAD_COUNT).append(" = ").append(KEY_UNREAD_COUNT);
        sb.append(" + ").append(unread).append(" WHERE ").append(KEY_ID).append(" = ?");
        db.execSQL(sb.toString(), new Object[]{String.valueOf(taskid)});
        db.close();
    }

    // Ставим статус задачи - завершена
    public boolean setTaskDone(TaskItem ti) {
        // Sets the status to TaskItem.DONE and copies the item's status time into the close-time
        // column. Returns whether any row matched the item's id.
        SQLiteDatabase db = this.getWritableDatabase();
        boolean listUpdated;
        ContentValues values = new ContentValues();
        values.put(KEY_TSTATUS, TaskItem.DONE); //Выполнена
        values.put(KEY_TCLOSETIME, ti.getStatusTime());
        listUpdated = db.update(TableNames.TASKS.name(), values, KEY_ID + "="
                + ti.getId(), null) > 0;
        db.close();
        return listUpdated;
    }

    // Ставим статус задачи
    public boolean setTaskStatus(String _id, int _status) {
        // Changes only the status column and leaves the close time as it was. Returns false when
        // no task has that id.
        SQLiteDatabase db = this.getWritableDatabase();
        boolean listUpdated;
        ContentValues values = new ContentValues();
        values.put(KEY_TSTATUS, _status);

        listUpdated = db.update(TableNames.TASKS.name(), values, KEY_ID + "=?",
                new String[]{String.valueOf(_id)}) > 0;
        db.close();
        return listUpdated;
    }



    // Получаем статус задачи по номеру
    public int getTaskStatus(long _id) {
        // Falls back to TaskItem.ON_PHONE when no row matches. Because _id is the primary key, at
        // most one row is returned, so the loop reads one value at most.
        SQLiteDatabase db = this.getReadableDatabase();
        int status = TaskItem.ON_PHONE;
        String selectQuery = "SELECT " + KEY_TSTATUS + " FROM " + TableNames.TASKS + " where " + KEY_ID + "=" + _id;
        Log.v(getClass().getName(), selectQuery);
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                status = cursor.getInt(cursor.getColumnIndex(KEY_TSTATUS));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return status;
    }


    // Получение всех СОВЕРШЕННЫХ задач из БД
    public List<TaskItem> getClosedTasks() {
        List<TaskItem> taskList = new ArrayList<TaskItem>();
        // Filters on the literal status value 3 in SQL. getAllActiveTasks, by contrast, filters
        // against TaskItem.DONE in Java.
        String selectQuery = "SELECT  * FROM " + TableNames.TASKS + " where " + KEY_TSTATUS + " = 3";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                // Positional constructor arguments follow the task schema: id, name, desc, date
                // read as a long, object lat, object lng, status.
                TaskItem ti = new TaskItem(cursor.getLong(0), cursor.getString(1),
                        cursor.getString(2), cursor.getLong(3), cursor.getDouble(4),
                        cursor.getDouble(5), cursor.getInt(6));
                // The close time is read by column name, so its position does not matter for this
                // read.
                ti.setStatusTime(cursor.getLong(cursor.getColumnIndex(KEY_TCLOSETIME)));
                taskList.add(ti);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return taskList;
    }


    // Получение всех активных задач из БД
    public List<TaskItem> getAllActiveTasks() {
        // Loads every task and keeps those whose status differs from TaskItem.DONE in Java. Only
        // this list also carries the unread count.
        List<TaskItem> taskList = new ArrayList<TaskItem>();

        String selectQuery = "SELECT  * FROM " + TableNames.TASKS;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                if (cursor.getInt(cursor.getColumnIndex(KEY_TSTATUS)) != TaskItem.DONE) {
                    TaskItem ti = new TaskItem(cursor.getLong(0), cursor.getString(1),
                            cursor.getString(2), cursor.getLong(3), cursor.getDouble(4),
                            cursor.getDouble(5), cursor.getInt(6));
                    // Position 9 is the unread-count column in a freshly created task table.
                    ti.setUnreadCount(cursor.getInt(9));
                    taskList.add(ti);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return taskList;
    }


    /**
     * Returns true when at least one task's status differs from TaskItem.DONE; moveToFirst is
     * false on an empty result. The constant is bound as a string, and the status column's integer
     * affinity converts it before the comparison.
     */
    public boolean taskHasActiveTasks(){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TableNames.TASKS.name(), new String[]{KEY_ID},
                KEY_TSTATUS + "!=?",
                new String[]{String.valueOf(TaskItem.DONE)}, null, null, null, null);
        boolean exist = false;
        if (cursor != null)
            exist = cursor.moveToFirst();
        cursor.close();
        db.close();

        return exist;


    }


    // Удаление записи по локации
    public void deleteLocation(LocationData location) {
        // Deletes by the row id carried in the LocationData. An id that is already gone deletes
        // nothing.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TableNames.LOCATIONS.name(), KEY_ID + " = ?",
                new String[]{String.valueOf(location.getId())});
        db.close();
    }


    // Удаление записи по задаче
    public void deleteTask(TaskItem ti) {
        // Removes only the task row. Its chat messages stay in the message table until
        // removeTaskMsg is called with the same id.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TableNames.TASKS.name(), KEY_ID + " = ?",
                new String[]{String.valueOf(ti.getId())});
        db.close();
    }



    /**
     * Returns true if any message of the task has a status other than SENT. Statuses are compared
     * by enum ordinal, the same form addMsg and updateMsgStatus store.
     */
    public boolean taskHasNotSendMsgs(String taskid) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TableNames.MESSAGES.name(), new String[]{KEY_ID},
                KEY_TASK_ID + "=? AND "+KEY_MSG_SENT+" !=?",
                new String[]{String.valueOf(taskid), String.valueOf(SendStatus.SENT.ordinal())}, null, null, null, null);
        boolean exist = false;
        if (cursor != null)
            exist = cursor.moveToFirst();
        cursor.close();
        db.close();
        return exist;
    }

    /**
     * Deletes every message of the task, whatever its direction or send status.
     */
    public void removeTaskMsg(String taskid) {
        SQLiteDatabase d = this.getWritableDatabase();
        d.delete(TableNames.MESSAGES.name(), KEY_TASK_ID+" = ?",
                new String[]{String.valueOf(taskid)});
        d.close();
    }

    /**
     * Returns the raw stored blob for one message row, or null when no row has that id.
     */
    public byte[] getMsg(long id) {
        SQLiteDatabase db = this.getReadableDatabase();
        byte[] b = null;
        Cursor cursor = db.query(TableNames.MESSAGES.name(), new String[]{KEY_RAW_MESSAGE},
                KEY_ID + "=?",
                new String[]{String.valueOf(id)}, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            b = cursor.getBlob(0);
        }
        cursor.close();
        db.close();
        return b;
        }

    /**
     * Returns true if a message row already holds this msgid value in the UNIQUE column.
     */
    public boolean msgExist(String msgid) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TableNames.MESSAGES.name(), new String[]{KEY_ID},
                KEY_MSG_ID + "=?",
                new String[]{String.valueOf(msgid)}, null, null, null, null);
        boolean exist = false;
        if (cursor != null)
            exist = cursor.moveToFirst();
        cursor.close();
        db.close();
        return exist;
    }

    /**
     * The stored status is the enum ordinal, so reordering SendStatus constants would change the
     * meaning of rows already on disk. getChatData converts the number back through
     * SendStatus.fromInt.
     */
    public void updateMsgStatus(long l, SendStatus status) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_MSG_SENT, status.ordinal());
        db.update(TableNames.MESSAGES.name(), values, KEY_ID + "=" + l, null);
        db.close(); // Closing
    }

    //Получение всех нарушений
    public List<Violation> getViolations() {
        // Every column is read by name. The location is rebuilt with an empty provider string, and
        // accuracy is read as a float into Location.setAccuracy.
        List<Violation> vList = new ArrayList<Violation>();
        String selectQuery = "SELECT  * FROM " + TableNames.VIOLATIONS;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                Violation v = new Violation();
                v.setId(cursor.getLong(cursor.getColumnIndex(KEY_ID)));
                System.out.println("vio " + cursor.getLong(cursor.getColumnIndex(KEY_VIO_DATE)));
                System.out.println("vio " + cursor.getString(cursor.getColumnIndex(KEY_VIO_DATE)));
                // The date column has TEXT type, and getLong makes SQLite convert its stored value
                // to an integer on read.
                v.setDate(cursor.getLong(cursor.getColumnIndex(KEY_VIO_DATE)));
                v.setImgPath(cursor.getString(cursor.getColumnIndex(KEY_VIO_NAME)));
                v.setComment(cursor.getString(cursor.getColumnIndex(KEY_VIO_TEXT)));

                Location loc = new Location("");
                loc.setAccuracy(cursor.getFloat(cursor.getColumnIndex(KEY_VIO_ACC)));
                loc.setLatitude(cursor.getDouble(cursor.getColumnIndex(KEY_VIO_LAT)));
                loc.setLongitude(cursor.getDouble(cursor.getColumnIndex(KEY_VIO_LNG)));
                v.setLocation(loc);
                vList.add(v);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return vList;

    }

    /**
     * No _id is supplied, so AUTOINCREMENT assigns a fresh one and the REPLACE conflict never
     * triggers on the key. The same object is returned with its id set. If the insert fails the
     * returned id is -1, and that -1 is set on the violation. v.getLocation() must be non-null.
     */
    public Violation addViolation(Violation v) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_VIO_NAME, v.getImgPath());
        values.put(KEY_VIO_TEXT, v.getComment());
        values.put(KEY_VIO_DATE, v.getDate());
        values.put(KEY_VIO_LAT, v.getLocation().getLatitude());
        values.put(KEY_VIO_LNG, v.getLocation().getLongitude());
        values.put(KEY_VIO_ACC, v.getLocation().getAccuracy());
        long id = db.insertWithOnConflict(TableNames.VIOLATIONS.name(), null, values, SQLiteDatabase.CONFLICT_REPLACE);
        db.close(); // Closing
        v.setId(id);
        return v;
    }

    /**
     * Deletes by the violation's id. An unsaved or failed id such as -1 matches no row.
     */
    public void deleteViolation(Violation v) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TableNames.VIOLATIONS.name(), KEY_ID + " = ?",
                new String[]{String.valueOf(v.getId())});
        db.close();
    }

    /**
     * msgid is left NULL, and NULLs never collide under UNIQUE, so each call inserts a new row.
     * Returns the new _id, or -1 on failure.
     */
    public long addMsg(byte[] data, int taskId, boolean isOutcome, SendStatus status) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_RAW_MESSAGE, data);
        values.put(KEY_TASK_ID, taskId);
        values.put(KEY_IS_OUTCOME, isOutcome?1:0);
        values.put(KEY_MSG_SENT, status.ordinal());
        long id = db.insertWithOnConflict(TableNames.MESSAGES.name(), null, values, SQLiteDatabase.CONFLICT_REPLACE);
        db.close(); // Closing
        return id;
    }

    /**
     * If a row already holds this msgid, REPLACE deletes it and inserts a new row with a new _id
     * and the given status. For example, if row 7 holds msgid "a", adding "a" again removes row 7
     * and returns the new row's id, so anything still holding 7 no longer finds the message.
     */
    public long addMsg(byte[] data, int taskId, String msgid,boolean isOutcome, SendStatus status) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_RAW_MESSAGE, data);
        values.put(KEY_TASK_ID, taskId);
        values.put(KEY_IS_OUTCOME, isOutcome?1:0);
        values.put(KEY_MSG_SENT, status.ordinal());
        values.put(KEY_MSG_ID, msgid);
        long id = db.insertWithOnConflict(TableNames.MESSAGES.name(), null, values, SQLiteDatabase.CONFLICT_REPLACE);
        db.close(); // Closing
        return id;
    }

    /**
     * Rewrites one stored blob: it parses the blob with Data2, adds a Time item with _time,
     * serializes it with getBytes and writes it back to the same row. An id with no row changes
     * nothing. An UnsupportedEncodingException from Data2 is printed and the update is skipped.
     */
    public void updateMsgRowData(long _id, String _time) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.query(TableNames.MESSAGES.name(), new String[]{KEY_RAW_MESSAGE},
                    KEY_ID + "=?",
                    new String[]{String.valueOf(_id)}, null, null, null, null);
            if ((cursor != null)&&(cursor.moveToFirst())) {
                byte[] b = cursor.getBlob(0);
                Data2 msg = new Data2(b, false);
                msg.addItem(Data2.DataKey.Time, _time);
                ContentValues cv = new ContentValues();
                cv.put(KEY_RAW_MESSAGE, msg.getBytes());
                db.update(TableNames.MESSAGES.name(), cv, "_id=" + _id, null);
            }
            cursor.close();
            db.close();
        }catch(UnsupportedEncodingException e){
            e.printStackTrace();
        }
    }

    /**
     * Returns parsed blobs of every message across all tasks that is not marked SENT, in table
     * order. Each one gets its _id added under MessageId as a decimal string, the same value
     * updateMsgStatus and updateMsgRowData take. Rows whose blob fails to parse are left out.
     */
    public List<Data2> getUnreadedData(){
        List<Data2> dataList = new ArrayList<Data2>();
        String selectQuery = "SELECT  * FROM " + TableNames.MESSAGES +
                " where " + KEY_MSG_SENT+ "!= "+SendStatus.SENT.ordinal();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                Data2 data = null;
                try {
                    data = new Data2(cursor.getBlob(2), false);
                    data.addItem(Data2.DataKey.MessageId, Long.toString(cursor.getLong(0)));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if (data != null)
                    dataList.add(data);

            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return dataList;
    }
    
    /**
     * Turns a task's stored messages into chat entries. Rows with message text keep their
     * attachment, author and time, and rows without text but with command QrCode become a fixed
     * notice. Rows that fail to parse, have Command.Null, or have another command without text are
     * skipped. The outgoing flag is position 3 equal to 1.
     */
    public List<Message> getChatData(long id) {
        List<Message> chatList = new ArrayList<Message>();
        String selectQuery = "SELECT  * FROM " + TableNames.MESSAGES +
                " where " + KEY_TASK_ID+ "="+id;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                Data2 data = null;
                try {
                    data = new Data2(cursor.getBlob(2), false);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if ((data!=null)&&(data.getCommand()!=Command.Null)) {
                    if (data.getMsg() != null) {
                        Message msg = new Message(data.getMsg(), cursor.getInt(3)==1);
                        msg.setId(cursor.getLong(0));
                        if (data.getImgUri() != null)
                            msg.setFileUrl(data.getImgUri());
                        if (data.getNick() != null)
                            msg.setAuthor(data.getNick());
                        if (data.getTime() != null)
                            msg.setTime(Long.parseLong(data.getTime()) * 1000);

                        msg.setSendStatus(SendStatus.fromInt(cursor.getInt(cursor.getColumnIndex(KEY_MSG_SENT))));
                        chatList.add(msg);
                    } else if (data.getCommand() == Command.QrCode) {
                        Message msg = new Message("Отправлен QR код", cursor.getInt(3)==1);
                        msg.setId(cursor.getLong(0));
                        if (data.getTime() != null)
                            msg.setTime(Long.parseLong(data.getTime()) * 1000);
                        if (data.getNick() != null)
                            msg.setAuthor(data.getNick());
                        msg.setSendStatus(SendStatus.fromInt(cursor.getInt(cursor.getColumnIndex(KEY_MSG_SENT))));
                        chatList.add(msg);
                    }
                }

            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        // Sorts ascending by getRawDate after loading, so the result does not depend on row order.
        // Explicit comparisons avoid the overflow that casting a long difference to int could
        // cause, and because Collections.sort is stable, equal dates keep table order.
        Collections.sort(chatList, new Comparator<Message>() {
            @Override
            public int compare(Message m1, Message m2) {
                return m1.getRawDate() < m2.getRawDate()?-1:(m1.getRawDate() > m2.getRawDate()?1:0);
            }
        });
        return chatList;


    }
    /**
     * Generic delete by _id for any table in TableNames. The id is passed as given as the bind
     * argument.
     */
    public void deleteItem(TableNames tblName, String _id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(tblName.name(), KEY_ID + " = ?",
                new String[]{_id});
        db.close();
    }

    /**
     * Counts all messages of the task regardless of direction or status. count(*) always yields
     * one row, so the result is 0 when there are none.
     */
    public int getMsgCount(String taskid) {
        int count = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "select count(*) from " + TableNames.MESSAGES.name() + " where " + KEY_TASK_ID + " = ?";
        Cursor mCount = db.rawQuery(query, new String[]{String.valueOf(taskid)});
        if (mCount.moveToFirst())
            count = mCount.getInt(0);
        mCount.close();
        return count;
    }

    public int getNewTaskCount() {
        int count = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        // Counts tasks whose status is the literal value 1 or 2.
        String query = "select count(*) from " + TableNames.TASKS.name() + " where " + KEY_TSTATUS + " in (1, 2)";
        Cursor mCount = db.rawQuery(query, null);

        if (mCount.moveToFirst())
            count = mCount.getInt(0);
        mCount.close();
        return count;
    }

}
