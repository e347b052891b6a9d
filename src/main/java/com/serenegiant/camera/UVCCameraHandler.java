package com.serenegiant.camera;

import android.app.Activity;

import com.serenegiant.widget.CameraView;

/**
 * The concrete camera handler: createHandler starts a CameraThread, which builds this handler on
 * its own looper.
 */
public class UVCCameraHandler extends AbsCameraHandler {

	/**
	 * encoderType 1 records through VideoEncoder, 2 through FrameEncoder, others through
	 * SurfaceEncoder; format is the preview frame format (0 YUYV, 1 MJPEG).
	 */
	public static UVCCameraHandler createHandler(final Activity parent, final CameraView cameraView,
			final int encoderType, final int width, final int height, final int format) {
		final CameraThread thread = new CameraThread(UVCCameraHandler.class, parent, cameraView,
			encoderType, width, height, format, 1.0f);
		thread.start();
		return (UVCCameraHandler) thread.getHandler();
	}

	protected UVCCameraHandler(final CameraThread thread) {
		super(thread);
	}

	@Override
	public void startPreview(final Object surface) {
		super.startPreview(surface);
	}

	@Override
	public void captureStill() {
		super.captureStill();
	}
}
