/*
 * Stand-in for the ad SDK's AdListener (com.google.android.gms.ads).
 */
package com.google.android.gms.ads;

public abstract class AdListener {
	/** The ad was closed. */
	public void onAdClosed() {}
}
