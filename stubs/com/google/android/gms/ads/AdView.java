/*
 * Stand-in for the ad SDK's AdView (com.google.android.gms.ads): an empty frame of the ad size that
 * fetches nothing. loadAd only marks it loaded; destroy() releases it.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
	private AdSize adSize;
	private String adUnitId;
	private boolean loaded;

	public AdView(final Context context) {
		super(context);
	}

	public AdView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdSize(final AdSize size) {
		adSize = size;
		setMinimumWidth(dp(size.getWidth()));
		setMinimumHeight(dp(size.getHeight()));
	}

	public void setAdUnitId(final String id) {
		adUnitId = id;
	}

	public void loadAd(final AdRequest request) {
		loaded = adUnitId != null && adSize != null;
	}

	public boolean isLoaded() {
		return loaded;
	}

	/** Releases the ad. */
	public void destroy() {
		loaded = false;
		removeAllViews();
	}

	private int dp(final int value) {
		return Math.round(value * getResources().getDisplayMetrics().density);
	}
}
