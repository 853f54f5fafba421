package com.gallenex.speedometer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** What every test starts from: a fresh process state and MainActivity launched as the launcher does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGpsLocationManager.class)
public abstract class AppTest {
	Application app;
	LocationManager locationManager;
	/** The sounds MainService's player was given, by asset name, in order. */
	final List<String> played = new ArrayList<String>();

	@Before
	public void freshProcess() {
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
}
