package com.gallenex.speedometer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.location.LocationManager;
import android.location.GnssStatus;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** What every test starts from: a fresh process state and MainActivity launched as the launcher does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGpsLocationManager.class)
public abstract class AppTest {
	Application app;
	LocationManager locationManager;
	/** The sounds MainService's player was given, by asset name, in order. */
	final List<String> played = new ArrayList<String>();

	/** The threads alive when this start of the app began. */
	Set<Thread> threadsAtStart;

	@Before
	public void freshProcess() throws InterruptedException {
		// A new start has no threads left from the last one, so the app's own still at work end first.
		if (threadsAtStart != null) {
			for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
				if (!threadsAtStart.contains(thread.getKey())
						&& Arrays.toString(thread.getValue()).contains("com.gallenex.speedometer.")) {
					thread.getKey().join(5000);
				}
			}
		}
		threadsAtStart = Thread.getAllStackTraces().keySet();
		app = RuntimeEnvironment.getApplication();
		locationManager = (LocationManager) app.getSystemService(LocationManager.class);
		// Statics live as long as the process; each test is a new start of the app.
		MainService.instance = null;
		MainService.mainHandler = null;
		MainService.audioPreferences = null;
		MainService.odometerDistance = 0;
		MainService.odometerDistanceText = "0.00";
		MainService.tripDistance = 0;
		MainService.tripDistanceText = "0.00";
		MainService.maxSpeed = 0;
		MainService.speedUnit = "Km/Hour";
		MainService.speedMax1 = 75;
		MainService.speedMax2 = 80;
		MainService.targetTopSpeed = 0;
		MainService.minimumAverageSpeed = 0;
		MainService.targetTripDistance = 0;
		MainService.targetOdometerDistance = 0;
		MainService.targetAltitude = -10916;
		MainService.directionDetectionMode = -1;
		MainService.logLines.clear();
		ReflectionHelpers.setStaticField(MainService.class, "audioManager", null);
		ReflectionHelpers.setStaticField(MainService.class, "toast", null);
		ReflectionHelpers.setStaticField(MainActivity.class, "toast", null);
		ManualLicensingActivity.licensed = false;
		RouteViewActivity.exitPromptEnabled = true;
		AudioRecorderActivity.recordingQuality = "high";
	}

	/** Each asset sound lasts half a second, and is told apart by where it starts in the package. */
	void hearAnnouncements() throws IOException {
		final Map<String, String> names = new HashMap<String, String>();
		for (String dir : new String[] { "audio", "audio/speedometer" }) {
			for (String name : app.getAssets().list(dir)) {
				if (name.endsWith(".mp3")) {
					try (AssetFileDescriptor fd = app.getAssets().openFd(dir + "/" + name)) {
						names.put("asset@" + fd.getStartOffset(), name);
					}
				}
			}
		}
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			String key = ReflectionHelpers.getField(source, "dataSource");
			played.add(names.containsKey(key) ? names.get(key) : key);
			return new ShadowMediaPlayer.MediaInfo(500, 0);
		});
	}

	void grantLocation() {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	ActivityController<MainActivity> launch() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(MainActivity.class, launcher).setup();
	}

	/** Taps the view that reads exactly this text, as a user taps a button. */
	static void click(Activity screen, String text) {
		ArrayList<View> found = new ArrayList<View>();
		screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		for (View view : found) {
			if (((TextView) view).getText().toString().equals(text)) {
				view.performClick();
				idle(0);
				return;
			}
		}
		throw new AssertionError("no view reads " + text);
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper until the condition holds; engine ticks run on threads of their own. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		if (!condition.getAsBoolean()) {
			throw new AssertionError("condition not reached");
		}
	}

	MainActivity activity;
	MainService service;
	ServiceController<MainService> controller;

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
		activity.gpsButton.performClick();
		idle(500);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(MainService.class.getName(), started.getComponent().getClassName());
		controller = Robolectric.buildService(MainService.class, started).create().startCommand(0, 1);
		service = controller.get();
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

	/** A fix a second after the last one, as the request's interval asks. */
	void fix(double latitude, float speedMps, float accuracy, double altitude) {
		idle(1000);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(0);
		location.setSpeed(speedMps);
		location.setAccuracy(accuracy);
		location.setAltitude(altitude);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		gps().simulateLocation(location);
		idle(0);
	}

	/** Start, a first fix at rest, and the status dialog gone. */
	void tracking() throws Exception {
		startGps();
		satellites(6, 4);
		fix(10, 0, 5, 100);
		idle(1500);
	}

	/** A GPS status event: satellites are counted and an engine tick runs on its own thread. */
	void tick() throws Exception {
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		satellites(6, 4);
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(thread)) {
				thread.join(5000);
			}
		}
		idle(0);
	}
}
