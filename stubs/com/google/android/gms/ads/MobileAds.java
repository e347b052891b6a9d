/*
 * Stand-in for the ad SDK's MobileAds (com.google.android.gms.ads), which this build can't fetch.
 * No network: starting the SDK does nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
	private MobileAds() {}

	public static void initialize(final Context context, final String applicationId) {}
}
