/*
 * Stand-in for the USB camera library's MuxerWrapper (com.serenegiant.media), on Android's
 * MediaMuxer: it writes one file in <public directory>/MScopes, starts once every encoder has added
 * its track and stops when the last one has stopped.
 */
package com.serenegiant.media;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MuxerWrapper {
	/** Set by the camera handler's overlay modes 100 to 198. */
	public static boolean extendedMode = false;

	private final String outputPath;
	private final MediaMuxer muxer;
	private final List<MediaEncoder> encoders = new ArrayList<>();
	private int tracks, stopped;
	private boolean started;

	public MuxerWrapper(final String ext) throws IOException {
		outputPath = getCaptureFile(Environment.DIRECTORY_MOVIES, ext).getPath();
		muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
	}

	/** A new file in the MScopes folder of that public directory, named by date and time. */
	public static File getCaptureFile(final String type, final String ext) {
		final File dir = new File(Environment.getExternalStoragePublicDirectory(type), "MScopes");
		dir.mkdirs();
		final String name = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).format(new Date());
		File file = new File(dir, name + ext);
		for (int i = 1; file.exists(); i++) file = new File(dir, name + "_" + i + ext);
		return file;
	}

	public String getOutputPath() {
		return outputPath;
	}

	synchronized void addEncoder(final MediaEncoder encoder) {
		encoders.add(encoder);
	}

	public void prepare() throws IOException {
		for (final MediaEncoder encoder : encoders) encoder.prepare();
	}

	public void startRecording() {
		for (final MediaEncoder encoder : encoders) encoder.startRecording();
	}

	public void stopRecording() {
		for (final MediaEncoder encoder : encoders) encoder.stopRecording();
	}

	synchronized int addTrack(final MediaFormat format) {
		final int track = muxer.addTrack(format);
		if (++tracks == encoders.size()) {
			muxer.start();
			started = true;
		}
		return track;
	}

	synchronized void writeSampleData(final int track, final ByteBuffer data, final MediaCodec.BufferInfo info) {
		if (started) muxer.writeSampleData(track, data, info);
	}

	/** An encoder has finished; the last one closes the file. */
	synchronized void encoderStopped() {
		if (++stopped < encoders.size()) return;
		if (started) muxer.stop();
		started = false;
		muxer.release();
	}
}
