package com.lorvivio.mobilescopes;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadows keep the tab specs to themselves; these empty ones, named in
 * robolectric.properties, let the real TabHost build its tabs.
 */
public final class RealTabHostShadows {
	private RealTabHostShadows() {}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {}
}
