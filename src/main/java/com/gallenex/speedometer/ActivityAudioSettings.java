/*
 * Shows the audio preferences screen and ties MainService's shared audio-preference listener to
 * this screen's visibility. onResume registers MainService.audioPreferenceListener on
 * MainService.audioPreferences and onPause unregisters it. If either static is null, nothing is
 * attached or detached.
 */
package com.gallenex.speedometer;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Audio settings screen inflated from R.xml.audio_settings. Its keys are the ones
 * MainService.loadAudioSettings and MainService.audioPreferenceListener read.
 */
public class ActivityAudioSettings extends PreferenceActivity {
	/**
	 * A reader using one of these keys gets the value this screen stored only if the screen's XML
	 * entry uses the same string; otherwise the SharedPreferences getter returns the default it
	 * was given.
	 */
	public static String muteAllAudioKey = "mute_all_audio";
	public static String disableAllAudioKey = "disable_all_audio";
	public static String mutePointAudioKey = "mute_point_audio";
	public static String disablePointAudioKey = "disable_point_audio";
	public static String muteEngineAudioKey = "mute_engine_audio";
	public static String disableEngineAudioKey = "disable_engine_audio";
	public static String muteEngineAudioNoSignalKey = "mute_engine_audio_no_signal";
	public static String disableEngineAudioNoSignalKey = "disable_engine_audio_no_signal";
	public static String audioFocusPointsAudioKey = "audio_focus_points_audio";
	public static String audioFocusEngineAudioKey = "audio_focus_engine_audio";
	/**
	 * GpsSpeedControlPreference.loadSettings reads this key as a long in milliseconds, with a
	 * default of 1000.
	 */
	public static String gpsUpdateSpeedKey = "gps_update_speed";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.audio_settings);
		// getActionBar can return null when the theme has no action bar. Any exception here is
		// swallowed, so the settings still show without the blue bar or subtitle.
		try {
			getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_blue));
			getActionBar().setSubtitle(ManualLicensingActivity.licensed ? "Genuine Version" : "Demo Version");
		} catch (Exception ex) {
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// MainService's listener is attached only while this screen is in front.
		if (MainService.audioPreferences != null && MainService.audioPreferenceListener != null) {
			MainService.audioPreferences.unregisterOnSharedPreferenceChangeListener(MainService.audioPreferenceListener);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// If either static is still null when the screen resumes, nothing is registered, and edits
		// made on this screen are not pushed to MainService while it is open.
		if (MainService.audioPreferences != null && MainService.audioPreferenceListener != null) {
			MainService.audioPreferences.registerOnSharedPreferenceChangeListener(MainService.audioPreferenceListener);
		}
	}
}
