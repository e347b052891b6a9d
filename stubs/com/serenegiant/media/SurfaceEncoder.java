/*
 * Stand-in for the USB camera library's SurfaceEncoder (com.serenegiant.media): H.264 video of what
 * the camera draws into the codec's input surface.
 */
package com.serenegiant.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.view.Surface;

import java.io.IOException;

public class SurfaceEncoder extends FrameEncoder {
	private Surface inputSurface;

	public SurfaceEncoder(final MuxerWrapper muxer, final int width, final int height, final MediaEncoder.EncoderListener listener) {
		super(muxer, width, height, listener);
	}

	@Override
	protected MediaCodec createCodec() throws IOException {
		final MediaCodec codec = createVideoCodec(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
		inputSurface = codec.createInputSurface();
		return codec;
	}

	public Surface getInputSurface() {
		return inputSurface;
	}

	@Override
	protected void signalEndOfInput() {
		if (inputSurface != null) codec.signalEndOfInputStream();
	}
}
