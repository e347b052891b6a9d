/*
 * Stand-in for the USB camera library's UVCCameraTextureView (com.serenegiant.widget): a
 * TextureView that keeps its aspect ratio, has a SurfaceTexture for the camera once resumed (where
 * the host hasn't made one), and hands each frame it shows to a VideoEncoder set on it.
 */
package com.serenegiant.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

import com.serenegiant.media.MediaEncoder;
import com.serenegiant.media.VideoEncoder;

public class UVCCameraTextureView extends TextureView implements CameraView {
	private static final long FRAME_INTERVAL_MS = 1000 / 15;
	private double aspectRatio = -1;
	private volatile VideoEncoder videoEncoder;

	public UVCCameraTextureView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	/** width / height to keep when measured. */
	public void setAspectRatio(final double ratio) {
		aspectRatio = ratio;
		requestLayout();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final int width = getMeasuredWidth(), height = getMeasuredHeight();
		if (aspectRatio <= 0 || width == 0 || height == 0) return;
		if (width > height * aspectRatio) {
			setMeasuredDimension((int) Math.round(height * aspectRatio), height);
		} else {
			setMeasuredDimension(width, (int) Math.round(width / aspectRatio));
		}
	}

	/** The camera gets a SurfaceTexture to draw into. */
	public void onResume() {
		if (getSurfaceTexture() == null) setSurfaceTexture(new SurfaceTexture(0));
		if (videoEncoder != null) post(frameFeeder);
	}

	/** No more frames go to the encoder. */
	public void onPause() {
		removeCallbacks(frameFeeder);
	}

	@Override
	public void setVideoEncoder(final MediaEncoder encoder) {
		videoEncoder = encoder instanceof VideoEncoder ? (VideoEncoder) encoder : null;
		removeCallbacks(frameFeeder);
		if (videoEncoder != null) post(frameFeeder);
	}

	private final Runnable frameFeeder = new Runnable() {
		@Override
		public void run() {
			final VideoEncoder encoder = videoEncoder;
			if (encoder == null) return;
			final Bitmap shown = getWidth() > 0 && getHeight() > 0 ? getBitmap() : null;
			if (shown != null) {
				encoder.frameAvailableSoon();
				encoder.encode(shown);
			}
			postDelayed(this, FRAME_INTERVAL_MS);
		}
	};
}
