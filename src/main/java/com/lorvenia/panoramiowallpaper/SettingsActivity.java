package com.lorvenia.panoramiowallpaper;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The wallpaper's settings screen, opened from the wallpaper picker (xml/wallpaper).
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs);
	}
}
