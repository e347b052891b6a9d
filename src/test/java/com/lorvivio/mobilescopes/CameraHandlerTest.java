/*
 * Drives the camera handler's public calls on the camera that the main screen opened, then checks
 * device values, stored preferences and callback order. Each change is queued on the handler, so
 * every check first calls Usb.drain(camera). Expected numbers are derived from the defaults listed
 * in the first test.
 */
package com.lorvivio.mobilescopes;

import static org.junit.Assert.*;

import android.graphics.SurfaceTexture;

import com.serenegiant.camera.UVCCameraHandler;
import com.serenegiant.usb.UVCCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The camera handler's public calls, on the camera the main screen opened. */
@RunWith(RobolectricTestRunner.class)
public class CameraHandlerTest {
	private static int[] values(final UVCCamera device) {
		return new int[] { device.getBrightness(), device.getContrast(), device.getHue(), device.getSaturation(),
			device.getSharpness(), device.getGamma(), device.getWhiteBlance() };
	}

	/**
	 * Applies colour preset index, waits for the handler to finish, then reads all seven device
	 * values in the order used by values().
	 */
	private static int[] preset(final UVCCameraHandler camera, final int index) {
		camera.changeColorSync(index);
		Usb.drain(camera);
		return values(Usb.device(camera));
	}

	@Test
	public void colourPresetsFallBackToOffsetsFromTheDefaults() {
		// A stored SP_HUE3 replaces only preset 3's hue; every other value in that slot falls back
		// to an offset from the defaults.
		SettingsTest.prefs().edit().putInt("SP_HUE3", 11).commit();
		final UVCCameraHandler camera = Usb.camera(Usb.startPreviewing());
		// defaults: brightness 50, contrast 32, hue 50, saturation 64, sharpness 40, gamma 100, white balance 46
		assertArrayEquals(new int[] { 62, 42, 60, 76, 50, 100, 46 }, preset(camera, 1));
		assertArrayEquals(new int[] { 58, 37, 50, 72, 46, 100, 46 }, preset(camera, 2));
		// Preset 3 is brightness 50+5 = 55, contrast unchanged at 32, hue 11 from the stored key,
		// then saturation 67 and sharpness 43 (each +3).
		assertArrayEquals(new int[] { 55, 32, 11, 67, 43, 100, 46 }, preset(camera, 3));
		camera.changeWB(90);
		// Index 4 restores the first six defaults but keeps the white balance of 90 set just
		// before; index 9 gives the same result.
		assertArrayEquals(new int[] { 50, 32, 50, 64, 40, 100, 90 }, preset(camera, 4));
		assertArrayEquals(new int[] { 50, 32, 50, 64, 40, 100, 90 }, preset(camera, 9));
	}

	@Test
	public void defaultsAndPresetSlotsAreStoredAndCleared() {
		final UVCCameraHandler camera = Usb.camera(Usb.startPreviewing());
		camera.changeBright(1);
		camera.changeHue(2);
		// The stored slots come from the defaults, not the current brightness 1 and hue 2. Slot
		// 3's hue is 40, which is the default 50 minus 10.
		camera.getDefaultColor();
		Usb.drain(camera);
		final String[] keys = { "SP_BRIGHT", "SP_CONTRST", "SP_HUE", "SP_SATURATN", "SP_SHARP", "SP_GAMMA", "SP_WB" };
		final int[][] stored = { { 62, 42, 60, 76, 50, 100, 46 }, { 58, 37, 50, 72, 46, 100, 46 }, { 55, 32, 40, 67, 43, 100, 46 } };
		for (int slot = 1; slot <= 3; slot++) {
			for (int k = 0; k < keys.length; k++) {
				assertEquals(keys[k] + slot, stored[slot - 1][k], SettingsTest.prefs().getInt(keys[k] + slot, -1));
			}
		}
		assertTrue(SettingsTest.prefs().getBoolean("SP_DEF_COLOR_DONE", false));
		// The defaults reported afterwards are unchanged by the earlier changeBright(1).
		assertEquals(50, camera.getdBrightness());
		assertEquals(46, camera.getdWB());

		camera.changeSaturatn(5);
		// Resetting slot 2 stores the default saturation 64 rather than the preset's 72, and it
		// also applies 64 to the device, replacing the 5 set just before.
		camera.resetPresetX(2);
		Usb.drain(camera);
		assertEquals(64, SettingsTest.prefs().getInt("SP_SATURATN2", -1));
		assertEquals(64, Usb.device(camera).getSaturation());

		camera.resetAllPresets();
		Usb.drain(camera);
		// resetAllPresets removes the slot keys instead of overwriting them.
		for (final String key : keys) assertFalse(key, SettingsTest.prefs().contains(key + 1));
	}

	@Test
	public void singleControlsSetReadAndReset() {
		final UVCCameraHandler camera = Usb.camera(Usb.startPreviewing());
		camera.changeBright(11);
		camera.changeContrst(12);
		camera.changeHue(13);
		camera.changeSaturatn(14);
		camera.changeSharp(15);
		camera.changeGamma(16);
		camera.changeWB(17);
		Usb.drain(camera);
		assertArrayEquals(new int[] { 11, 12, 13, 14, 15, 16, 17 }, values(Usb.device(camera)));
		camera.resetColor();
		Usb.drain(camera);
		// resetColor restores the first six defaults, but white balance stays at the 17 set above.
		assertArrayEquals(new int[] { 50, 32, 50, 64, 40, 100, 17 }, values(Usb.device(camera)));

		// setValue returns the value now held, and resetValue returns the default it restored.
		assertEquals(70, camera.setValue(UVCCamera.PU_BRIGHTNESS, 70));
		assertEquals(70, camera.getValue(UVCCamera.PU_BRIGHTNESS));
		assertEquals(50, camera.resetValue(UVCCamera.PU_BRIGHTNESS));
		assertEquals(60, camera.setValue(UVCCamera.PU_CONTRAST, 60));
		assertEquals(32, camera.resetValue(UVCCamera.PU_CONTRAST));
		assertTrue(camera.checkSupportFlag(UVCCamera.PU_BRIGHTNESS | UVCCamera.PU_CONTRAST));
		assertFalse(camera.checkSupportFlag(0x100));
		// getValue accepts only brightness and contrast; any other flag is expected to throw
		// IllegalStateException.
		try {
			camera.getValue(0x04);
			fail("only brightness and contrast are read");
		} catch (final IllegalStateException expected) {
		}
		assertEquals(640, camera.getWidth());
		assertEquals(480, camera.getHeight());
		assertTrue(camera.getSuppSize().contains("640x480"));
		assertTrue(camera.isEqual(Usb.uvcCamera("cam")));
		assertFalse(camera.isEqual(Usb.uvcCamera("other")));
	}

	@Test
	public void callbacksReportOpenPreviewCloseAndErrors() {
		final MainActivity activity = Usb.start().get();
		final UVCCameraHandler camera = Usb.camera(activity);
		final List<String> events = new ArrayList<>();
		// Records each callback as a short word so the whole sequence can be compared at once.
		camera.addCallback(new com.serenegiant.camera.UVCCameraHandler.CameraCallback() {
			public void onOpen() { events.add("open"); }
			public void onClose() { events.add("close"); }
			public void onStartPreview() { events.add("preview"); }
			public void onStopPreview() { events.add("stop"); }
			public void onStartRecording() { events.add("record"); }
			public void onStopRecording() { events.add("recorded"); }
			public void onError(final Exception e) { events.add("error"); }
		});
		Usb.attach(Usb.uvcCamera("cam"), true);
		Usb.drain(camera);
		// opened again while previewing: the old camera stops and closes, the new one previews
		camera.open(Usb.controlBlock(activity));
		camera.startPreview(new SurfaceTexture(0));
		Usb.drain(camera);
		// Detaching the previewing camera is expected to give stop and close, and open(null) then
		// reports error.
		Usb.detach(Usb.uvcCamera("cam"));
		camera.open(null);
		Usb.drain(camera);
		assertEquals(Arrays.asList("open", "preview", "stop", "close", "open", "preview", "stop", "close", "error"), events);
		assertFalse(camera.isOpened());
	}
}
