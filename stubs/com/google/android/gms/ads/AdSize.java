/*
 * Stand-in for the ad SDK's AdSize (com.google.android.gms.ads), under the names the app calls:
 * c the 320x50 banner, e the 320x100 large banner, g the 300x250 rectangle.
 */
package com.google.android.gms.ads;

public final class AdSize {
	public static final AdSize c = new AdSize(320, 50);
	public static final AdSize e = new AdSize(320, 100);
	public static final AdSize g = new AdSize(300, 250);

	private final int width, height;

	private AdSize(final int width, final int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
