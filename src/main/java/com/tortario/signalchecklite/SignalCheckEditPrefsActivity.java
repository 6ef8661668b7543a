/*
 * Shows the settings screen from R.xml.preferences, stored in the app's named preferences file. On
 * every resume it disables "show_lte_bw" and "show_lte_ca" below Android P.
 */
package com.tortario.signalchecklite;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

@SuppressWarnings("deprecation")
public class SignalCheckEditPrefsActivity extends PreferenceActivity {

	private final int sdkInt = android.os.Build.VERSION.SDK_INT;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The file name must be set before the XML is added, so the inflated preferences read and
		// write that file.
		getPreferenceManager().setSharedPreferencesName(this.getString(R.string.sharedprefsname));

		addPreferencesFromResource(R.xml.preferences);

	}

	@Override
	protected void onResume() {
		super.onResume();

		if (sdkInt < android.os.Build.VERSION_CODES.P) {
			Preference pref2 = findPreference("show_lte_bw");
			pref2.setEnabled(false);
		}
		if (sdkInt < android.os.Build.VERSION_CODES.P) {
			Preference pref = findPreference("show_lte_ca");
			pref.setEnabled(false);
		}
	}
	
}
