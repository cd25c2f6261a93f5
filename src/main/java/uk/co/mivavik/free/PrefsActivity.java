/*
 * Shows the preference screen from R.xml.preferences; the framework stores each choice in the
 * default shared preferences under its key, where LinkResolver reads the units.
 */
package uk.co.mivavik.free;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

/**
 * Units of temperature, distance and wind. MainActivity listens for changes of these keys and
 * purges the cache when this activity returns.
 */
public class PrefsActivity extends SherlockPreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
