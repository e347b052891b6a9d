/*
 * Checks how the main screen reacts to USB devices and to camera controls. A permitted camera is
 * opened and previewed. An unpermitted one triggers a permission request whose answer decides. A
 * non-camera device is ignored. The USB button picks among listed cameras and closes an open one,
 * and unplugging resets the screen. Rotation, the limits of volume-key zoom and the camera's fate
 * across stop, start and destroy are covered too, with camera-thread results awaited through
 * Usb.waitFor.
 */
package com.lorvivio.mobilescopes;

import static com.lorvivio.mobilescopes.StartTest.imageOf;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Matrix;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import com.serenegiant.camera.UVCCameraHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UsbCameraTest {
	/**
	 * The preview layout means an opened camera, the on image on the USB button, the four camera
	 * controls shown and no large banner view.
	 */
	private static void assertPreviewLayout(final MainActivity activity) {
		assertTrue(Usb.camera(activity).isOpened());
		assertEquals(R.drawable.on_btn641q, imageOf(activity.findViewById(R.id.usb_refresh_button)));
		for (final int id : new int[] { R.id.image_capture_button, R.id.video_rec_button, R.id.rotate_button, R.id.color_button }) {
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		}
		assertNull(activity.findViewById(R.id.adViewLargeBanner));
	}

	@Test
	public void pluggingInACameraWithPermissionShowsItsPreview() {
		final MainActivity activity = Usb.startPreviewing();
		assertEquals("USB Camera Attached", ShadowToast.getTextOfLatestToast());
		assertPreviewLayout(activity);
	}

	@Test
	public void permissionIsAskedFirstAndItsAnswerDecides() throws Exception {
		final MainActivity activity = Usb.start().get();
		final UsbDevice device = Usb.uvcCamera("cam");
		Usb.attach(device, false);
		// Rebuilding the request with FLAG_NO_CREATE returns the existing PendingIntent or null,
		// so a non-null result proves the app asked. The action and package must match the app's
		// own request.
		final PendingIntent request = PendingIntent.getBroadcast(activity, 0,
			new Intent("com.serenegiant.USB_PERMISSION").setPackage(activity.getPackageName()),
			PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_NO_CREATE);
		assertNotNull("permission asked", request);

		// Sending it with a granted extra of false stands for the system's refusal: the camera
		// stays closed and the controls stay hidden.
		request.send(activity, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
			.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
		Usb.idle();
		assertFalse(Usb.camera(activity).isOpened());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.image_capture_button).getVisibility());

		// The manager reports the device as permitted before the granted answer arrives, as the
		// system would.
		shadowOf(Usb.manager()).addOrUpdateUsbDevice(device, true);
		request.send(activity, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
			.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
		Usb.idle();
		Usb.waitFor(() -> Usb.camera(activity).isPreviewing());
		assertPreviewLayout(activity);
	}

	@Test
	public void aDeviceThatIsNoCameraIsIgnored() {
		final MainActivity activity = Usb.start().get();
		// A device with these class codes is not taken as a camera: no toast appears and nothing
		// opens.
		Usb.attach(Usb.device("disk", 0, 0, 8, 6), true);
		assertNull(ShadowToast.getTextOfLatestToast());
		assertFalse(Usb.camera(activity).isOpened());
	}

	@Test
	public void usbButtonChoosesAmongTheDevicesThenClosesTheCamera() {
		final MainActivity activity = Usb.start().get();
		final UsbDevice first = Usb.uvcCamera("first"), second = Usb.uvcCamera("second");
		// The devices are listed in the manager without any broadcast, so only the USB button
		// finds them. Its chooser shows each device by product name, with "second" at position 1.
		shadowOf(Usb.manager()).addOrUpdateUsbDevice(first, true);
		shadowOf(Usb.manager()).addOrUpdateUsbDevice(second, true);
		activity.findViewById(R.id.usb_refresh_button).performClick();
		final AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, chooser.getListView().getCount());
		assertEquals("second", chooser.getListView().getItemAtPosition(1));
		shadowOf(chooser).clickOnItem(1);
		Usb.idle();
		final UVCCameraHandler camera = Usb.camera(activity);
		Usb.waitFor(camera::isPreviewing);
		// isEqual confirms that the handler opened the chosen device; a second click on the USB
		// button then closes it.
		assertTrue(camera.isEqual(second));
		assertPreviewLayout(activity);

		activity.findViewById(R.id.usb_refresh_button).performClick();
		Usb.waitFor(() -> !camera.isOpened());
	}

	@Test
	public void unpluggingResetsTheScreen() {
		final MainActivity activity = Usb.startPreviewing();
		final UVCCameraHandler camera = Usb.camera(activity);
		// A device built again with the same name has the same path as the one that was attached.
		Usb.detach(Usb.uvcCamera("cam"));
		assertFalse(camera.isOpened());
		assertEquals("USB Camera Detached", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.redousb641q, imageOf(activity.findViewById(R.id.usb_refresh_button)));
		assertEquals(R.drawable.note_cnnt_16t9, imageOf(activity.findViewById(R.id.frame_image)));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.image_capture_button).getVisibility());
	}

	@Test
	public void rotateTurnsTheViewAndVolumeKeysZoomWithinBounds() {
		final MainActivity activity = Usb.startPreviewing();
		final TextureView view = activity.findViewById(R.id.camera_view);
		activity.findViewById(R.id.rotate_button).performClick();
		// Each rotate click toggles the view between 180 and 0 degrees.
		assertEquals(180f, view.getRotation(), 0);
		activity.findViewById(R.id.rotate_button).performClick();
		assertEquals(0f, view.getRotation(), 0);

		final TextView zoom = activity.findViewById(R.id.textViewZoom);
		final float[] values = new float[9];
		// Volume up raises digital zoom in steps of 0.1 from 1.0, and the texture transform's X
		// scale follows it. Forty more presses stop at 3.9 instead of 5.1, and forty down presses
		// stop at 0.8 instead of -0.1, so both bounds hold.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null));
		assertEquals("Digital Zoom: +1.1X", zoom.getText().toString());
		view.getTransform(new Matrix()).getValues(values);
		assertEquals(1.1f, values[Matrix.MSCALE_X], 0.001f);
		for (int i = 0; i < 40; i++) activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null);
		assertEquals("Digital Zoom: +3.9X", zoom.getText().toString());
		for (int i = 0; i < 40; i++) activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null);
		assertEquals("Digital Zoom: +0.8X", zoom.getText().toString());
	}

	@Test
	public void stopClosesTheCameraStartKeepsWorkingDestroyReleases() {
		final ActivityController<MainActivity> controller = Usb.start();
		final MainActivity activity = controller.get();
		Usb.attach(Usb.uvcCamera("cam"), true);
		final UVCCameraHandler camera = Usb.camera(activity);
		Usb.waitFor(camera::isPreviewing);

		// Stopping closes the camera and hides the controls. After start and resume, the test
		// reopens the camera through the USB button and the chooser's first item, on the same
		// handler object.
		controller.pause().stop();
		Usb.waitFor(() -> !camera.isOpened());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.image_capture_button).getVisibility());
		controller.start().resume();
		Usb.idle();
		activity.findViewById(R.id.usb_refresh_button).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Usb.idle();
		Usb.waitFor(camera::isPreviewing);

		// Destroy ends the handler's looper thread, not only the camera.
		controller.pause().stop().destroy();
		Usb.waitFor(() -> !camera.getLooper().getThread().isAlive());
	}
}
