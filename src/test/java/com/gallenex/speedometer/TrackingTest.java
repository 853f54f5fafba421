package com.gallenex.speedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

public class TrackingTest extends AppTest {
	MainActivity activity;
	MainService service;

	ShadowGpsLocationManager gps() {
		return Shadow.extract(locationManager);
	}

	/** Start GPS on the main screen; Robolectric hands the started service to the test to run. */
	MainService startGps() throws Exception {
		hearAnnouncements();
		grantLocation();
		gps().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		if (activity == null) {
			activity = launch().get();
		}
		activity.headerLabel1.performClick();
		idle(500);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(MainService.class.getName(), started.getComponent().getClassName());
		service = Robolectric.buildService(MainService.class, started).create().startCommand(0, 1).get();
		idle(10);
		return service;
	}

	void satellites(int inView, int used) {
		GnssStatus.Builder builder = new GnssStatus.Builder();
		for (int i = 0; i < inView; i++) {
			builder.addSatellite(GnssStatus.CONSTELLATION_GPS, i + 1, 30, 45, 90, true, true, i < used,
					false, 0, false, 0);
		}
		gps().simulateGnssStatus(builder.build());
	}

	void fix(double latitude, float speedMps, float accuracy, double altitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(0);
		location.setSpeed(speedMps);
		location.setAccuracy(accuracy);
		location.setAltitude(altitude);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		gps().simulateLocation(location);
	}

	@Test
	public void startAndFirstFix() throws Exception {
		startGps();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		satellites(6, 4);
		fix(10, 0, 5, 100);
		await(() -> played.contains("gpsStarted.mp3"));
		assertEquals("Stop GPS", activity.headerLabel1.getText().toString());
		assertEquals("GPS Started", activity.headerLabel2.getText().toString());
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		idle(1500);
		assertFalse(dialog.isShowing());
	}
}
