package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads banner sizes: only the size the app asks for.
 */
public final class AdSize {

	public static final AdSize BANNER = new AdSize();

	private AdSize() {
	}
}
