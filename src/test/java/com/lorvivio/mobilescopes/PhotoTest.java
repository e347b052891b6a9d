/*
 * Checks still capture from the main screen: each press saves one more JPEG the size of the camera
 * view and hands it to the media scanner. Storage permission is asked before the first save, and
 * the date and notes are drawn into the image only when the date/time setting is on. Photos are
 * found by listing the public pictures MScopes folder, and Usb.drain lets the camera handler
 * finish saving before any file is checked.
 */
package com.lorvivio.mobilescopes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
	static File[] files(final String type) {
		final File[] files = new File(Environment.getExternalStoragePublicDirectory(type), "MScopes").listFiles();
		// listFiles returns null when the folder does not exist yet, so that case counts as no
		// files.
		return files == null ? new File[0] : files;
	}

	static void grantStorage() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	private static File capture(final MainActivity activity) {
		final int before = files(Environment.DIRECTORY_PICTURES).length;
		activity.findViewById(R.id.image_capture_button).performClick();
		Usb.drain(Usb.camera(activity));
		final File[] after = files(Environment.DIRECTORY_PICTURES);
		assertEquals(before + 1, after.length);
		// After sorting, the new photo is taken to be the one whose path sorts last.
		Arrays.sort(after);
		return after[after.length - 1];
	}

	@Test
	public void photoPressesSaveDistinctScannedJpegsOfTheViewSize() {
		grantStorage();
		final MainActivity activity = Usb.startPreviewing();
		final File first = capture(activity), second = capture(activity);
		assertNotEquals(first, second);
		Usb.drain(Usb.camera(activity)); // the media scan that handling the last capture queued
		final View view = activity.findViewById(R.id.camera_view);
		for (final File photo : new File[] { first, second }) {
			assertTrue(photo.getName().endsWith(".jpg"));
			final Bitmap decoded = BitmapFactory.decodeFile(photo.getPath());
			// The saved image matches the camera view's size, not a fixed preview size.
			assertEquals(view.getWidth(), decoded.getWidth());
			assertEquals(view.getHeight(), decoded.getHeight());
			assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(photo.getPath()));
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void storagePermissionIsAskedBeforeCapturing() {
		final MainActivity activity = Usb.startPreviewing();
		activity.findViewById(R.id.image_capture_button).performClick();
		assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
			shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		// Request code 1 is the one the activity handles; a denial must leave the folder empty.
		activity.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
			new int[] { PackageManager.PERMISSION_DENIED });
		Usb.drain(Usb.camera(activity));
		assertEquals(0, files(Environment.DIRECTORY_PICTURES).length);

		grantStorage();
		activity.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
			new int[] { PackageManager.PERMISSION_GRANTED });
		Usb.drain(Usb.camera(activity));
		assertEquals(1, files(Environment.DIRECTORY_PICTURES).length);
		assertEquals("date/time setting off: no date", 0, brightPixels(files(Environment.DIRECTORY_PICTURES)[0], false));
	}

	/**
	 * Counts pixels with red above 128 in the 15 rows from height-40 to height-26. The right band
	 * runs from six tenths of the width to the edge, and the left band from x=10 to a third of the
	 * width; for a 640-wide image that gives 384..639 and 10..212.
	 */
	private static int brightPixels(final File photo, final boolean left) {
		final Bitmap image = BitmapFactory.decodeFile(photo.getPath());
		int count = 0;
		for (int y = image.getHeight() - 40; y < image.getHeight() - 25; y++) {
			for (int x = left ? 10 : image.getWidth() * 6 / 10; x < (left ? image.getWidth() / 3 : image.getWidth()); x++) {
				if (Color.red(image.getPixel(x, y)) > 128) count++;
			}
		}
		return count;
	}

	/**
	 * NATIVE graphics makes drawn text produce real pixels for brightPixels to count.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void dateAndNotesAreDrawnOnlyWhenTheSettingIsOn() {
		grantStorage();
		// SP_NOTE3 in the ColorData preferences supplies the notes text that the left band is
		// expected to show.
		RuntimeEnvironment.getApplication().getSharedPreferences("ColorData", Context.MODE_PRIVATE).edit()
			.putString("SP_NOTE3", "NOTE NOTE NOTE").commit();
		final MainActivity activity = Usb.startPreviewing();
		final File plain = capture(activity);
		assertEquals(0, brightPixels(plain, false) + brightPixels(plain, true));

		final AlertDialog settings = SettingsTest.openSettings(activity);
		// Ticking the date/time box and pressing OK turns the stamp on, so both the date band and
		// the notes band gain bright pixels.
		settings.findViewById(R.id.cb_date_time).performClick();
		settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		final File stamped = capture(activity);
		assertTrue("date", brightPixels(stamped, false) > 0);
		assertTrue("notes", brightPixels(stamped, true) > 0);
	}
}
