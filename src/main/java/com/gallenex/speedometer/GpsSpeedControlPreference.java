package com.gallenex.speedometer;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

/**
 * Edits the GPS update interval with the same seek bar dialog as the volumes: 1 to 60 seconds,
 * stored as a long in milliseconds (default 1000). The next location request uses it.
 */
public class GpsSpeedControlPreference extends VolumeControlPreference {

	public GpsSpeedControlPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public static void loadSettings(Context context) {
		MainService.locationIntervalMs = PreferenceManager.getDefaultSharedPreferences(context)
				.getLong(ActivityAudioSettings.gpsUpdateSpeedKey, 1000L);
	}

	// Progress 0 is one second.
	@Override
	int maxProgress() {
		return 59;
	}

	@Override
	int storedProgress() {
		return (int) (getPersistedLong(1000L) / 1000L) - 1;
	}

	@Override
	void store(int progress) {
		long intervalMs = (progress + 1) * 1000L;
		persistLong(intervalMs);
		MainService.locationIntervalMs = intervalMs;
	}
}
