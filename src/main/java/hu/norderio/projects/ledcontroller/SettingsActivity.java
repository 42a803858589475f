package hu.norderio.projects.ledcontroller;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Shows the durations, the color and the allowed flag; MainActivity.onResume reads them back.
 */
public class SettingsActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This resource must hold exactly four preferences, which MainActivity.onResume reads
		// back.
		addPreferencesFromResource(R.xml.settings);
	}
}
