/*
 * Stand-in for the ad SDK's InterstitialAd (com.google.android.gms.ads). No network: loadAd makes
 * one ad ready; show() "shows" it, which shows nothing and closes at once, so the listener's
 * onAdClosed() runs.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
	private String adUnitId;
	private AdListener listener;
	private boolean loaded;

	public InterstitialAd(final Context context) {}

	public void setAdUnitId(final String id) {
		adUnitId = id;
	}

	public void setAdListener(final AdListener adListener) {
		listener = adListener;
	}

	public void loadAd(final AdRequest request) {
		loaded = adUnitId != null;
	}

	/** Is an ad loaded? */
	public boolean isLoaded() {
		return loaded;
	}

	/** Shows the loaded ad; it closes at once. */
	public void show() {
		if (!loaded) return;
		loaded = false;
		if (listener != null) listener.onAdClosed();
	}
}
