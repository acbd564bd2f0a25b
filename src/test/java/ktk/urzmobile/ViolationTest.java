/*
 * Drives the violation report end to end under Robolectric and also checks the screen's refusals.
 * A 2048×1536 JPEG is written to a temp file, Media.path is pointed at it, and Media is registered
 * as the "media" provider before any activity is built. The main menu then starts
 * ViolationActivity, which opens the image-capture intent, and the test feeds back a result, types
 * a comment, supplies a location and presses send. It then waits until servers.api holds the
 * report and the local violations table is empty again. The second test sends with neither photo
 * nor location, then cancels the camera.
 */
package ktk.urzmobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

	@Test
	public void violationIsPhotographedStoredAndSent() throws Exception {
		register("1");
		File photo = File.createTempFile("cam", ".jpg");
		try (FileOutputStream o = new FileOutputStream(photo)) {
			// The photo is twice as wide as the 1024 pixels expected in the sent photo, so the
			// width assertion shows the image was scaled down before sending.
			Bitmap.createBitmap(2048, 1536, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
		}
		Media.path = photo.getPath();
		Robolectric.setupContentProvider(Media.class, "media");
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		m.onOptionsItemSelected(new RoboMenuItem(R.id.action_violation));
		ViolationActivity v = Robolectric.buildActivity(ViolationActivity.class, shadowOf(m).getNextStartedActivity()).setup().get();
		Intent camera = shadowOf(v).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The result carries null data, so the activity has to find the picture without the result
		// intent; the ImageView check below shows it still loaded one.
		shadowOf(v).receiveResult(camera, Activity.RESULT_OK, null);
		assertNotNull(((ImageView) v.findViewById(R.id.img_violation)).getDrawable());
		((EditText) v.findViewById(R.id.etViolation)).setText("Срыв пломбы");
		fix(55.75, 37.625);
		v.findViewById(R.id.btnSendViolation).performClick();
		DatabaseHandler db = new DatabaseHandler(app);
		// Both conditions are polled together: the report reached servers.api and the local queue
		// was emptied, so the row was stored and then deleted after sending.
		await(() -> !servers.api.violations().isEmpty() && db.getViolations().isEmpty());
		JSONObject sent = servers.api.violations().get(0);
		assertEquals("Срыв пломбы", sent.get("comment"));
		// Latitude is compared as the string "55.75", so the sent JSON carries coordinates as text
		// and not as a number.
		assertEquals("55.75", sent.get("lat"));
		// The "photo" field is a file path that BitmapFactory can decode; 2048 halved gives the
		// asserted 1024.
		assertEquals(1024, BitmapFactory.decodeFile((String) sent.get("photo")).getWidth());
		assertTrue(v.isFinishing());
	}

	@Test
	public void violationNeedsALocationAndAPhoto() {
		ViolationActivity v = Robolectric.buildActivity(ViolationActivity.class).setup().get();
		// A fresh screen has no camera result and no location yet, so the press must be refused
		// with the location toast and store nothing.
		v.findViewById(R.id.btnSendViolation).performClick();
		assertEquals("Не удалось определить ваше местоположение", ShadowToast.getTextOfLatestToast());
		assertTrue(new DatabaseHandler(app).getViolations().isEmpty());
		ViolationActivity c = Robolectric.buildActivity(ViolationActivity.class).setup().get();
		// As in the first test, the first activity a fresh screen starts is the camera request;
		// cancelling it must finish the screen.
		shadowOf(c).receiveResult(shadowOf(c).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertTrue(c.isFinishing());
	}
}
