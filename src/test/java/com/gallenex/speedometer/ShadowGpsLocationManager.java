package com.gallenex.speedometer;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the GpsStatus API as Android serves it to apps that target 30, which Robolectric refuses
 * at sdk 35: the status is made from the last GnssStatus a test simulates, and the listeners hear
 * GPS_EVENT_SATELLITE_STATUS for each.
 */
@Implements(LocationManager.class)
public class ShadowGpsLocationManager extends ShadowLocationManager {
	private final List<GpsStatus.Listener> listeners = new CopyOnWriteArrayList<GpsStatus.Listener>();
	private GnssStatus lastStatus = new GnssStatus.Builder().build();

	@Implementation
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		listeners.add(listener);
		return true;
	}

	@Implementation
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		listeners.remove(listener);
	}

	@Implementation
	protected GpsStatus getGpsStatus(GpsStatus status) {
		if (status == null) {
			return GpsStatus.create(lastStatus, 0);
		}
		ReflectionHelpers.callInstanceMethod(status, "setStatus",
				ClassParameter.from(GnssStatus.class, lastStatus), ClassParameter.from(int.class, 0));
		return status;
	}

	@Override
	public void simulateGnssStatus(GnssStatus status) {
		lastStatus = status;
		super.simulateGnssStatus(status);
		for (GpsStatus.Listener listener : listeners) {
			listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
		}
	}
}
