/*
 * Feeds overlay mode codes to a camera thread built directly for UVCCameraHandler and checks the
 * overlay, rotation, PNG and extended-mode flags that each code leaves. MuxerWrapper.extendedMode
 * is a static flag, so every case sets it again through setOverlayMode.
 */
package com.serenegiant.camera;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.serenegiant.media.MuxerWrapper;
import com.serenegiant.widget.UVCCameraTextureView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OverlayModeTest {
	@Test
	public void codesSetOverlayRotationFormatAndExtendedMode() {
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final AbsCameraHandler.CameraThread thread = new AbsCameraHandler.CameraThread(UVCCameraHandler.class,
			activity, new UVCCameraTextureView(activity, null), 1, 640, 480, 1, 1f);
		// code -> overlay, rotated, png, extended
		final int[][] cases = { { 0, 1, 0, 0, 0 }, { 1, 1, 1, 0, 0 }, { 2, 1, 0, 1, 0 }, { 3, 1, 1, 1, 0 },
			{ 10, 0, 0, 0, 0 }, { 11, 0, 1, 0, 0 }, { 12, 0, 0, 1, 0 }, { 13, 0, 1, 1, 0 },
			{ 101, 1, 1, 0, 1 }, { 112, 0, 0, 1, 1 }, { 5, 0, 0, 1, 0 }, { 199, 0, 0, 1, 0 } };
		// Codes 101 and 112 give the same first three flags as codes 1 and 12, with extended mode
		// added. Codes 5 and 199 both end with PNG only, no overlay and no rotation.
		for (final int[] c : cases) {
			thread.setOverlayMode(c[0]);
			final String code = "code " + c[0];
			assertEquals(code, c[1] == 1, thread.overlayEnabled);
			assertEquals(code, c[2] == 1, thread.rotated);
			assertEquals(code, c[3] == 1, thread.usePng);
			assertEquals(code, c[4] == 1, MuxerWrapper.extendedMode);
		}
	}
}
