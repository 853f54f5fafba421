/*
 * Opens the preference screens from MainActivity's menu and checks that each choice reaches
 * MainService's static fields. openFromMenu launches the main screen only on first use, so several
 * screens in one test share it. The tap, choose and slideAndSave helpers click a preference row, a
 * list item or a slider dialog and then let the posted work run.
 */
package com.gallenex.speedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingsTest extends AppTest {

	/** Opens a screen from MainActivity's options menu. */
	<T extends Activity> T openFromMenu(int item, Class<T> screen) {
		if (activity == null) {
			activity = launch().get();
		}
		shadowOf(activity).clickMenuItem(item);
		// The screen is built from the intent the menu started, so it gets that intent's extras.
		return Robolectric.buildActivity(screen, shadowOf(activity).getNextStartedActivity()).setup().get();
	}

	/** Taps the preference at that row of the screen's list. */
	static void tap(PreferenceActivity screen, int row) {
		shadowOf(screen.getListView()).performItemClick(row);
		idle(0);
	}

	/**
	 * Picks a row in the list dialog the latest tap opened, so it must follow a tap on a list
	 * preference.
	 */
	static void choose(int item) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle(0);
	}

	static void slideAndSave(int progress) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((SeekBar) shadowOf(dialog).getView()).setProgress(progress);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
	}

	@Test
	public void directionModeReachesTheService() {
		MainPreferencesActivity screen = openFromMenu(R.id.action_settings, MainPreferencesActivity.class);
		tap(screen, 0);
		choose(2);
		assertEquals(2, MainService.directionDetectionMode);
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(screen.isFinishing());
	}

	/** MainService's fields for the eight switches, in the screen's order. */
	static boolean[] switches() {
		// This order must match rows 0 to 7 of the audio screen, because the test taps those rows
		// by position and compares index by index.
		return new boolean[] { MainService.audioMuted, MainService.disableAllAnnouncements,
				MainService.mutePointAudio, MainService.disablePoints, MainService.muteEngineAudio,
				MainService.disableEngineMessages, MainService.muteNoSignalWarning,
				MainService.gpsSignalWarningDisabled };
	}

	@Test
	public void audioSwitchesAndFocusModesReachTheService() {
		ActivityAudioSettings screen = openFromMenu(R.id.action_audio_settings, ActivityAudioSettings.class);
		boolean[] before = switches();
		for (int row = 0; row < 8; row++) {
			tap(screen, row);
		}
		boolean[] after = switches();
		for (int i = 0; i < 8; i++) {
			// Each tap is expected to flip its own switch, so every value after the taps is the
			// opposite of before.
			assertEquals("switch " + i, !before[i], after[i]);
		}
		tap(screen, 8);
		// The focus modes are stored as list position plus one: item 3 gives 4 and item 0 gives 1.
		choose(3);
		assertEquals(4, MainService.pointFocusMode);
		tap(screen, 9);
		choose(0);
		assertEquals(1, MainService.engineFocusMode);
	}

	@Test
	public void volumeReachesThePlayingPlayer() throws Exception {
		// A fix is needed so that the first announcement creates service.mediaPlayer, which the
		// new volume is then applied to.
		startGps();
		satellites(6, 4);
		fix(10, 0, 5, 100);
		ActivityAudioSettings screen = openFromMenu(R.id.action_audio_settings, ActivityAudioSettings.class);
		tap(screen, 11);
		slideAndSave(25);
		assertEquals(25, MainService.engineVolume);
		// The player's left volume must equal levelToVolume of the saved level, so the change
		// reaches a player that already exists.
		assertEquals(MainService.levelToVolume(25), shadowOf(service.mediaPlayer).getLeftVolume(), 0.0001);
	}

	@Test
	public void gpsIntervalIsTheNextRequestsInterval() throws Exception {
		ActivityAudioSettings screen = openFromMenu(R.id.action_audio_settings, ActivityAudioSettings.class);
		tap(screen, 10);
		// Slider position 2 is expected to give a 3000 ms location request interval.
		slideAndSave(2);
		screen.finish();
		// The interval is read from the first GPS request made after the setting was saved.
		startGps();
		assertEquals(3000, gps().getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
	}
}
