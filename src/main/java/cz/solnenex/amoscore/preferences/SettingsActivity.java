/*
 * Shows the app's preference screen, looking up the XML resource named preferences by name in the
 * running package.
 */
package cz.solnenex.amoscore.preferences;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Aktivita s nastavením aplikace.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(getResources().getIdentifier("preferences", "xml", getPackageName()));
	}
}
