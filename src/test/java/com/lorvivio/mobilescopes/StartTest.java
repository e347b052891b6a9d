/*
 * Checks the main screen as it opens with no camera plugged in, and the captured-files screen's
 * two tabs, whose colours swap when the other tab is chosen. imageOf is shared with the other
 * tests and tells which drawable resource an ImageView shows.
 */
package com.lorvivio.mobilescopes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/**
	 * Robolectric's drawable shadow keeps the resource id the drawable was created from, so tests
	 * compare ids rather than pixels; the cast fails for any view that isn't an ImageView.
	 */
	static int imageOf(final View view) {
		return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void mainScreenOpensDisconnected() {
		final MainActivity activity = Usb.start().get();
		// the host's 320 x 470 display is over 1.35 times as tall as wide: the 16:9 frame
		assertEquals(R.drawable.note_cnnt_16t9, imageOf(activity.findViewById(R.id.frame_image)));
		assertEquals(R.drawable.redousb641q, imageOf(activity.findViewById(R.id.usb_refresh_button)));
		// Before a camera connects, only the info, gallery and upgrade buttons show; the camera
		// controls, the confirm button and the slider stay invisible.
		for (final int id : new int[] { R.id.info_button, R.id.gallery_button, R.id.upgrade_button }) {
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		}
		for (final int id : new int[] { R.id.image_capture_button, R.id.video_rec_button, R.id.rotate_button,
				R.id.color_button, R.id.btnConfirm, R.id.sbarContrst }) {
			assertEquals(View.INVISIBLE, activity.findViewById(id).getVisibility());
		}
	}

	@Test
	public void capturedFilesOpensWithTwoColouredTabs() {
		final MainTab activity = Robolectric.buildActivity(MainTab.class).setup().get();
		final TabWidget tabs = activity.findViewById(android.R.id.tabs);
		// The selected tab is #D1DFA4 and the other is #888888. Clicking the second tab swaps the
		// two colours and shows a GalleryFragment under the tag tab2.
		assertEquals(2, tabs.getChildCount());
		assertEquals("Images", ((TextView) tabs.getChildAt(0).findViewById(android.R.id.title)).getText().toString());
		assertEquals("Videos", ((TextView) tabs.getChildAt(1).findViewById(android.R.id.title)).getText().toString());
		assertEquals(Color.parseColor("#D1DFA4"), ((ColorDrawable) tabs.getChildAt(0).getBackground()).getColor());
		assertEquals(Color.parseColor("#888888"), ((ColorDrawable) tabs.getChildAt(1).getBackground()).getColor());

		tabs.getChildAt(1).performClick();
		Usb.idle();
		assertEquals(Color.parseColor("#888888"), ((ColorDrawable) tabs.getChildAt(0).getBackground()).getColor());
		assertEquals(Color.parseColor("#D1DFA4"), ((ColorDrawable) tabs.getChildAt(1).getBackground()).getColor());
		assertEquals(GalleryFragment.class,
			activity.getSupportFragmentManager().findFragmentByTag("tab2").getClass());
	}
}
