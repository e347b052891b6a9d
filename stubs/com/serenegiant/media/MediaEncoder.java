/*
 * Stand-in for the USB camera library's MediaEncoder (com.serenegiant.media): the base of the
 * encoders. A MediaCodec, drained into the muxer on a thread of its own; byte input is queued in
 * pieces that fit the codec's input buffers.
 */
package com.serenegiant.media;

import android.media.MediaCodec;

import java.io.IOException;
import java.nio.ByteBuffer;

public abstract class MediaEncoder implements Runnable {
	private static final long TIMEOUT_US = 10000;
	/** How many empty polls after the end of input before the codec is taken as drained. */
	private static final int MAX_IDLE_POLLS = 20;

	public interface EncoderListener {
		void onPrepared(MediaEncoder encoder);
		void onStopped(MediaEncoder encoder);
	}

	protected final MuxerWrapper muxer;
	private final EncoderListener listener;
	protected MediaCodec codec;
	private final Object sync = new Object();
	private boolean drainRequested, endRequested;
	protected volatile boolean recording;
	private long startNs;
	private int track = -1;

	protected MediaEncoder(final MuxerWrapper muxer, final EncoderListener listener) {
		this.muxer = muxer;
		this.listener = listener;
		muxer.addEncoder(this);
	}

	/** A configured codec, not yet started. */
	protected abstract MediaCodec createCodec() throws IOException;

	/** Marks the end of the input. */
	protected abstract void signalEndOfInput();

	void prepare() throws IOException {
		codec = createCodec();
		codec.start();
		new Thread(this, getClass().getSimpleName()).start();
		listener.onPrepared(this);
	}

	void startRecording() {
		startNs = System.nanoTime();
		recording = true;
	}

	void stopRecording() {
		synchronized (sync) {
			if (!recording) return;
			recording = false;
			endRequested = true;
			sync.notifyAll();
		}
	}

	public void frameAvailableSoon() {
		synchronized (sync) {
			drainRequested = true;
			sync.notifyAll();
		}
	}

	public String getOutputPath() {
		return muxer.getOutputPath();
	}

	protected long ptsUs() {
		return (System.nanoTime() - startNs) / 1000;
	}

	/** Queues the data as input, in pieces that fit the codec's buffers. */
	protected void encode(final ByteBuffer data, final long ptsUs, final int flags) {
		do {
			final int index = codec.dequeueInputBuffer(TIMEOUT_US);
			if (index < 0) {
				if (!recording && flags == 0) return;
				continue;
			}
			final ByteBuffer input = codec.getInputBuffer(index);
			input.clear();
			final int size = Math.min(input.remaining(), data.remaining());
			final ByteBuffer piece = data.duplicate();
			piece.limit(piece.position() + size);
			input.put(piece);
			data.position(data.position() + size);
			codec.queueInputBuffer(index, 0, size, ptsUs, data.hasRemaining() ? 0 : flags);
		} while (data.hasRemaining());
	}

	@Override
	public void run() {
		while (true) {
			final boolean end;
			synchronized (sync) {
				if (!drainRequested && !endRequested) {
					try {
						sync.wait(20);
					} catch (final InterruptedException e) {
						break;
					}
				}
				drainRequested = false;
				end = endRequested;
			}
			if (end) {
				signalEndOfInput();
				drain(true);
				break;
			}
			drain(false);
		}
		codec.stop();
		codec.release();
		muxer.encoderStopped();
		listener.onStopped(this);
	}

	private void drain(final boolean toEnd) {
		final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		for (int idle = 0; idle < MAX_IDLE_POLLS; ) {
			final int index = codec.dequeueOutputBuffer(info, TIMEOUT_US);
			if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				track = muxer.addTrack(codec.getOutputFormat());
			} else if (index < 0) {
				if (!toEnd) return;
				idle++;
			} else {
				if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) info.size = 0;
				if (info.size > 0 && track >= 0) muxer.writeSampleData(track, codec.getOutputBuffer(index), info);
				codec.releaseOutputBuffer(index, false);
				if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
			}
		}
	}
}
