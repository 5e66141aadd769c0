/*
 * Fills the inherited preference screen from the preferences XML resource through the addPrefs
 * hook.
 */
package com.appspot.swisscodemonkeys.effects;

import cmn.SCMPreferenceActivity;

public class Preferences extends SCMPreferenceActivity {
	@Override
	protected void addPrefs() {
		addPreferencesFromResource(R.xml.preferences);
	}
}
