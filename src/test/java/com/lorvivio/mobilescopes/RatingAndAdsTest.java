/*
 * Checks the main screen's banner and interstitial ads, the launch counter and the timing of the
 * rate prompt, the gift icon and the rate dialog answers, the upgrade link, and the gestures that
 * hide the buttons. Time is advanced by idling the main looper, and state is read back from shared
 * preferences through SettingsTest.prefs(). Store links fall back to the store's web page when no
 * activity answers market links.
 */
package com.lorvivio.mobilescopes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RatingAndAdsTest {
	private static final long DAY = 24 * 60 * 60 * 1000L;

	private static void idleFor(final long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Returns the first AdView child of RelativeLayout1, or null once it has been removed.
	 */
	private static AdView banner(final MainActivity activity) {
		final ViewGroup layout = activity.findViewById(R.id.RelativeLayout1);
		for (int i = 0; i < layout.getChildCount(); i++) {
			if (layout.getChildAt(i) instanceof AdView) return (AdView) layout.getChildAt(i);
		}
		return null;
	}

	private static boolean interstitialShown(final MainActivity activity) throws Exception {
		// Reads the private field adLoaded by reflection, so renaming that field makes this throw
		// NoSuchFieldException.
		final Field shown = MainActivity.class.getDeclaredField("adLoaded");
		shown.setAccessible(true);
		return shown.getBoolean(activity);
	}

	@Test
	public void startSetsUpTheBannerAndCountsTheLaunch() {
		final MainActivity activity = Usb.start().get();
		idleFor(10);
		assertNotNull(banner(activity));
		assertNull(activity.findViewById(R.id.adViewLargeBanner));
		assertTrue(banner(activity).isLoaded());
		assertEquals(1, SettingsTest.prefs().getInt("LAUNCHES", 0));
		// The gift stays hidden until a rating is due.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.gift).getVisibility());
	}

	@Test
	public void unplugBringsTheBannerBackAndAnInterstitialOnEverySecondOfThreePasses() throws Exception {
		final MainActivity activity = Usb.start().get();
		idleFor(10);
		// The array is indexed by pass number (1 to 3); slot 0 stays unused, and only passes 1 and
		// 2 are asserted.
		final boolean[] shown = new boolean[4];
		for (int pass = 1; pass <= 3; pass++) {
			Usb.attach(Usb.uvcCamera("cam"), true);
			Usb.waitFor(() -> Usb.camera(activity).isPreviewing());
			// The banner is taken off the layout while a camera previews and is back and visible
			// 100 ms after unplugging.
			assertNull(banner(activity));
			Usb.detach(Usb.uvcCamera("cam"));
			idleFor(100);
			assertEquals(View.VISIBLE, banner(activity).getVisibility());
			shown[pass] = interstitialShown(activity);
		}
		assertFalse(shown[1]);
		assertTrue(shown[2]);
	}

	@Test
	public void ratePromptIsDueFromTheEighthLaunchAfterThreeDaysOnceFilesWereMade() {
		final Context context = RuntimeEnvironment.getApplication();
		// The first call records LAST_PROMPT; the checks below move that time back to simulate
		// days passing.
		RateDialogFragment.showIfDue(context, null);
		final long first = SettingsTest.prefs().getLong("LAST_PROMPT", 0);
		assertTrue(first > 0);
		SettingsTest.prefs().edit().putLong("LAST_PROMPT", first - 4 * DAY).commit();
		// These calls bring the count to 7 launches, which is still short of the threshold.
		for (int launch = 2; launch <= 7; launch++) RateDialogFragment.showIfDue(context, null);
		assertFalse("before the 8th launch", SettingsTest.prefs().getBoolean("ShouldShow", false));
		RateDialogFragment.showIfDue(context, null);
		assertFalse("no files made", SettingsTest.prefs().getBoolean("ShouldShow", false));

		// By the 9th call files exist, but the last prompt is only 2 days old, so the prompt is
		// still not due.
		SettingsTest.prefs().edit().putBoolean("ImageVideoFilesCreated", true).putLong("LAST_PROMPT", first - 2 * DAY).commit();
		RateDialogFragment.showIfDue(context, null);
		assertFalse("within 3 days", SettingsTest.prefs().getBoolean("ShouldShow", false));
		SettingsTest.prefs().edit().putLong("LAST_PROMPT", first - 4 * DAY).commit();
		// The 10th call, 4 days on, is due: ShouldShow is set and LAUNCHES drops back to 0.
		RateDialogFragment.showIfDue(context, null);
		assertTrue(SettingsTest.prefs().getBoolean("ShouldShow", false));
		assertEquals(0, SettingsTest.prefs().getInt("LAUNCHES", -1));

		SettingsTest.prefs().edit().putBoolean("RATEDONE", true).commit();
		// Once rated, a launch leaves LAUNCHES at 0.
		RateDialogFragment.showIfDue(context, null);
		assertEquals("rated: not counted", 0, SettingsTest.prefs().getInt("LAUNCHES", -1));
	}

	/** The main screen with a rating due: its gift blinks; a tap on it shows the rate dialog. */
	private static AlertDialog giftDialog(final MainActivity activity) {
		final View gift = activity.findViewById(R.id.gift);
		assertEquals(View.VISIBLE, gift.getVisibility());
		assertNotNull("blinking", gift.getAnimation());
		gift.performClick();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void answer(final AlertDialog dialog, final int button) {
		dialog.getButton(button).performClick();
		Usb.idle();
	}

	/**
	 * Marks a rating as due before the main screen starts, so the gift shows at once.
	 */
	private static MainActivity due() {
		SettingsTest.prefs().edit().putBoolean("ShouldShow", true).commit();
		return Usb.start().get();
	}

	@Test
	public void giftBlinksWhenDueAndItsDialogRatesRemindsOrStopsAsking() {
		AlertDialog dialog = giftDialog(due());
		// The neutral (remind later) answer closes the dialog and keeps ShouldShow, so the gift
		// comes back next time.
		answer(dialog, AlertDialog.BUTTON_NEUTRAL);
		assertFalse(dialog.isShowing());
		assertTrue(SettingsTest.prefs().getBoolean("ShouldShow", false));

		final MainActivity rater = due();
		// Rate now opens this app's store page, records RATEDONE, clears ShouldShow and finishes
		// the activity.
		answer(giftDialog(rater), AlertDialog.BUTTON_POSITIVE);
		final Intent store = shadowOf(rater).getNextStartedActivity();
		assertEquals(Uri.parse("market://details?id=com.lorvivio.mobilescopes"), store.getData());
		assertTrue(SettingsTest.prefs().getBoolean("RATEDONE", false));
		assertFalse(SettingsTest.prefs().getBoolean("ShouldShow", true));
		assertTrue(rater.isFinishing());

		SettingsTest.prefs().edit().putBoolean("RATEDONE", false).commit();
		final MainActivity never = due();
		// Never stores 72 in VerCode and hides the gift, both on this screen and on the next
		// start.
		answer(giftDialog(never), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(72, SettingsTest.prefs().getInt("VerCode", 0));
		assertEquals(View.INVISIBLE, never.findViewById(R.id.gift).getVisibility());
		assertEquals(View.INVISIBLE, Usb.start().get().findViewById(R.id.gift).getVisibility());
	}

	@Test
	public void rateDialogFragmentRatesRemindsOrStopsAsking() {
		final MainActivity activity = Usb.start().get();
		final int[] buttons = { AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE };
		// Each button gets a fresh fragment under its own tag, in the order remind, never, rate.
		for (final int button : buttons) {
			new RateDialogFragment().show(activity.getFragmentManager(), "rate" + button);
			Usb.idle();
			answer((AlertDialog) ShadowDialog.getLatestDialog(), button);
		}
		assertEquals(72, SettingsTest.prefs().getInt("VerCode", 0));
		assertTrue(SettingsTest.prefs().getBoolean("RATEDONE", false));
		assertEquals(Uri.parse("market://details?id=com.lorvivio.mobilescopes"),
			shadowOf(activity).getNextStartedActivity().getData());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void upgradeOpensTheStorePageOrTheWebPageWhereNoStoreAnswers() {
		final MainActivity activity = Usb.start().get();
		activity.findViewById(R.id.upgrade_button).performClick();
		assertEquals(Uri.parse("market://details?id=com.example.scopespro"), shadowOf(activity).getNextStartedActivity().getData());

		final Uri web = noStoreOnlyABrowserFor("com.example.scopespro");
		activity.findViewById(R.id.upgrade_button).performClick();
		assertEquals(web, shadowOf(activity).getNextStartedActivity().getData());
	}

	/** No store app answers market links; a browser answers the store's web page of that app. */
	private static Uri noStoreOnlyABrowserFor(final String app) {
		// This intent must equal the web fallback intent for the resolver entry below to match it.
		final Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + app));
		final ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new android.content.pm.ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(web, browser);
		// With checkActivities on, starting an intent that nothing resolves throws
		// ActivityNotFoundException, so market links fail and only the registered browser answers.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		return web.getData();
	}

	@Test
	public void rateNowOpensTheWebPageWhereNoStoreAnswers() {
		final Uri web = noStoreOnlyABrowserFor("com.lorvivio.mobilescopes");
		final MainActivity rater = due();
		answer(giftDialog(rater), AlertDialog.BUTTON_POSITIVE);
		assertEquals(web, shadowOf(rater).getNextStartedActivity().getData());
		assertTrue(rater.isFinishing());

		final MainActivity activity = Usb.start().get();
		new RateDialogFragment().show(activity.getFragmentManager(), "rate");
		Usb.idle();
		answer((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(web, shadowOf(activity).getNextStartedActivity().getData());
		assertTrue(activity.isFinishing());
	}

	/**
	 * A 20 ms vertical swipe at x=100 through the midpoint; fromY greater than toY moves upward.
	 */
	private static void fling(final View view, final float fromY, final float toY) {
		final long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, (fromY + toY) / 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, toY, 0));
	}

	@Test
	public void onceRatedTheFeatureDialogShowsOnceAndLongClicksAndSwipesToggleTheButtons() {
		SettingsTest.prefs().edit().putBoolean("RATEDONE", true).commit();
		final MainActivity activity = Usb.startPreviewing();
		// With RATEDONE already set, the first start shows the new-feature dialog; a positive
		// answer records ADDED_FEATURE, and a later start shows none.
		final AlertDialog feature = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.new_feature_added), shadowOf(feature).getTitle().toString());
		answer(feature, AlertDialog.BUTTON_POSITIVE);
		assertTrue(SettingsTest.prefs().getBoolean("ADDED_FEATURE", false));
		ShadowAlertDialog.reset();
		Usb.start();
		assertNull("shown once", ShadowAlertDialog.getLatestAlertDialog());

		final View gallery = activity.findViewById(R.id.gallery_button);
		// A long click on rotate hides the gallery button, and one on color shows it again.
		activity.findViewById(R.id.rotate_button).performLongClick();
		assertEquals(View.INVISIBLE, gallery.getVisibility());
		activity.findViewById(R.id.color_button).performLongClick();
		assertEquals(View.VISIBLE, gallery.getVisibility());

		final View camera = activity.findViewById(R.id.camera_view);
		// Each upward fling toggles the gallery button. A downward fling after the third upward
		// one leaves it visible.
		fling(camera, 400, 50);
		assertEquals(View.INVISIBLE, gallery.getVisibility());
		fling(camera, 400, 50);
		assertEquals(View.VISIBLE, gallery.getVisibility());
		fling(camera, 400, 50);
		fling(camera, 50, 400);
		assertEquals(View.VISIBLE, gallery.getVisibility());
	}
}
