package com.google.android.gms.location;

/**
 * Stand-in for Google Play services' location request: a(long) interval, b(long) fastest
 * interval, a(float) smallest displacement in meters, a(int) priority.
 */
public class LocationRequest {
	long interval = 3600000L;
	long fastestInterval = 600000L;
	float smallestDisplacement = 0F;
	int priority = 102;

	public LocationRequest a(long millis) {
		interval = millis;
		return this;
	}

	public LocationRequest b(long millis) {
		fastestInterval = millis;
		return this;
	}

	public LocationRequest a(float meters) {
		smallestDisplacement = meters;
		return this;
	}

	public LocationRequest a(int priority) {
		this.priority = priority;
		return this;
	}
}
