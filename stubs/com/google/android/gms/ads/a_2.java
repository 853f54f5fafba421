package com.google.android.gms.ads;

/**
 * Stand-in for the obfuscated ad listener that MainService hands to NativeExpressAdView; a() is
 * its "ad loaded" call, which the stand-in views never make.
 */
public class a_2 {
	public void a() {
	}
}
