/*
 * Builds the settings screen from the activity_setup preference resource and applies its default
 * values without overwriting stored ones, as the false argument directs. It then shows the app
 * version as the summary of the "version" preference when a version name is available.
 */
package com.galmenia.dxplayer;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.caltalin.vurexlib.Util;

public class SetupActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.layout.activity_setup);
		PreferenceManager.setDefaultValues(this, R.layout.activity_setup, false);

		// 버전 정보 설정
		String version = Util.getVersionName(this);
		if (version != null) {
			Preference p = findPreference("version");
			p.setSummary(version);
		}
	}
}
