/*
 * Stand-in for the USB camera library's FrameEncoder (com.serenegiant.media): H.264 video from the
 * camera's NV21 frames, handed in with encode(ByteBuffer).
 */
package com.serenegiant.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

public class FrameEncoder extends MediaEncoder {
	protected final int width, height;

	public FrameEncoder(final MuxerWrapper muxer, final int width, final int height, final MediaEncoder.EncoderListener listener) {
		super(muxer, listener);
		this.width = width;
		this.height = height;
	}

	@Override
	protected MediaCodec createCodec() throws IOException {
		return createVideoCodec(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
	}

	protected MediaCodec createVideoCodec(final int colorFormat) throws IOException {
		final MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
		format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 4);
		format.setInteger(MediaFormat.KEY_FRAME_RATE, 15);
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
		final MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
		codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		return codec;
	}

	public void encode(final ByteBuffer frame) {
		if (recording) encode(frame, ptsUs(), 0);
	}

	@Override
	protected void signalEndOfInput() {
		encode(ByteBuffer.allocate(0), ptsUs(), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
	}
}
