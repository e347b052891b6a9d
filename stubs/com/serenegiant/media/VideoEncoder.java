/*
 * Stand-in for the USB camera library's VideoEncoder (com.serenegiant.media): H.264 video of the
 * frames the camera view shows, which the view hands in while the encoder is set on it.
 */
package com.serenegiant.media;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class VideoEncoder extends FrameEncoder {
	public VideoEncoder(final MuxerWrapper muxer, final int width, final int height, final MediaEncoder.EncoderListener listener) {
		super(muxer, width, height, listener);
	}

	/** Encodes a shown frame, scaled to the video size and turned into NV21. */
	public void encode(final Bitmap shown) {
		final int[] argb = new int[width * height];
		Bitmap.createScaledBitmap(shown, width, height, true).getPixels(argb, 0, width, 0, 0, width, height);
		final byte[] nv21 = new byte[width * height * 3 / 2];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				final int c = argb[y * width + x];
				final int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
				nv21[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
				if ((x & 1) == 0 && (y & 1) == 0) {
					final int uv = width * height + (y / 2) * width + x;
					nv21[uv] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
					nv21[uv + 1] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
				}
			}
		}
		encode(ByteBuffer.wrap(nv21));
	}
}
