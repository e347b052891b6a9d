/*
 * Checks video recording on a previewing UVC camera, first through the main screen's record button
 * and its permission requests, then through handlers built directly with encoder types 0 and 2.
 * Each test starts previewing with the Usb helpers and drains the camera thread before it reads
 * isRecording. It then finds the finished file among PhotoTest.files of the Movies directory.
 * Recording needs real time to pass, so record() and Usb.waitFor block the test thread while they
 * idle the main looper.
 */
package com.lorvivio.mobilescopes;

import static com.lorvivio.mobilescopes.StartTest.imageOf;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import android.view.Surface;

import com.serenegiant.camera.UVCCameraHandler;
import com.serenegiant.widget.UVCCameraTextureView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
	/**
	 * Spins for millis of wall-clock time, because the encoder works on its own threads. Each pass
	 * advances the paused main looper's clock by 70 ms, so callbacks posted to the main thread
	 * keep running meanwhile.
	 */
	private static void record(final long millis) {
		final long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(70));
		}
	}

	@Test
	public void recordButtonAsksPermissionsThenStartsAndStops() {
		final MainActivity activity = Usb.startPreviewing();
		final UVCCameraHandler camera = Usb.camera(activity);
		// With audio not yet granted, the first click only asks for RECORD_AUDIO, and the denial
		// answered under request code 2 leaves recording off.
		activity.findViewById(R.id.video_rec_button).performClick();
		assertArrayEquals(new String[] { Manifest.permission.RECORD_AUDIO },
			shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		activity.onRequestPermissionsResult(2, new String[] { Manifest.permission.RECORD_AUDIO },
			new int[] { PackageManager.PERMISSION_DENIED });
		Usb.drain(camera);
		assertFalse(camera.isRecording());

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		activity.findViewById(R.id.video_rec_button).performClick();
		// Once audio is granted, the next click asks for storage instead, and answering request
		// code 2 again leaves storage as the last request.
		assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
			shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		activity.onRequestPermissionsResult(2, new String[] { Manifest.permission.RECORD_AUDIO },
			new int[] { PackageManager.PERMISSION_GRANTED });
		assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
			shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		PhotoTest.grantStorage();
		// Recording starts only after storage is granted in the shell and answered under request
		// code 1, and the check waits until the camera thread has handled it.
		activity.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
			new int[] { PackageManager.PERMISSION_GRANTED });
		Usb.drain(camera);
		assertTrue(camera.isRecording());
		assertEquals(R.drawable.nyrecord641q, imageOf(activity.findViewById(R.id.video_rec_button)));
		record(1000);

		activity.findViewById(R.id.video_rec_button).performClick();
		assertEquals(R.drawable.nrecord641q, imageOf(activity.findViewById(R.id.video_rec_button)));
		Usb.drain(camera);
		assertFalse(camera.isRecording());
		final File[] videos = PhotoTest.files(Environment.DIRECTORY_MOVIES);
		assertEquals(1, videos.length);
		assertTrue(videos[0].getName().endsWith(".mp4"));
		// The media scanner's callback comes through the main looper, so each poll idles it for
		// 200 ms; the file's length is checked only after its path has been scanned.
		Usb.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			return ShadowMediaScannerConnection.getSavedPaths().contains(videos[0].getPath());
		});
		assertTrue(videos[0].length() > 0);
	}

	/** Records with a handler of that encoder type on the camera the main screen opened. */
	private static File recordWith(final int encoderType) throws Exception {
		PhotoTest.grantStorage();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		final MainActivity activity = Usb.startPreviewing();
		// The activity's handler is closed first because the new handler opens the same control
		// block that the main screen kept.
		Usb.camera(activity).close();
		final UVCCameraTextureView view = activity.findViewById(R.id.camera_view);
		final UVCCameraHandler camera = UVCCameraHandler.createHandler(activity, view, encoderType, 640, 480, 1);
		camera.open(Usb.controlBlock(activity));
		camera.startPreview(new Surface(view.getSurfaceTexture()));
		camera.startRecording();
		Usb.drain(camera);
		assertTrue(camera.isRecording());
		record(500);
		// release() ends the recording, but the file can still be empty right after, so the helper
		// waits for a non-zero length.
		camera.release();
		final File[] videos = PhotoTest.files(Environment.DIRECTORY_MOVIES);
		assertEquals(1, videos.length);
		Usb.waitFor(() -> videos[0].length() > 0);
		return videos[0];
	}

	@Test
	public void surfaceEncoderRecordsAFile() throws Exception {
		assertTrue(recordWith(0).getName().endsWith(".mp4"));
	}

	@Test
	public void frameEncoderRecordsTheCameraFrames() throws Exception {
		// the camera's luma ramp (a byte one more than the last, 255 times) is in the file; silence is not
		final byte[] data = Files.readAllBytes(recordWith(2).toPath());
		int run = 0;
		// run counts neighbouring bytes whose difference, cast back to a byte, is 1, and falls to
		// 0 on any other step. The cast wraps, so 0xFF followed by 0x00 still counts. Bytes 5, 6,
		// 7, 9 give run 1, 2, then 0. The loop stops as soon as run reaches 255.
		for (int i = 1; i < data.length && run < 255; i++) run = (byte) (data[i] - data[i - 1]) == 1 ? run + 1 : 0;
		assertEquals(255, run);
	}
}
