package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.f;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play services' location services (obfuscated names as MainService calls
 * them), which can't be had here. e.a is the API token; e.b the fused provider, which hands on to
 * Android's own LocationManager: it requests GPS updates at the request's interval and gives each
 * fix to the listener, and removal unregisters it.
 */
public class e {
	public static final com.google.android.gms.common.api.a a = new com.google.android.gms.common.api.a();
	public static final FusedProvider b = new FusedProvider();

	public static class FusedProvider {
		private final Map<d, LocationListener> listeners = new HashMap<d, LocationListener>();

		public void a(f client, LocationRequest request, final d listener) {
			LocationListener forward = new LocationListener() {
				public void onLocationChanged(Location location) {
					listener.a(location);
				}

				public void onStatusChanged(String provider, int status, Bundle extras) {
				}

				public void onProviderEnabled(String provider) {
				}

				public void onProviderDisabled(String provider) {
				}
			};
			a(client, listener);
			listeners.put(listener, forward);
			locationManager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER,
					request.interval, request.smallestDisplacement, forward, Looper.getMainLooper());
		}

		public void a(f client, d listener) {
			LocationListener forward = listeners.remove(listener);
			if (forward != null) {
				locationManager(client).removeUpdates(forward);
			}
		}

		private static LocationManager locationManager(f client) {
			return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
		}
	}
}
