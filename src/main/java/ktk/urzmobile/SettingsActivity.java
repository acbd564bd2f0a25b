/*
 * Shows the settings screen, filling it from the main_preferences XML resource when the activity
 * is created.
 */
package ktk.urzmobile;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Shows the app's settings from res/xml/main_preferences.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.main_preferences);
	}
}
