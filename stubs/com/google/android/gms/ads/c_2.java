package com.google.android.gms.ads;

/** Stand-in for the obfuscated ad request that MainService builds; it carries nothing. */
public class c_2 {
	/** The request builder: b(String) adds a test device, a() builds. */
	public static class a {
		public a b(String deviceId) {
			return this;
		}

		public c_2 a() {
			return new c_2();
		}
	}
}
