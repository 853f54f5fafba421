package com.google.android.gms.ads;

/** Stand-in for Google Play services' ad request; it carries nothing, as no ad is loaded here. */
public class AdRequest {
	public static class Builder {
		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
