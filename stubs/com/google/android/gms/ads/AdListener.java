package com.google.android.gms.ads;

/** Stand-in for Google Play services' ad listener; the ad stand-ins never call it. */
public abstract class AdListener {
	public void onAdClosed() {
	}

	public void onAdLoaded() {
	}
}
