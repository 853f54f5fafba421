/*
 * A DialogPreference whose dialog body is a single SeekBar, with hooks that subclasses override to
 * change the range and the storage. onCreateDialogView builds the bar from maxProgress and
 * storedProgress, and onDialogClosed passes its position to store only when the dialog was
 * confirmed. loadSettings copies all three stored volumes into MainService at once.
 */
package com.gallenex.speedometer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

/**
 * Edits one of MainService's volumes (engine, point or demo, by its key) with a seek bar in a
 * dialog: levels 0 to 50, default 50. A saved level takes effect on the playing MediaPlayer at once.
 */
public class VolumeControlPreference extends DialogPreference {
	/**
	 * The preference's key picks which MainService volume store updates.
	 */
	public static String engineVolumeKey = "engine_volume";
	public static String pointVolumeKey = "point_volume";
	public static String demoVolumeKey = "demo_volume";
	SeekBar seekBar;

	public VolumeControlPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public static void loadSettings(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		MainService.engineVolume = prefs.getInt(engineVolumeKey, 50);
		MainService.pointVolume = prefs.getInt(pointVolumeKey, 50);
		MainService.demoVolume = prefs.getInt(demoVolumeKey, 50);
	}

	int maxProgress() {
		return 50;
	}

	int storedProgress() {
		// 50 is also the level returned before anything has been persisted, matching the default
		// in loadSettings.
		return getPersistedInt(50);
	}

	void store(int progress) {
		persistInt(progress);
		// Any key other than the engine or point key, including a misspelt one, falls through to
		// the demo volume.
		if (getKey().equals(engineVolumeKey)) {
			MainService.engineVolume = progress;
			MainService.applyEngineVolume();
		} else if (getKey().equals(pointVolumeKey)) {
			MainService.pointVolume = progress;
			MainService.applyPointVolume();
		} else {
			MainService.demoVolume = progress;
			MainService.applyAssetVolume();
		}
	}

	@Override
	protected View onCreateDialogView() {
		seekBar = new SeekBar(getContext());
		// Max is set first so the stored level is clamped against this preference's range rather
		// than the SeekBar's default.
		seekBar.setMax(maxProgress());
		seekBar.setProgress(storedProgress());
		return seekBar;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// Cancelling or dismissing the dialog stores nothing, so the previous level stays both in
		// preferences and in MainService.
		if (positiveResult) {
			store(seekBar.getProgress());
		}
	}
}
