/*
 * Stand-in for the USB camera library's CameraView (com.serenegiant.widget): what the camera
 * handler asks of the view that shows the picture.
 */
package com.serenegiant.widget;

import android.graphics.Bitmap;

import com.serenegiant.media.MediaEncoder;

public interface CameraView {
	/** The picture shown now. */
	Bitmap getBitmap();

	/** The video encoder to hand the shown frames to (a VideoEncoder), or null for none. */
	void setVideoEncoder(MediaEncoder encoder);
}
