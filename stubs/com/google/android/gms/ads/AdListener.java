/*
 * Stand-in for the ad SDK's AdListener (com.google.android.gms.ads); c() is "the ad was closed".
 */
package com.google.android.gms.ads;

public abstract class AdListener {
	public void c() {}
}
