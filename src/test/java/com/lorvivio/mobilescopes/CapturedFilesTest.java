/*
 * Builds picture and movie files in the public MScopes folders, opens the Captured Files screen
 * (MainTab) and checks listing order, thumbnails, view, share and delete intents, ad rows, and the
 * gallery button's permission flow. Each fixture file is a 160x120 JPEG. Screens are built after
 * Usb.newProcess() so they start without earlier state.
 */
package com.lorvivio.mobilescopes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.serenegiant.camera.UVCCameraHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CapturedFilesTest {
	/**
	 * mkdirs is needed because the test may create a folder that does not exist yet. The same
	 * 160x120 JPEG bytes are written whatever the extension.
	 */
	private static File file(final String type, final String name) throws Exception {
		final File dir = new File(Environment.getExternalStoragePublicDirectory(type), "MScopes");
		dir.mkdirs();
		final File file = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	/** The Captured Files screen on a tab, and that tab's list. */
	private static ListView tab(final MainTab screen, final int index) {
		// Tab switching happens through the TabHost, and Usb.idle() lets the fragment transaction
		// run before its view is looked up. Tab index 0 is tagged "tab1".
		screen.<android.widget.TabHost>findViewById(android.R.id.tabhost).setCurrentTab(index);
		Usb.idle();
		return screen.getSupportFragmentManager().findFragmentByTag("tab" + (index + 1)).getView().findViewById(android.R.id.list);
	}

	private static View row(final ListView list, final int position) {
		// A null convertView makes the adapter inflate a new row each time.
		return list.getAdapter().getView(position, null, list);
	}

	private static MainTab screen() {
		Usb.newProcess();
		return Robolectric.buildActivity(MainTab.class).setup().get();
	}

	@Test
	public void galleryButtonAsksStorageOpensTheScreenAndReopensTheCameraOnReturn() {
		final ActivityController<MainActivity> controller = Usb.start();
		final MainActivity activity = controller.get();
		Usb.attach(Usb.uvcCamera("cam"), true);
		// The gallery button is pressed only once preview is running, so the return path below has
		// to reopen a live camera.
		Usb.waitFor(() -> Usb.camera(activity).isPreviewing());
		activity.findViewById(R.id.gallery_button).performClick();
		// Without the storage grant, the first press only starts the permission request;
		// Robolectric records that as an activity started with ACTION_REQUEST_PERMISSIONS.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
		PhotoTest.grantStorage();
		activity.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
			new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals(MainTab.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// Leaving and returning to the activity releases the camera; the 200 ms idle lets the
		// delayed reopen run before the new handler is fetched.
		controller.pause().stop();
		controller.start().resume();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		final UVCCameraHandler reopened = Usb.camera(activity);
		Usb.waitFor(reopened::isPreviewing);

		// With storage already granted, the press goes straight to MainTab.
		activity.findViewById(R.id.gallery_button).performClick();
		assertEquals(MainTab.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void imagesAreListedNewestFirstWithThumbnailsAndOpenOrShare() throws Exception {
		Usb.newProcess();
		// The files are written out of name order, so the expected order comes from the names,
		// with the name that sorts last listed first.
		for (final String name : new String[] { "2026-01-02.jpg", "2026-01-03.jpg", "2026-01-01.jpg" }) {
			file(Environment.DIRECTORY_PICTURES, name);
		}
		final MainTab screen = screen();
		final ListView list = tab(screen, 0);
		assertEquals(3, list.getCount());
		final View newest = row(list, 0);
		assertEquals("2026-01-03.jpg", ((TextView) newest.findViewById(R.id.FilePath1)).getText().toString());
		assertEquals("2026-01-01.jpg", list.getItemAtPosition(2));
		final Bitmap thumbnail = ((BitmapDrawable) ((ImageView) newest.findViewById(R.id.Thumbnail1)).getDrawable()).getBitmap();
		// The thumbnail is half of the 160x120 fixture on each side: 80x60.
		assertEquals(80, thumbnail.getWidth());
		assertEquals(60, thumbnail.getHeight());
		assertTrue(SettingsTest.prefs().getBoolean("ImageVideoFilesCreated", false));

		// A click on either the name or the thumbnail opens the same content URI with read
		// permission granted to the viewer.
		for (final int id : new int[] { R.id.FilePath1, R.id.Thumbnail1 }) {
			newest.findViewById(id).performClick();
			final Intent view = shadowOf(screen).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(Uri.parse("content://com.lorvivio.mobilescopes.provider/pictures/2026-01-03.jpg"), view.getData());
			assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		}
		newest.findViewById(R.id.share_button).performClick();
		final Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/*", share.getType());
		assertEquals(Uri.parse("content://com.lorvivio.mobilescopes.provider/pictures/2026-01-03.jpg"),
			share.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	private static AlertDialog delete(final ListView list) {
		row(list, 0).findViewById(R.id.delete_button).performClick();
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Confirm Delete?", shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	/**
	 * Usb.idle() lets the list update that a button posts run before the caller checks files or
	 * counts.
	 */
	private static void answer(final AlertDialog dialog, final int button) {
		dialog.getButton(button).performClick();
		Usb.idle();
	}

	@Test
	public void deleteAsksThenYesDeletesNoKeepsDontAskStopsAsking() throws Exception {
		Usb.newProcess();
		final File a = file(Environment.DIRECTORY_MOVIES, "a.mp4"), b = file(Environment.DIRECTORY_MOVIES, "b.mp4");
		final File c = file(Environment.DIRECTORY_MOVIES, "c.mp4");
		final ListView list = tab(screen(), 1);
		assertEquals("c.mp4", list.getItemAtPosition(0));
		// No keeps c.mp4, Yes deletes it and the list shrinks from 3 to 2.
		answer(delete(list), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(c.exists());
		answer(delete(list), AlertDialog.BUTTON_POSITIVE);
		assertFalse(c.exists());
		assertEquals(2, list.getCount());
		assertEquals("b.mp4", list.getItemAtPosition(0));
		// The neutral answer keeps b.mp4 but stops the dialog from being asked again. The next
		// delete press shows no new dialog (the latest is still the same one) and deletes b.mp4 at
		// once, leaving only a.mp4.
		answer(delete(list), AlertDialog.BUTTON_NEUTRAL);
		assertTrue(b.exists());
		final AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
		row(list, 0).findViewById(R.id.delete_button).performClick();
		assertSame(asked, ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(b.exists());
		assertEquals(1, list.getCount());
		assertTrue(a.exists());
	}

	@Test
	public void anAdRowBoundAgainKeepsOneAd() throws Exception {
		Usb.newProcess();
		// Eight files per folder make each list long enough to contain a row of view type 1, which
		// the loop below looks for.
		for (int i = 0; i < 8; i++) {
			file(Environment.DIRECTORY_PICTURES, i + ".jpg");
			file(Environment.DIRECTORY_MOVIES, i + ".mp4");
		}
		final MainTab screen = screen();
		for (int index = 0; index < 2; index++) {
			final ListView list = tab(screen, index);
			int spacer = 0;
			while (list.getAdapter().getItemViewType(spacer) != 1) spacer++;
			final ViewGroup ad = (ViewGroup) row(list, spacer);
			// Binding the ad row again with itself as convertView must not add a second child.
			list.getAdapter().getView(spacer, ad, list);
			assertEquals("tab " + index, 1, ad.getChildCount());
		}
	}

	@Test
	public void videosAreListedAndOpenedAndAMissingFolderGivesAnEmptyTab() throws Exception {
		Usb.newProcess();
		file(Environment.DIRECTORY_MOVIES, "1.mp4");
		file(Environment.DIRECTORY_MOVIES, "2.mp4");
		final MainTab screen = screen();
		final ListView videos = tab(screen, 1);
		assertEquals("2.mp4", videos.getItemAtPosition(0));
		final View row = row(videos, 1);
		// Video rows get a BitmapDrawable whose bitmap is null, not a decoded thumbnail.
		assertNull(((BitmapDrawable) ((ImageView) row.findViewById(R.id.Thumbnail1)).getDrawable()).getBitmap());
		row.findViewById(R.id.FilePath1).performClick();
		assertEquals(Uri.parse("content://com.lorvivio.mobilescopes.provider/movies/1.mp4"),
			shadowOf(screen).getNextStartedActivity().getData());
		// No pictures folder exists in this test, so the pictures tab gets no adapter at all.
		assertNull(tab(screen, 0).getAdapter());
	}
}
