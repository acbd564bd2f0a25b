package ktk.urzmobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class StartActivityTest extends AppTestBase {

	@Test
	public void registersThePhoneBySim() throws Exception {
		final StartActivity a = Robolectric.buildActivity(StartActivity.class).setup().get();
		a.findViewById(R.id.btnStartPrefs).performClick();
		await(() -> shadowOf(a).getNextStartedActivity() != null || ShadowToast.getLatestToast() != null);
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(app);
		assertEquals("1", p.getString("emplid", "0"));
		assertEquals(7, p.getInt("groupId", 0));
	}
}
