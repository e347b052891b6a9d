/*
 * Stand-in for the USB camera library's UVCCamera (com.serenegiant.usb), the device itself, which
 * can't be had here. It opens on a USBMonitor control block, offers YUYV (mode 0) and MJPEG
 * (mode 1) sizes, and while previewing makes moving test-pattern frames (NV21) of the preview size
 * on a thread of its own: each goes to the frame callback and is drawn into the preview and capture
 * surfaces where the host lets it. Its image controls keep the values they are given.
 */
package com.serenegiant.usb;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.nio.ByteBuffer;

public class UVCCamera {
	public static final int PU_BRIGHTNESS = 0x01;
	public static final int PU_CONTRAST = 0x02;
	/** brightness, contrast, hue, saturation, sharpness, gamma, white balance, power-line frequency */
	private static final long SUPPORTED = 0xff;
	private static final String[] SIZES = { "640x480,320x240", "640x480,1280x720" };
	private static final int FPS = 15;

	private USBMonitor.UsbControlBlock ctrlBlock;
	private int width = 640, height = 480;
	private Surface previewSurface, captureSurface;
	private IFrameCallback frameCallback;
	private Thread frameThread;

	private static final int DEF_BRIGHTNESS = 50, DEF_CONTRAST = 32, DEF_HUE = 50, DEF_SATURATION = 64,
		DEF_SHARPNESS = 40, DEF_GAMMA = 100;

	private int brightness = DEF_BRIGHTNESS, contrast = DEF_CONTRAST, hue = DEF_HUE, saturation = DEF_SATURATION,
		sharpness = DEF_SHARPNESS, gamma = DEF_GAMMA;
	private int whiteBalance = 46, powerlineFrequency = 1;

	public synchronized void open(final USBMonitor.UsbControlBlock block) {
		if (block == null || block.connection == null) throw new IllegalArgumentException("no device connection");
		ctrlBlock = block;
	}

	public synchronized UsbDevice getDevice() {
		return ctrlBlock != null ? ctrlBlock.device : null;
	}

	/** The sizes offered, by frame format. */
	public String getSupportedSize() {
		return "YUYV(0):" + SIZES[0] + ";MJPEG(1):" + SIZES[1];
	}

	public synchronized void setPreviewSize(final int width, final int height, final int minFps, final int maxFps,
			final int mode, final float bandwidthFactor) {
		if (mode < 0 || mode >= SIZES.length || !("," + SIZES[mode] + ",").contains("," + width + "x" + height + ","))
			throw new IllegalArgumentException("unsupported size " + width + "x" + height + " in mode " + mode);
		this.width = width;
		this.height = height;
	}

	public synchronized void setPreviewDisplay(final SurfaceHolder holder) {
		previewSurface = holder.getSurface();
	}

	public synchronized void setPreviewDisplay(final Surface surface) {
		previewSurface = surface;
	}

	public synchronized void setPreviewTexture(final SurfaceTexture texture) {
		previewSurface = new Surface(texture);
	}

	public synchronized void setFrameCallback(final IFrameCallback callback, final int pixelFormat) {
		frameCallback = callback;
	}

	public synchronized void startCapture(final Surface surface) {
		captureSurface = surface;
	}

	public synchronized void stopCapture() {
		captureSurface = null;
	}

	public synchronized void startPreview() {
		if (ctrlBlock == null || frameThread != null) return;
		frameThread = new Thread(new Runnable() {
			@Override
			public void run() {
				makeFrames();
			}
		}, "UVCCamera-frames");
		frameThread.start();
	}

	public void stopPreview() {
		final Thread thread;
		synchronized (this) {
			thread = frameThread;
			frameThread = null;
		}
		if (thread != null) {
			thread.interrupt();
			try {
				thread.join();
			} catch (final InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** Sends the control values to the device; this one keeps them itself. */
	public void updateCameraParams() {}

	public void destroy() {
		stopPreview();
		synchronized (this) {
			captureSurface = previewSurface = null;
			frameCallback = null;
			ctrlBlock = null;
		}
	}

	private void makeFrames() {
		for (int n = 0; !Thread.currentThread().isInterrupted(); n++) {
			final int w, h;
			final IFrameCallback callback;
			final Surface preview, capture;
			synchronized (this) {
				w = width;
				h = height;
				callback = frameCallback;
				preview = previewSurface;
				capture = captureSurface;
			}
			// NV21: a luma ramp that moves 8 pixels a frame, then neutral chroma
			final ByteBuffer frame = ByteBuffer.allocateDirect(w * h * 3 / 2);
			final int[] pixels = new int[w * h];
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					final int luma = (x + n * 8) & 0xff;
					frame.put((byte) luma);
					pixels[y * w + x] = 0xff000000 | luma * 0x010101;
				}
			}
			while (frame.hasRemaining()) frame.put((byte) 128);
			frame.flip();
			if (callback != null) callback.onFrame(frame);
			final Bitmap bitmap = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
			draw(preview, bitmap);
			draw(capture, bitmap);
			try {
				Thread.sleep(1000 / FPS);
			} catch (final InterruptedException e) {
				return;
			}
		}
	}

	private static void draw(final Surface surface, final Bitmap bitmap) {
		if (surface == null) return;
		try {
			final Canvas canvas = surface.lockCanvas(null);
			canvas.drawBitmap(bitmap, null, canvas.getClipBounds(), null);
			surface.unlockCanvasAndPost(canvas);
		} catch (final RuntimeException e) {
			// the host gives no canvas for this surface
		}
	}

	public boolean checkSupportFlag(final long flag) {
		return flag != 0 && (flag & SUPPORTED) == flag;
	}

	public synchronized int getBrightness() { return brightness; }
	public synchronized void setBrightness(final int value) { brightness = value; }
	public synchronized void resetBrightness() { brightness = DEF_BRIGHTNESS; }

	public synchronized int getContrast() { return contrast; }
	public synchronized void setContrast(final int value) { contrast = value; }
	public synchronized void resetContrast() { contrast = DEF_CONTRAST; }

	public synchronized int getHue() { return hue; }
	public synchronized void setHue(final int value) { hue = value; }
	public synchronized void resetHue() { hue = DEF_HUE; }

	public synchronized int getSaturation() { return saturation; }
	public synchronized void setSaturation(final int value) { saturation = value; }
	public synchronized void resetSaturation() { saturation = DEF_SATURATION; }

	public synchronized int getSharpness() { return sharpness; }
	public synchronized void setSharpness(final int value) { sharpness = value; }
	public synchronized void resetSharpness() { sharpness = DEF_SHARPNESS; }

	public synchronized int getGamma() { return gamma; }
	public synchronized void setGamma(final int value) { gamma = value; }
	public synchronized void resetGamma() { gamma = DEF_GAMMA; }

	/** White balance, spelled as the library spells it. */
	public synchronized int getWhiteBlance() { return whiteBalance; }
	public synchronized void setWhiteBlance(final int value) { whiteBalance = value; }

	/** 0 off, 1 50 Hz, 2 60 Hz. */
	public synchronized int getPowerlineFrequency() { return powerlineFrequency; }
	public synchronized void setPowerlineFrequency(final int value) { powerlineFrequency = value; }
}
