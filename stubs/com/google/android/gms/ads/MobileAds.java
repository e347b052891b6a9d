/*
 * Stand-in for the ad SDK's MobileAds (com.google.android.gms.ads), which this build can't fetch.
 * No network: it only records that the SDK was started for an app id.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
	private static String appId;

	private MobileAds() {}

	public static void initialize(final Context context, final String applicationId) {
		appId = applicationId;
	}

}
