/*
 * Stand-in for the USB camera library's AudioEncoder (com.serenegiant.media): AAC from the
 * microphone, read with AudioRecord while recording.
 */
package com.serenegiant.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import java.io.IOException;
import java.nio.ByteBuffer;

public class AudioEncoder extends MediaEncoder {
	private static final int SAMPLE_RATE = 44100;
	private Thread audioThread;

	public AudioEncoder(final MuxerWrapper muxer, final MediaEncoder.EncoderListener listener) {
		super(muxer, listener);
	}

	@Override
	protected MediaCodec createCodec() throws IOException {
		final MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, 1);
		format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
		format.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
		final MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
		codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		return codec;
	}

	@Override
	void startRecording() {
		super.startRecording();
		audioThread = new Thread(new Runnable() {
			@Override
			public void run() {
				record();
			}
		}, "AudioEncoder-mic");
		audioThread.start();
	}

	private void record() {
		final int size = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
			AudioFormat.ENCODING_PCM_16BIT), 2048);
		final AudioRecord mic = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
			AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
		try {
			mic.startRecording();
			final ByteBuffer buffer = ByteBuffer.allocateDirect(1024);
			while (recording) {
				buffer.clear();
				final int read = mic.read(buffer, 1024);
				if (read <= 0) continue;
				buffer.limit(read);
				encode(buffer, ptsUs(), 0);
				frameAvailableSoon();
			}
			mic.stop();
		} finally {
			mic.release();
		}
	}

	@Override
	protected void signalEndOfInput() {
		try {
			audioThread.join();
		} catch (final InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		encode(ByteBuffer.allocate(0), ptsUs(), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
	}
}
