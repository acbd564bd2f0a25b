/*
 * Checks DatabaseHandler against hand-built older databases and against its chat message store.
 * The upgrade test recreates "locationsManager" at schema versions 1 to 3 with raw SQL. Each round
 * then opens it through DatabaseHandler and checks that the old rows are still readable, that new
 * rows can be added, and that the version becomes 4. The chat test stores encoded Data2 messages
 * under two task ids and checks which rows getChatData returns for one task and in what order.
 */
package ktk.urzmobile.sqlite;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import java.io.File;
import java.util.List;

import ktk.urzmobile.Data2;
import ktk.urzmobile.Message;
import ktk.urzmobile.Message.SendStatus;
import ktk.urzmobile.TaskItem;
import ktk.urzmobile.Violation;
import ktk.urzmobile.services.Command;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void upgradesVersions1To3KeepingTheirData() {
		for (int v = 1; v <= 3; v++) {
			// The file is deleted first, so each round starts from only its hand-made schema and
			// not from the previous round's upgraded database.
			app.deleteDatabase("locationsManager");
			File f = app.getDatabasePath("locationsManager");
			f.getParentFile().mkdirs();
			SQLiteDatabase d = SQLiteDatabase.openOrCreateDatabase(f, null);
			d.execSQL("CREATE TABLE LOCATIONS(_id INTEGER PRIMARY KEY AUTOINCREMENT, dt_record TIMESTAMP, lat DOUBLE, lng DOUBLE, accuracy DOUBLE)");
			d.execSQL("CREATE TABLE TASKS(_id INTEGER PRIMARY KEY, tname TEXT, tdesc TEXT, tdate TIMESTAMP, tobjlat DOUBLE, tobjlng DOUBLE,"
					+ " tstatus TINYINT(1) default 0, tobjradius INTEGER default 0, tunreadcount INTEGER default 0" + (v > 1 ? ", tclosetime TIMESTAMP default 0)" : ")"));
			// Only version 3 starts with a VIOLATIONS table holding one row. After one more
			// violation is added the count is 2 for version 3 and 1 for the others.
			if (v == 3) {
				d.execSQL("CREATE TABLE VIOLATIONS(_id INTEGER PRIMARY KEY AUTOINCREMENT, vioName TEXT, vioText TEXT, vioLat DOUBLE, vioLng DOUBLE, vioAcc DOUBLE, vioDate Text)");
				d.execSQL("INSERT INTO VIOLATIONS(vioText, vioDate) VALUES('старое', '1')");
			}
			d.execSQL("INSERT INTO LOCATIONS(dt_record, lat, lng, accuracy) VALUES(5, 55.75, 37.625, 3)");
			d.execSQL("INSERT INTO TASKS(_id, tname, tdesc, tdate, tobjlat, tobjlng, tstatus) VALUES(7, 'Т', 'Д', 1, 0, 0, 1)");
			// This sets SQLite's user_version, which the assertion below expects to read back as 4
			// after DatabaseHandler opens the file.
			d.setVersion(v);
			d.close();
			DatabaseHandler db = new DatabaseHandler(app);
			assertEquals(55.75, db.getAllLocations().get(0).getLat(), 0);
			Location l = new Location("gps");
			db.addLocation(l);
			// The second row is the one just added. Its provider comes back as "gps" even though
			// the hand-made LOCATIONS table has no provider column.
			assertEquals("gps", db.getAllLocations().get(1).getProvider());
			TaskItem t = db.getAllActiveTasks().get(0);
			t.setStatusTime(9);
			db.setTaskDone(t);
			assertEquals(9, db.getClosedTasks().get(0).getStatusTime());
			Violation vi = new Violation();
			vi.setLocation(l);
			db.addViolation(vi);
			assertEquals(v == 3 ? 2 : 1, db.getViolations().size());
			assertEquals(4, db.getReadableDatabase().getVersion());
			db.close();
		}
	}

	/**
	 * Builds the encoded bytes of a Data2 message from a command and a time. A null text adds no
	 * Message item, which is how the QR and image rows are built.
	 */
	private static byte[] msg(Command c, String text, String time) throws Exception {
		Data2 d = new Data2();
		d.setCommand(c);
		if (text != null)
			d.addItem(Data2.DataKey.Message, text);
		d.addItem(Data2.DataKey.Time, time);
		return d.getBytes();
	}

	@Test
	public void chatDataIsOrderedByTimeWithQrRows() throws Exception {
		DatabaseHandler db = new DatabaseHandler(app);
		// Task 5 gets four rows, at times 200, 100, 50 and 60, and task 6 gets one. Only the QR
		// row at 100 and the message at 200 come back, in ascending time. The row with the Null
		// command and the image row are left out.
		db.addMsg(msg(Command.Message, "позже", "200"), 5, true, SendStatus.SENT);
		db.addMsg(msg(Command.QrCode, null, "100"), 5, false, SendStatus.ERROR);
		db.addMsg(msg(Command.Null, "без команды", "50"), 5, true, SendStatus.SENT);
		db.addMsg(msg(Command.Img, null, "60"), 5, true, SendStatus.SENT);
		db.addMsg(msg(Command.Message, "другая задача", "10"), 6, true, SendStatus.SENT);
		List<Message> l = db.getChatData(5);
		assertEquals(2, l.size());
		// The QR row is shown with fixed text, but it keeps the mine flag (false) and the ERROR
		// status it was stored with.
		assertEquals("Отправлен QR код", l.get(0).getMessage());
		assertFalse(l.get(0).isMine());
		assertEquals(SendStatus.ERROR, l.get(0).getSendStatus());
		assertEquals("позже", l.get(1).getMessage());
		assertTrue(l.get(1).isMine());
		// The stored time 200 comes back multiplied by 1000.
		assertEquals(200000, l.get(1).getRawDate());
		// An id with no stored message gives null.
		assertNull(db.getMsg(99));
	}
}
