// Stand-in for Google Mobile Ads (not served in a version with the calls the app makes): banner sizes.
package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads banner sizes: only the size the app asks for.
 */
public final class AdSize {

	/**
	 * Only BANNER exists here; Google Mobile Ads has more sizes.
	 */
	public static final AdSize BANNER = new AdSize(320, 50);

	/** in dp */
	final int width;
	final int height;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
