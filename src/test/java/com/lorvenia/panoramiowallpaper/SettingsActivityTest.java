/*
 * Opens the settings activity that the wallpaper metadata names, found through WallpaperInfo
 * rather than by class, and checks its title, its three preferences and their defaults. It then
 * changes each preference through its own object and checks that the new value reaches the default
 * SharedPreferences under the same key.
 */
package com.lorvenia.panoramiowallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.WallpaperInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	@Test
	public void theWallpapersSettingsScreenSetsWhatTheCodeReads() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		String settings = new WallpaperInfo(app, PanoramioWallpaperServiceTest.wallpaperServices(app).get(0)).getSettingsActivity();
		@SuppressWarnings("unchecked")
		PreferenceActivity activity = (PreferenceActivity) Robolectric.buildActivity((Class<? extends Activity>) Class.forName(settings)).setup().get();
		assertEquals(app.getString(R.string.title_activity_settings), activity.getTitle().toString());
		assertEquals(3, activity.getPreferenceScreen().getPreferenceCount());

		CheckBoxPreference oldPhotoLook = (CheckBoxPreference) activity.findPreference("old_photo_look");
		ListPreference changePhotoPeriod = (ListPreference) activity.findPreference("change_photo_period");
		ListPreference refreshLocationPeriod = (ListPreference) activity.findPreference("refresh_location_period");
		assertTrue(oldPhotoLook.isChecked());
		assertEquals("2", changePhotoPeriod.getValue());
		assertEquals("15", refreshLocationPeriod.getValue());

		oldPhotoLook.setChecked(false);
		changePhotoPeriod.setValue("5");
		refreshLocationPeriod.setValue("30");
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
		// Each fallback differs from the expected value, so a value that was never written fails
		// the check.
		assertFalse(preferences.getBoolean("old_photo_look", true));
		assertEquals("5", preferences.getString("change_photo_period", "2"));
		assertEquals("30", preferences.getString("refresh_location_period", "15"));
	}
}
