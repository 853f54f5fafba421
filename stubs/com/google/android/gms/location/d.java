package com.google.android.gms.location;

import android.location.Location;

/** Stand-in for Google Play services' location listener: a(Location) takes each fix. */
public interface d {
	void a(Location location);
}
