/*
 * Runs MainService tracking under Robolectric: it starts the GPS, feeds satellite counts and
 * fixes, and reads the main screen, MainService's static fields and the list of played sounds.
 * fix(lat, speed, accuracy, altitude) is called with speed in m/s, and tick() is used before
 * reading derived values. A latitude step of 0.001 degrees is about 111 m, which is where the 0.11
 * km readings come from. Announcements are checked by file name in played, and tests that wait for
 * background work use await rather than a fixed delay.
 */
package com.gallenex.speedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.location.LocationManager;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

public class TrackingTest extends AppTest {
	@Test
	public void startAndFirstFix() throws Exception {
		startGps();
		// Starting tracking takes a wake lock and shows the real-time status dialog before any fix
		// arrives.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		satellites(6, 4);
		fix(10, 0, 5, 100);
		await(() -> played.contains("gpsStarted.mp3"));
		assertEquals("Stop GPS", activity.gpsButton.getText().toString());
		assertEquals("GPS Started", activity.gpsStatusView.getText().toString());
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		// The status dialog closes itself shortly after the first fix; 1500 ms is past that delay.
		idle(1500);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void readingsFollowTheFixes() throws Exception {
		tracking();
		// A short pause gives the next fixes a later timestamp than the first one.
		Thread.sleep(20);
		fix(10.001, 20, 5, 120);
		fix(10.002, 10, 5, 110);
		tick();
		// Fix speeds are in m/s: 10 m/s is 36 km/h, and the earlier 20 m/s gives the 72 km/h
		// maximum.
		assertEquals("36.00", activity.speedView.getText().toString());
		assertEquals("72.00", activity.maxSpeedView.getText().toString());
		// The mean of the per-fix speeds: the connection placeholder, 0, 72 and 36 km/h.
		assertEquals("27.00", activity.avgSpeedView.getText().toString());
		assertEquals("110.00", activity.altitudeView.getText().toString());
		// The engine starts at the first fix and takes the next one as the trip's start.
		assertEquals("0.11", activity.tripDistanceView.getText().toString());
		assertEquals("0.11", activity.odometerView.getText().toString());
		assertEquals("6", activity.satellitesInViewLabel.getText().toString());
		assertEquals("4", activity.satellitesInUseLabel.getText().toString());
		assertFalse(activity.clockView.getText().toString().equals("0:00:00:00:000"));
	}

	@Test
	public void inaccurateHopsAddNoDistanceUntilTheyClearTheAccuracy() throws Exception {
		tracking();
		// 11 m hops with 10 m radii: each alone is drift, two together clear the 20 m sum.
		fix(10.0001, 5, 10, 100);
		fix(10.0002, 5, 10, 100);
		assertEquals(0, MainService.tripDistance, 0);
		fix(10.0003, 5, 10, 100);
		// Two 11 m hops add up to 22 m, more than the 20 m sum of the two radii, so the whole
		// distance is counted at once.
		assertEquals(22, MainService.tripDistance, 1);
	}

	@Test
	public void noSatellitesAnnouncesNoGpsSignal() throws Exception {
		startGps();
		// 25 s passes with no satellites simulated, which is expected to set off the no-signal
		// announcement.
		idle(25000);
		await(() -> played.contains("gpsSignalNotAvailable.mp3"));
	}

	@Test
	public void alertPlaysOnceQueuedAndRearmsAfterCooldown() throws Exception {
		MainService.speedMax1 = 50;
		tracking();
		// 15 m/s is 54 km/h, above the limit of 50 set before tracking.
		fix(10.001, 15, 5, 100);
		tick();
		await(() -> played.size() == 2);
		assertEquals("gpsStarted.mp3", played.get(0));
		assertEquals("speedMax1.mp3", played.get(1));
		tick();
		// While the speed stays over the limit, the same alert is not played again during its
		// cooldown.
		idle(1000);
		assertEquals(2, played.size());
		// After another 10 s the alert is armed again, so the next tick plays it a third time.
		idle(10000);
		tick();
		await(() -> played.size() == 3);
		assertEquals("speedMax1.mp3", played.get(2));
	}

	@Test
	public void audioSettingsApplyToAnnouncements() throws Exception {
		// Muting all audio still plays the announcement, at volume 0. Focus mode "4" is expected
		// to make no audio focus request.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(ActivityAudioSettings.muteAllAudioKey, true)
				.putString(ActivityAudioSettings.audioFocusEngineAudioKey, "4").commit();
		tracking();
		assertEquals("gpsStarted.mp3", played.get(0));
		assertEquals(0F, shadowOf(service.mediaPlayer).getLeftVolume(), 0);
		assertNull(shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest());
	}

	@Test
	public void higherLimitAndTargetsFireOnTheirOwnUnits() throws Exception {
		MainService.targetTripDistance = 0.1F;
		MainService.targetAltitude = 150;
		tracking();
		// 90 km/h passes both limits: only the higher one speaks; 110 m passes the 0.1 km target.
		fix(10.001, 25, 5, 160);
		fix(10.002, 25, 5, 160);
		tick();
		// Announcements are queued, so time is given for all of them to play.
		idle(3000);
		assertTrue(played.toString(), played.contains("speedMax2.mp3"));
		assertFalse(played.contains("speedMax1.mp3"));
		assertTrue(played.contains("tripDistanceReached.mp3"));
		assertTrue(played.contains("altitudeReached.mp3"));
		assertFalse(played.contains("odometerDistanceReached.mp3"));
	}

	@Test
	public void stopGpsSavesAndStops() throws Exception {
		tracking();
		fix(10.001, 20, 5, 100);
		fix(10.002, 20, 5, 100);
		// The same button stops tracking, which releases the wake lock, removes the GPS requests
		// and stops the foreground service.
		activity.gpsButton.performClick();
		idle(10);
		assertTrue(played.contains("gpsStopped.mp3"));
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertTrue(shadowOf(service).isForegroundStopped());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(gps().getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
		// The odometer is saved as text in km with two decimals: two 111 m steps after the first
		// fix give "0.11".
		await(() -> PreferenceManager.getDefaultSharedPreferences(app)
				.getString("com.gallenex.androidbusodometer_beginning", "").equals("0.11"));
		assertTrue(app.getSharedPreferences("com.gallenex.speedometerspeedometer_pref", 0)
				.contains("com.gallenex.speedometerspeed_max_1_key"));
		// The screen's reset to "Start GPS" and zero speed is checked only after the activity is
		// destroyed and time has passed.
		controller.destroy();
		idle(3000);
		assertEquals("Start GPS", activity.gpsButton.getText().toString());
		assertEquals("0.00", activity.speedView.getText().toString());
	}

	@Test
	public void statusDialogOkStopsTracking() throws Exception {
		startGps();
		ShadowDialog.getLatestDialog().findViewById(R.id.gps_real_time_status_dialog_ok_textview).performClick();
		idle(0);
		assertTrue(shadowOf(service).isStoppedBySelf());
		// The dialog's OK button stops the service, not only the dialog.
		assertFalse(service.active);
	}

	@Test
	public void odometerIsCarriedToTheNextStartWhateverTheUnit() throws Exception {
		MainService.speedUnit = "Mile/Hour";
		tracking();
		fix(10.001, 20, 5, 100);
		fix(10.002, 20, 5, 100);
		activity.gpsButton.performClick();
		await(() -> PreferenceManager.getDefaultSharedPreferences(app)
				.getString("com.gallenex.androidbusodometer_beginning", "").equals("0.11"));
		controller.destroy();
		// freshProcess is expected to clear the in-memory state, so the values below must come
		// from storage.
		freshProcess();
		MainActivity next = launch().get();
		assertEquals("Mile/Hour", MainService.speedUnit);
		// The odometer is stored in km whatever the unit: 110 m is read back, and in miles it
		// shows 0.11 × 0.621371 ≈ 0.07.
		assertEquals(110, MainService.odometerDistance, 0);
		assertEquals("0.07", next.odometerView.getText().toString());
	}

	@Test
	public void recordsComeOutOfTheFixes() throws Exception {
		tracking();
		for (int i = 0; i < 5; i++) {
			fix(10, 0, 5, 100);
		}
		Thread.sleep(20);
		// After five stationary fixes, 14 m/s (50.4 km/h) passes 40 km/h but not 60, so only the
		// 40 km/h time gets set and the 60 km/h time stays -1.
		fix(10.0036, 14, 5, 100);
		assertTrue(MainService.bestTimeTo40Kmh > 0);
		assertEquals(-1, MainService.bestTimeTo60Kmh);
		fix(10.0072, 14, 5, 100);
		tick();
		fix(10.0073, 14, 5, 100);
		assertTrue(MainService.timeAt1Km >= 10);
		assertTrue(MainService.avgSpeedAt1Km > 0);
		assertEquals(100, MainService.maxAltitude, 0);
	}

	@Test
	public void diagnosticsDialogsFromTheMenu() throws Exception {
		tracking();
		shadowOf(activity).clickMenuItem(R.id.action_gps_diagnostics);
		Dialog diagnostics = ShadowDialog.getLatestDialog();
		String all = ((EditText) diagnostics.findViewById(R.id.gps_diagnos_dialog_logs_edittext)).getText().toString();
		// Each log line is shown with one "GPS:" marker, so the number of markers must equal the
		// number of stored lines.
		assertEquals(MainService.logLines.size(), all.split("GPS:").length - 1);
		assertNotNull(diagnostics.findViewById(R.id.adView));
		diagnostics.findViewById(R.id.gps_real_time_status_dialog_ok_textview).performClick();
		idle(0);

		shadowOf(activity).clickMenuItem(R.id.action_gps_data);
		EditText data = ShadowDialog.getLatestDialog().findViewById(R.id.gps_diagnos_dialog_logs_edittext);
		fix(10.001, 20, 5, 100);
		// The GPS data dialog updates while it is open: a fix sent after opening it shows up in
		// its text.
		assertTrue(data.getText().toString().contains("Latitude: 10.001"));
		ShadowDialog.getLatestDialog().findViewById(R.id.gps_real_time_status_dialog_ok_textview).performClick();
		idle(0);

		shadowOf(activity).clickMenuItem(R.id.action_engine_fields);
		idle(0);
		EditText fields = ShadowDialog.getLatestDialog().findViewById(R.id.gps_diagnos_dialog_logs_edittext);
		// The engine dialogs fill from a tick, so they are read after one.
		tick();
		assertTrue(fields.getText().toString().contains("mIsEngineStarted = true"));
		ShadowDialog.getLatestDialog().findViewById(R.id.gps_real_time_status_dialog_ok_textview).performClick();
		idle(0);

		shadowOf(activity).clickMenuItem(R.id.action_engine_methods);
		idle(0);
		EditText methods = ShadowDialog.getLatestDialog().findViewById(R.id.gps_diagnos_dialog_logs_edittext);
		tick();
		assertTrue(methods.getText().toString().contains("executeEngine()"));
	}

	@Test
	public void notificationTapBringsTheMainScreen() throws Exception {
		tracking();
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals(MainActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		// The service's notification broadcast brings MainActivity back to the front instead of
		// starting a second one.
		app.sendBroadcast(new Intent("com.gallenex.speedometer.mainservice.notification"));
		idle(10);
		Intent shown = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), shown.getComponent().getClassName());
		assertTrue((shown.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
	}

	@Test
	public void gpsSwitchedOffStopsTracking() throws Exception {
		tracking();
		fix(10.001, 20, 5, 100);
		// Turning the GPS provider off while tracking stops the service and resets the speed
		// shown.
		gps().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		idle(10);
		assertFalse(service.active);
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertEquals("0.00", activity.speedView.getText().toString());
	}
}
