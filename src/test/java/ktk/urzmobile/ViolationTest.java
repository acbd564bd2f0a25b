package ktk.urzmobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import ktk.urzmobile.sqlite.DatabaseHandler;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class ViolationTest extends AppTestBase {

	/** MediaStore as the camera leaves it: the newest image row points at the photo. */
	public static class Media extends ContentProvider {
		static String photo;
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(p);
			c.addRow(new Object[] {photo, 1, 0});
			return c;
		}
		public Uri insert(Uri u, ContentValues v) { return Uri.withAppendedPath(u, "1"); }
		public String getType(Uri u) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void violationIsPhotographedStoredAndSent() throws Exception {
		register("1");
		File photo = File.createTempFile("cam", ".jpg");
		try (FileOutputStream o = new FileOutputStream(photo)) {
			Bitmap.createBitmap(2048, 1536, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
		}
		Media.photo = photo.getPath();
		Robolectric.setupContentProvider(Media.class, "media");
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		m.onOptionsItemSelected(new RoboMenuItem(R.id.action_violation));
		ViolationActivity v = Robolectric.buildActivity(ViolationActivity.class, shadowOf(m).getNextStartedActivity()).setup().get();
		Intent camera = shadowOf(v).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		shadowOf(v).receiveResult(camera, Activity.RESULT_OK, null);
		assertNotNull(((ImageView) v.findViewById(R.id.img_violation)).getDrawable());
		((EditText) v.findViewById(R.id.etViolation)).setText("Срыв пломбы");
		fix(55.75, 37.625);
		v.findViewById(R.id.btnSendViolation).performClick();
		DatabaseHandler db = new DatabaseHandler(app);
		await(() -> !servers.api.violations().isEmpty() && db.getViolations().isEmpty());
		JSONObject sent = servers.api.violations().get(0);
		assertEquals("Срыв пломбы", sent.get("comment"));
		assertEquals("55.75", sent.get("lat"));
		assertEquals(1024, BitmapFactory.decodeFile((String) sent.get("photo")).getWidth());
		assertTrue(v.isFinishing());
	}

	@Test
	public void violationNeedsALocationAndAPhoto() {
		ViolationActivity v = Robolectric.buildActivity(ViolationActivity.class).setup().get();
		v.findViewById(R.id.btnSendViolation).performClick();
		assertEquals("Не удалось определить ваше местоположение", ShadowToast.getTextOfLatestToast());
		assertTrue(new DatabaseHandler(app).getViolations().isEmpty());
		ViolationActivity c = Robolectric.buildActivity(ViolationActivity.class).setup().get();
		shadowOf(c).receiveResult(shadowOf(c).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertTrue(c.isFinishing());
	}
}
