/*
 * Drives the app from its launcher intent with a GPS fix in place. The start screen is built, its
 * button is pressed if shown, and the run waits for either a next screen or a toast. When a next
 * screen was started, it is built too, and its map, buttons and new-task count are printed.
 */
package ktk.urzmobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;

/**
 * The start (README): opens the launcher activity against the stand-in servers as the phone's
 * launcher would, presses its button when it shows, and prints the screens and toasts.
 * Not a test of its own: run it with -Dtest=AppStart.
 */
public class AppStart extends AppTestBase {

	@Test
	public void start() throws Exception {
		fix(55.7558, 37.6173);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		final StartActivity start = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
		System.out.println("[app] screen: " + start.getClass().getSimpleName());
		Button btn = (Button) start.findViewById(R.id.btnStartPrefs);
		// The button may be hidden, in which case the run only waits.
		if (btn.getVisibility() == View.VISIBLE) {
			System.out.println("[app] press: " + btn.getText());
			btn.performClick();
		}
		// Peeking leaves the started intent in place for getNextStartedActivity below, which
		// removes it.
		await(() -> shadowOf(start).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null);
		printToast();
		Intent next = shadowOf(start).getNextStartedActivity();
		if (next != null) {
			MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
			MapController map = ((MapView) main.findViewById(R.id.map)).getMapController();
			System.out.println("[app] screen: " + main.getClass().getSimpleName() + ", map at "
					+ map.getMapCenter().getLat() + ", " + map.getMapCenter().getLon() + " zoom " + map.getZoomCurrent()
					+ ", buttons: " + ((Button) main.findViewById(R.id.btnTaskList)).getText() + ", "
					+ ((Button) main.findViewById(R.id.btnBrigadeChat)).getText() + ", new tasks: "
					+ ((TextView) main.findViewById(R.id.tvCount)).getText());
			// Gives background work a second, then runs what it posted to the main looper.
			Thread.sleep(1000);
			shadowOf(main.getMainLooper()).idle();
		}
		printToast();
	}

	/**
	 * Toast count already printed, so each call reports only newer toasts.
	 */
	private int toasts;

	private void printToast() {
		if (ShadowToast.shownToastCount() > toasts)
			System.out.println("[app] toast: " + ShadowToast.getTextOfLatestToast());
		toasts = ShadowToast.shownToastCount();
	}
}
