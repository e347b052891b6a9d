/*
 * Runs a UVC USB camera on its own looper thread. The public methods on the handler only post
 * messages. handleMessage runs on the camera thread and sends each message to a CameraThread
 * method that opens or closes the camera, starts or stops preview, saves stills, records through
 * MuxerWrapper and its encoders, or applies image-control presets kept in the "ColorData"
 * SharedPreferences. CameraThread builds its handler in run() and publishes it under mSync, so
 * getHandler can block until it exists. The camera, preview flag, muxer and frame encoder are
 * shared across threads under mSync. Registered callbacks hear about each lifecycle step.
 */
package com.serenegiant.camera;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.hardware.usb.UsbDevice;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.media.SoundPool;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.serenegiant.media.AudioEncoder;
import com.serenegiant.media.FrameEncoder;
import com.serenegiant.media.MediaEncoder;
import com.serenegiant.media.MuxerWrapper;
import com.serenegiant.media.SurfaceEncoder;
import com.serenegiant.media.VideoEncoder;
import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;
import com.serenegiant.widget.CameraView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Subclasses must declare a constructor that takes a CameraThread, because CameraThread.run
 * creates the handler through getDeclaredConstructor(CameraThread.class); without it no handler is
 * published and getHandler returns null.
 */
abstract class AbsCameraHandler extends Handler {
	private static final boolean DEBUG = true;
	private static final String TAG = "AbsUVCCameraHandler";

	/**
	 * Each value is the message "what" for one case in handleMessage, so the codes must stay
	 * distinct across all three groups.
	 */
	private static final int MSG_OPEN = 0;
	private static final int MSG_CLOSE = 1;
	private static final int MSG_PREVIEW_START = 2;
	private static final int MSG_PREVIEW_STOP = 3;
	private static final int MSG_CAPTURE_STILL = 4;
	private static final int MSG_CAPTURE_START = 5;
	private static final int MSG_CAPTURE_STOP = 6;
	private static final int MSG_MEDIA_UPDATE = 7;
	private static final int MSG_RELEASE = 9;

	/**
	 * These messages carry an Integer in msg.obj, which handleMessage unboxes before calling the
	 * CameraThread method.
	 */
	private static final int MSG_COLORSYNC = 11;
	private static final int MSG_COLORSYNC_BASIC = 23;
	private static final int MSG_RESET_ALL_PRESETS = 101;
	private static final int MSG_RESET_PRESET = 21;
	private static final int MSG_BRIGHT = 12;
	private static final int MSG_CONTRST = 13;
	private static final int MSG_HUE = 14;
	private static final int MSG_GAMMA = 15;
	private static final int MSG_SHARP = 16;
	private static final int MSG_SATURATN= 17;
	private static final int MSG_WB= 18;
	private static final int MSG_IMGINFO= 31;
	private static final int MSG_POWER_FREQ= 32;

	/**
	 * These messages carry no payload; the CameraThread method reads and writes the camera itself.
	 */
	private static final int MSG_RESET_COLOR = 19;
	private static final int MSG_RESET_COLOR_BASIC = 24;
	private static final int MSG_GET_DEF_COLOR = 20;
	private static final int MSG_GET_DEF_COLOR_BASIC = 22;

	/**
	 * callback interface for callers
	 */
	public interface CameraCallback {
		/**
		 * Callbacks run on the camera thread; if one throws, the notify loop removes it from the
		 * set and it gets no further events.
		 */
		public void onOpen();
		public void onClose();
		public void onStartPreview();
		public void onStopPreview();
		public void onStartRecording();
		public void onStopRecording();
		public void onError(final Exception e);
	}
	
	/**
	 * A weak reference, so the handler does not keep the thread alive; once the thread is
	 * collected, the getters return 0, false or null and isReleased reports true.
	 */
	private final WeakReference<CameraThread> mWeakThread;
	/**
	 * Volatile because the camera thread sets it in handleRelease and at the end of run, while
	 * caller threads read it in checkReleased.
	 */
	private volatile boolean mReleased;
	
    protected AbsCameraHandler(final CameraThread thread) {
		mWeakThread = new WeakReference<CameraThread>(thread);
	}
    
	/**
	 * Returns 0 when the thread is gone; otherwise the size comes from CameraThread under its
	 * lock.
	 */
	public int getWidth() {
		final CameraThread thread = mWeakThread.get();
		return thread != null ? thread.getWidth() : 0;
	}

	public int getHeight() {
		final CameraThread thread = mWeakThread.get();
		return thread != null ? thread.getHeight() : 0;
	}

	public boolean isOpened() {
		final CameraThread thread = mWeakThread.get();
		return (thread != null) && thread.isOpened();
	}
	
	public boolean isPreviewing() {
		final CameraThread thread = mWeakThread.get();
		return (thread != null) && thread.isPreviewing();
	}
	
	public boolean isRecording() {
		final CameraThread thread = mWeakThread.get();
		return (thread != null) && thread.isRecording();
	}
	
	public boolean isEqual(final UsbDevice device) {
		final CameraThread thread = mWeakThread.get();
		return (thread != null) && thread.isSameDevice(device);
	}
	
	/**
	 * Compares thread ids so stopPreview can tell whether it is running on the looper thread,
	 * where waiting would block the very queue that must handle the stop.
	 */
	protected boolean isCameraThread() {
		final CameraThread thread = mWeakThread.get();
		return (thread != null)
			&& (thread.getId() == Thread.currentThread().getId());
	}

	/**
	 * True after release() has set the flag, or once the thread has been collected, whichever
	 * happens first.
	 */
	protected boolean isReleased() {
		final CameraThread thread = mWeakThread.get();
		return mReleased || (thread == null);
	}

	protected void checkReleased() {
		if (isReleased()) {
			throw new IllegalStateException("already released");
		}
	}

	/**
	 * Only queues the open; success arrives later as onOpen and failure as onError on the
	 * registered callbacks.
	 */
	public void open(final USBMonitor.UsbControlBlock ctrlBlock) {
		checkReleased();
		sendMessage(obtainMessage(MSG_OPEN, ctrlBlock));
	}
	
	/**
	 * Skips the release check so that release() can call it. Preview is stopped first, which also
	 * queues a recording stop, and only then is MSG_CLOSE queued, so the queue runs
	 * stop-recording, stop-preview, close in that order.
	 */
	public void close() {
		if(DEBUG) Log.v(TAG, "close:");
		if (isOpened()) {
			stopPreview();
			sendEmptyMessage(MSG_CLOSE);
		}
		if(DEBUG) Log.v(TAG, "close:finished");
	}

	/**
	 * After the release check this always throws; the size is fixed when CameraThread is
	 * constructed.
	 */
	public void resize(final int width, final int height) {
		checkReleased();
		throw new UnsupportedOperationException("does not support now");
	}

	/**
	 * The type check happens here, on the caller's thread, so handleStartPreview can treat
	 * anything that is not a holder or a Surface as a SurfaceTexture.
	 */
	protected void startPreview(final Object surface) {
		checkReleased();
		if (!((surface instanceof SurfaceHolder)
			|| (surface instanceof Surface)
			|| (surface instanceof SurfaceTexture)) ) {
			
			throw new IllegalArgumentException("surface should be one of SurfaceHolder, Surface or SurfaceTexture");
		}
		sendMessage(obtainMessage(MSG_PREVIEW_START, surface));
	}
	
	/**
	 * Drops any queued preview start so it cannot run after this stop. stopRecording is queued
	 * before MSG_PREVIEW_STOP, so recording ends before preview does.
	 */
	public void stopPreview() {
		if(DEBUG) Log.v(TAG, "stopPreview:");
		removeMessages(MSG_PREVIEW_START);
		stopRecording();
		if (isPreviewing()) {
			final CameraThread thread = mWeakThread.get();
			if (thread == null) return;
			// The message is sent while mSync is held. handleStopPreview needs mSync to clear the
			// flag and call notifyAll, so it can only do that after wait() has released the lock,
			// and the wake-up cannot be missed.
			synchronized (thread.mSync) {			
				sendEmptyMessage(MSG_PREVIEW_STOP);
				if (!isCameraThread()) {
					// wait for actually preview stopped to avoid releasing Surface/SurfaceTexture
					// immediately after calling stopPreview
					try {
						thread.mSync.wait();
					} catch (final InterruptedException e) {
					}
				}
			}
		}
		if(DEBUG) Log.v(TAG, "stopPreview:finished");
	}
	
	/**
	 * msg.obj stays null here; handleCaptureStill treats a null or empty path as a request for an
	 * auto-named file under Pictures.
	 */
	protected void captureStill() {
		checkReleased();
		sendEmptyMessage(MSG_CAPTURE_STILL);
	}

	protected void captureStill(final String path) {
		checkReleased();
		sendMessage(obtainMessage(MSG_CAPTURE_STILL, path));
	}

	
    /**
     * Reads the camera on the caller's thread without going through the queue; returns null when
     * there is no thread or the camera is not open.
     */
    public String getSuppSize(){
        final CameraThread thread = mWeakThread.get();

        return thread!=null?thread.getSupportedSize():null;
	}

	/**
	 * applyColorPreset handles it: 1 to 3 apply a stored or computed preset, 4 resets six
	 * controls, and any other value only fills the cached control values.
	 */
	public void changeColorSync(final int index) {
        checkReleased();
        sendMessage(obtainMessage(MSG_COLORSYNC, Integer.valueOf(index)));

	}

	/**
	 * applyContrastPreset uses the same index scheme but touches only contrast.
	 */
	public void changeColorSyncBasic(final int index) {
		checkReleased();
		sendMessage(obtainMessage(MSG_COLORSYNC_BASIC, Integer.valueOf(index)));
	}


	/**
	 * savePreset handles it: the camera is reset, and the resulting values are stored in slot
	 * index (1 to 3) and written back to the camera; 4 writes them back without storing anything.
	 */
	public void resetPresetX(final  int index) {
		checkReleased();
		sendMessage(obtainMessage(MSG_RESET_PRESET, Integer.valueOf(index)));

	}

    /**
     * Each of these single-control setters passes the Integer straight to the matching UVCCamera
     * setter on the camera thread; the cached values that the getd methods return are not updated.
     */
    public void changeBright(final int index) {
        checkReleased();
        sendMessage(obtainMessage(MSG_BRIGHT, Integer.valueOf(index)));

    }

    public void changeContrst(final int index) {
        checkReleased();
        sendMessage(obtainMessage(MSG_CONTRST, Integer.valueOf(index)));

    }
    public void changeHue(final int index) {
        checkReleased();
        sendMessage(obtainMessage(MSG_HUE, Integer.valueOf(index)));

    }


    public void changeGamma(final int index) {
        checkReleased();
        sendMessage(obtainMessage(MSG_GAMMA, Integer.valueOf(index)));

    }

    public void changeSharp(final int index) {
        checkReleased();
        sendMessage(obtainMessage(MSG_SHARP, Integer.valueOf(index)));

    }
    public void changeSaturatn(final int index) {
        checkReleased();
        sendMessage(obtainMessage(MSG_SATURATN, Integer.valueOf(index)));

    }

    public void changeWB(final int index) {
        checkReleased();
        sendMessage(obtainMessage(MSG_WB, Integer.valueOf(index)));

    }

    /**
     * Resets the camera controls and removes the stored preset keys for slots 1 to 3.
     */
    public void resetAllPresets() {
		checkReleased();
		sendEmptyMessage(MSG_RESET_ALL_PRESETS);

    }

	/**
	 * Resets brightness, contrast, hue, saturation, sharpness and gamma; white balance is left as
	 * it is.
	 */
	public void resetColor() {
		checkReleased();
		sendEmptyMessage(MSG_RESET_COLOR);

	}

	/**
	 * Dispatches to CameraThread.resetContrast, which resets contrast only.
	 */
	public void resetColorBasic() {
		checkReleased();
		sendEmptyMessage(MSG_RESET_COLOR_BASIC);
	}

	/**
	 * Dispatches to CameraThread.getDefaultColor, which computes three presets from the reset
	 * camera values and stores them.
	 */
	public void getDefaultColor() {
		checkReleased();
        sendEmptyMessage(MSG_GET_DEF_COLOR);
    }

	/**
	 * Dispatches to resetContrastBasic, which stores three contrast-only presets derived from the
	 * camera's default contrast.
	 */
	public void getDefaultColorBasic() {
		checkReleased();
		sendEmptyMessage(MSG_GET_DEF_COLOR_BASIC);
	}

	/**
	 * setOverlayMode decodes the index into the overlay, rotation and PNG flags that
	 * handleCaptureStill reads.
	 */
	public void imgInfo(final int index) {
		checkReleased();
		sendMessage(obtainMessage(MSG_IMGINFO, Integer.valueOf(index)));
	}

	/**
	 * The index is handed unchanged to UVCCamera.setPowerlineFrequency.
	 */
	public void powerFreq(final int index) {
		checkReleased();
		sendMessage(obtainMessage(MSG_POWER_FREQ, Integer.valueOf(index)));
	}

	/**
	 * On the camera thread this does nothing if no camera is open or a muxer already exists.
	 */
	public void startRecording() {
		checkReleased();
		sendEmptyMessage(MSG_CAPTURE_START);
	}
	
	/**
	 * Has no release check, so stopPreview and close can still queue it after release().
	 */
	public void stopRecording() {
		sendEmptyMessage(MSG_CAPTURE_STOP);
	}
	
	/**
	 * The flag is set first so that later public calls throw at once. close() queues its stop and
	 * close messages before MSG_RELEASE, so the camera is shut down before the looper is asked to
	 * quit.
	 */
	public void release() {
		mReleased  = true;
		close();
		sendEmptyMessage(MSG_RELEASE);
	}
	
	/**
	 * Null callbacks are ignored; the set is copy-on-write, so adding from any thread while the
	 * camera thread is iterating is allowed.
	 */
	public void addCallback(final CameraCallback callback) {
		checkReleased();
		if (!mReleased && (callback != null)) {
			final CameraThread thread = mWeakThread.get();
			if (thread != null)
				thread.callbacks.add(callback);
		}
	}
	
	public void removeCallback(final CameraCallback callback) {
		if (callback != null) {
			final CameraThread thread = mWeakThread.get();
			if (thread != null)
				thread.callbacks.remove(callback);
		}
	}
	
	/**
	 * Queues a media scan of the file at path; handleUpdateMedia may also release the thread
	 * afterwards.
	 */
	protected void updateMedia(final String path) {
		sendMessage(obtainMessage(MSG_MEDIA_UPDATE, path));
	}
	//================================================================================
	public boolean checkSupportFlag(final long flag) {
		checkReleased();
		final CameraThread thread = mWeakThread.get();
		return (thread != null) && (thread.camera != null) && thread.camera.checkSupportFlag(flag);
	}

	/**
	 * Only brightness and contrast are handled; any other flag, or no open camera, ends in
	 * IllegalStateException.
	 */
	public int getValue(final int flag) {
		checkReleased();
		final CameraThread thread = mWeakThread.get();
		final UVCCamera camera = thread != null ? thread.camera : null; 
		if (camera != null) {
			if (flag == UVCCamera.PU_BRIGHTNESS) {
				return camera.getBrightness();
			} else if (flag == UVCCamera.PU_CONTRAST) {
				return camera.getContrast();
			}
		}
		throw new IllegalStateException();
	}
	
	/**
	 * Returns the value read back from the camera after setting it, so the caller sees what the
	 * device actually accepted.
	 */
	public int setValue(final int flag, final int value) {
		checkReleased();
		final CameraThread thread = mWeakThread.get();
		final UVCCamera camera = thread != null ? thread.camera : null; 
		if (camera != null) {
			if (flag == UVCCamera.PU_BRIGHTNESS) {
				camera.setBrightness(value);
				return camera.getBrightness();
			} else if (flag == UVCCamera.PU_CONTRAST) {
				camera.setContrast(value);
				return camera.getContrast();
			}
		}
		throw new IllegalStateException();
	}
	
	/**
	 * Returns the camera's value after the reset, i.e. the device default for that control.
	 */
	public int resetValue(final int flag) {
		checkReleased();
		final CameraThread thread = mWeakThread.get();
		final UVCCamera camera = thread != null ? thread.camera : null; 
		if (camera != null) {
			if (flag == UVCCamera.PU_BRIGHTNESS) {
				camera.resetBrightness();
				return camera.getBrightness();
			} else if (flag == UVCCamera.PU_CONTRAST) {
				camera.resetContrast();
				return camera.getContrast();
			}
		}
		throw new IllegalStateException();
	}
	//********************************************************************************
	//********************************************************************************
	@Override
	public void handleMessage(final Message msg) {
		final CameraThread thread = mWeakThread.get();
		if (thread == null) return;
		switch (msg.what) {
		case MSG_OPEN:
			thread.handleOpen((USBMonitor.UsbControlBlock)msg.obj);
			break;
		case MSG_CLOSE:
			thread.handleClose();
			break;
		case MSG_PREVIEW_START:
			thread.handleStartPreview(msg.obj);
			break;
		case MSG_PREVIEW_STOP:
			thread.handleStopPreview();
			break;
		case MSG_CAPTURE_STILL:
			thread.handleCaptureStill((String)msg.obj);
			break;
		case MSG_CAPTURE_START:
			thread.handleStartRecording();
			break;
		case MSG_CAPTURE_STOP:
			thread.handleStopRecording();
			break;
		case MSG_MEDIA_UPDATE:
			thread.handleUpdateMedia((String)msg.obj);
			break;
		case MSG_RELEASE:
			thread.handleRelease();
			break;

		// Several names map to differently named work: COLORSYNC applies a full preset,
		// RESET_PRESET saves one, GET_DEF_COLOR_BASIC writes contrast presets, and IMGINFO sets
		// the still-capture overlay mode.
		case MSG_COLORSYNC:
			thread.applyColorPreset((Integer)msg.obj);
			break;
		case MSG_COLORSYNC_BASIC:
			thread.applyContrastPreset((Integer)msg.obj);
			break;
        case MSG_RESET_ALL_PRESETS:
			thread.resetAllPresets();
			break;

		case MSG_BRIGHT:
			thread.setBrightness((Integer)msg.obj);
			break;
        case MSG_CONTRST:
			thread.setContrast((Integer)msg.obj);
			break;

		case MSG_HUE:
			thread.setHue((Integer)msg.obj);
			break;
		case MSG_GAMMA:
			thread.setGamma((Integer)msg.obj);
			break;
		case MSG_SHARP:
			thread.setSharpness((Integer)msg.obj);
			break;
        case MSG_SATURATN:
			thread.setSaturation((Integer)msg.obj);
			break;
        case MSG_WB:
			thread.setWhiteBalance((Integer)msg.obj);
			break;

        case MSG_RESET_COLOR:
			thread.resetColor();
			break;

		case MSG_RESET_COLOR_BASIC:
			thread.resetContrast();
			break;
        case MSG_RESET_PRESET:
			thread.savePreset((Integer)msg.obj);
			break;

		case MSG_GET_DEF_COLOR:
			thread.getDefaultColor();
			break;
		case MSG_GET_DEF_COLOR_BASIC:
			thread.resetContrastBasic();
			break;
		case MSG_IMGINFO:
			thread.setOverlayMode((Integer)msg.obj);
			break;
		case MSG_POWER_FREQ:
			thread.setPowerFreq((Integer)msg.obj);
			break;

        default:
			throw new RuntimeException("unsupported message:what=" + msg.what);
		}
	}

	/**
	 * These getters return the values cached on CameraThread, not live camera values. They stay 0
	 * until a preset, default or save method has read the camera, and they are read without the
	 * lock.
	 */
	public int getdBrightness() {
		final CameraThread thread = mWeakThread.get();
		return thread != null ? thread.brightness : 0;
	}

	public int getdContrast() {
		final CameraThread thread = mWeakThread.get();
		return thread != null ? thread.contrast : 0;
	}

	public int getdHue() {
		final CameraThread thread = mWeakThread.get();
		return thread != null ? thread.hue : 0;
	}

	public int getdSaturation() {
		final CameraThread thread = mWeakThread.get();
		return thread != null ? thread.saturation : 0;
	}

	public int getdSharpness() {
		final CameraThread thread = mWeakThread.get();
		return thread != null ? thread.sharpness : 0;
	}

	public int getdGamma() {
		final CameraThread thread = mWeakThread.get();
		return thread != null ? thread.gamma : 0;
	}

	public int getdWB() {
		final CameraThread thread = mWeakThread.get();
		return thread != null ? thread.whiteBalance : 0;
	}
	
	/**
	 * Owns the camera and its looper. run() builds the handler, and every handle and preset method
	 * runs on this thread. Fields touched from other threads (camera, previewing, muxer,
	 * mFrameEncoder, handler) are guarded by mSync.
	 */
	static final class CameraThread extends Thread {
		private static final String TAG_THREAD = "CameraThread";
		/**
		 * Guards the shared fields and is also the monitor for waiting: getHandler waits for
		 * handler publication and stopPreview waits for the preview to stop.
		 */
		private final Object mSync = new Object();
		private final WeakReference<Activity> activityRef;
		private final WeakReference<CameraView> viewRef;
		private final Class<? extends AbsCameraHandler> handlerClass;
		/**
		 * Chooses the video encoder in handleStartRecording: 1 builds a VideoEncoder, 2 a
		 * FrameEncoder fed by frame callbacks, and anything else a SurfaceEncoder.
		 */
		private final int cameraMode;
		private float bandwidthFactor;
		/**
		 * The frame format asked for first in setPreviewSize; if the camera rejects it, format 0
		 * is tried instead.
		 */
		private int previewMode;
		private int width, height;
		/**
		 * shutter sound
		 */
		private SoundPool mSoundPool;
		private int mSoundId;
		private AbsCameraHandler handler;
		private UVCCamera camera;
		private MuxerWrapper muxer;
		private boolean previewing;
		/**
		 * Set by the encoder listener, not by handleStartRecording; while true, handleRelease
		 * leaves the looper running.
		 */
		private boolean recording;
		/**
		 * Non-null only while recording in cameraMode 2; the frame callback encodes only while it
		 * is set.
		 */
		private FrameEncoder mFrameEncoder;
		/**
		 * Copy-on-write, so the notify loops iterate over a snapshot and may remove a failing
		 * callback mid-loop.
		 */
		private final Set<CameraCallback> callbacks
			= new CopyOnWriteArraySet<CameraCallback>();
		
		/**
		 * The format argument becomes previewMode. The activity and view are held weakly, and the
		 * shutter sound is loaded here on the constructing thread.
		 */
		CameraThread(final Class<? extends AbsCameraHandler> handlerClass,
			final Activity parent, final CameraView cameraView,
			final int cameraMode,
			final int width, final int height, final int format, final float bandwidthFactor) {

			super("CameraThread");
			this.handlerClass = handlerClass;
			this.cameraMode = cameraMode;
			this.width = width;
			this.height = height;
			previewMode = format;
			this.bandwidthFactor = bandwidthFactor;
			activityRef = new WeakReference<Activity>(parent);
			viewRef = new WeakReference<CameraView>(cameraView);
			initSoundPool(parent);
		}
		
		@Override
		protected void finalize() throws Throwable {
			Log.i(TAG, "CameraThread#finalize");
			super.finalize();
		}
		/**
		 * frame data callback from USB camera
		 */
		private final IFrameCallback mIFrameCallback = new IFrameCallback() {
			@Override
			public void onFrame(final ByteBuffer frame) {
				FrameEncoder encoder;
				synchronized (mSync) {
					encoder = mFrameEncoder;
				}
				if (encoder != null) {
					encoder.frameAvailableSoon();

					encoder.encode(frame);
				}
			}
		};
		
		/**
		 * Falls back to STREAM_SYSTEM if the reflective lookup fails. Any earlier pool is released
		 * before a new two-stream pool is made and the click sound is loaded.
		 */
		private void initSoundPool(final Context context) {
			int sound_type = AudioManager.STREAM_SYSTEM;
			try {
				// AudioSystem.STREAM_SYSTEM_ENFORCED is not public, so it is read by reflection
				sound_type = Class.forName("android.media.AudioSystem").getDeclaredField("STREAM_SYSTEM_ENFORCED").getInt(null);
			} catch (final Exception e) {
			}
			if (mSoundPool != null) {
				try {
					mSoundPool.release();
				} catch (final Exception e) {

				}
				mSoundPool = null;
			}
			mSoundPool = new SoundPool(2, sound_type, 0);
			mSoundId = mSoundPool.load(context, R.raw.camera_click, 1);
		}
		
		/**
		 * Blocks until run() publishes the handler. It returns null if construction failed,
		 * because run() then calls notifyAll with handler still null.
		 */
		public AbsCameraHandler getHandler() {
			if (DEBUG) Log.v(TAG_THREAD, "getHandler:");
			synchronized (mSync) {
				if (handler == null)
				try {
					mSync.wait();
				} catch (final InterruptedException e) {
				}
			}
			return handler;
		}
		
		public int getWidth() {
			synchronized (mSync) {
				return width;
			}
		}
		
		public int getHeight() {
			synchronized (mSync) {
				return height;
			}
		}
		
		public boolean isOpened() {
			synchronized (mSync) {
				return camera != null;
			}
		}
		
		public boolean isPreviewing() {
			synchronized (mSync) {
				return (camera != null) && previewing;
			}
		}

		/**
		 * Recording is judged by whether a muxer is attached, not by the encoder-driven recording
		 * flag.
		 */
		public boolean isRecording() {
			synchronized (mSync) {
				return (camera != null) && (muxer != null);
			}
		}
		
		public boolean isSameDevice(final UsbDevice device) {
			synchronized (mSync) {
				return (camera != null) && (camera.getDevice() != null)
					&& camera.getDevice().equals(device);
			}
		}
		
		/**
		 * Any camera already open is fully closed first. The new camera is published under the
		 * lock before onOpen fires; if open throws, the camera stays null and onError is reported.
		 */
		public void handleOpen(final USBMonitor.UsbControlBlock ctrlBlock) {
            if (DEBUG) Log.v(TAG_THREAD, "handleOpen:");
			handleClose();
			try {
				final UVCCamera camera = new UVCCamera();
				camera.open(ctrlBlock);

                synchronized (mSync) {
					this.camera = camera;
				}
                notifyOpened();
			} catch (final Exception e) {
				notifyError(e);
			}

			Log.i(TAG,"supportedSize:" + (camera != null ? camera.getSupportedSize() : null));
        }
		
		/**
		 * Recording and then preview are stopped before the camera is detached under the lock and
		 * destroyed outside it. onClose fires only if a camera was actually open.
		 */
		public void handleClose() {
			if (DEBUG) Log.v(TAG_THREAD, "handleClose:");

			handleStopRecording();
			handleStopPreview();
			UVCCamera camera;
			synchronized (mSync) {
				camera = this.camera;
				this.camera = null;
			}
			if (camera != null) {
	            camera.stopPreview();
	            camera.destroy();

                notifyClosed();
			}
		}

		/**
		 * Ignored when no camera is open or preview is already running. If both the requested
		 * format and format 0 are rejected, onError fires and preview stays off.
		 */
		public void handleStartPreview(final Object surface) {
			if (DEBUG) Log.v(TAG_THREAD, "handleStartPreview:");
			if ((camera == null) || previewing) return;
			try {
                camera.setPreviewSize(width, height, 1, 31, previewMode, bandwidthFactor);
			} catch (final IllegalArgumentException e) {
				try {
					// retry with frame format 0
                    camera.setPreviewSize(width, height, 1, 31, 0, bandwidthFactor);
                } catch (final IllegalArgumentException e1) {
					// still failing: report the error
					notifyError(e1);
					return;
				}
			}
			// The setter is picked by type; startPreview has already ensured the object is one of
			// these three.
			if (surface instanceof SurfaceHolder)
				camera.setPreviewDisplay((SurfaceHolder)surface);
			else if (surface instanceof Surface)
				camera.setPreviewDisplay((Surface)surface);
			else
				camera.setPreviewTexture((SurfaceTexture)surface);
			camera.startPreview();
			camera.updateCameraParams();
			// Set under the lock so isPreviewing on caller threads sees it; stopPreview depends on
			// that to decide whether to wait.
			synchronized (mSync) {
				previewing = true;
			}
            notifyPreviewStarted();
		}
		
		/**
		 * notifyAll wakes the stopPreview caller blocked on mSync. It runs only when preview was
		 * on, which matches stopPreview waiting only when isPreviewing was true.
		 */
		public void handleStopPreview() {
			if (DEBUG) Log.v(TAG_THREAD, "handleStopPreview:");
			if (previewing) {
				if (camera != null) {
					camera.stopPreview();
				}
				synchronized (mSync) {
					previewing = false;
					mSync.notifyAll();
				}
                notifyPreviewStopped();
			}
			if(DEBUG) Log.v(TAG_THREAD, "handleStopPreview:finished");
		}
		
		/**
		 * Plays the shutter sound, copies the view's bitmap, rotates it, draws an optional date
		 * and notes overlay, writes PNG or JPEG, and queues a media scan. Any exception becomes
		 * onError; it returns silently if the activity is gone.
		 */
		public void handleCaptureStill(final String path) {
			if (DEBUG) Log.v(TAG_THREAD, "handleCaptureStill:");

			final Activity parent = activityRef.get();
			if (parent == null) return;
			// Both channels at volume 0.2, priority 0, no loop, normal rate.
			mSoundPool.play(mSoundId, 0.2f, 0.2f, 0, 0, 1.0f);	// play shutter sound

			float density = parent.getResources().getDisplayMetrics().density;

			try {
				final Bitmap bitmap = viewRef.get().getBitmap();
				Matrix matrix = new Matrix();

				if(rotated) {

					matrix.postRotate(180);

				} else {

					matrix.postRotate(0);

				}

				// Produces a new bitmap through the matrix, rotated by 180 degrees when rotated is
				// set; the overlay is drawn on this copy, not on the view's bitmap.
				Bitmap colorBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
				if(overlayEnabled) {

					Canvas canvas = new Canvas(colorBitmap);
					final Paint paint;
					final Paint paint_b;

					paint = new Paint();
					paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
					paint.setColor(Color.YELLOW);
					paint.setStyle(Paint.Style.FILL);
					paint_b = new Paint();
					paint_b.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
					paint_b.setStyle(Paint.Style.STROKE);
					paint_b.setStrokeWidth(1);
					paint_b.setColor(Color.BLACK);
					float textSize = 35;
					float textLineSize = 55;

					// Density picks the text size: 2.625 falls in the >= 2.0 branch and gets 35,
					// 3.5 gets 45. Below 1.0 only textLineSize becomes 50, and the paints keep
					// their default text size.
					if(density >= 4.0){
						textSize = 55;
						textLineSize = 55;
						paint.setTextSize(textSize);
						paint_b.setTextSize(textSize);

					} else if(density >= 3.0 && density < 4.0){

						textSize = 45;
						textLineSize = 45;
						paint.setTextSize(textSize);
						paint_b.setTextSize(textSize);

					} else if(density >= 2.0) {

						textSize = 35;
						textLineSize = 35;
						paint.setTextSize(textSize);
						paint_b.setTextSize(textSize);

					} else if(density >= 1.5 && density < 2.0){

						textSize = 30;
						textLineSize = 30;
						paint.setTextSize(textSize);
						paint_b.setTextSize(textSize);

					}else if(density >= 1.0 && density < 1.5){

						textSize = 20;
						textLineSize = 20;
						paint.setTextSize(textSize);
						paint_b.setTextSize(textSize);

					}else {

						textSize = 50;
						textLineSize = 50;
					}

					// The date baseline sits at 60% of the width and 30 px above the bottom: for
					// 1920x1080 that is x 1152, y 1050. The black outline is drawn over the fill
					// only at density 2 or more.
					if(!hideDate) {
						//Date
						Calendar c = Calendar.getInstance();
						SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss a");
						String formattedDate = df.format(c.getTime());
						canvas.drawText(formattedDate, bitmap.getWidth() * 6 / 10f, (bitmap.getHeight()) - 30, paint);
						if(density >= 2)
							canvas.drawText(formattedDate, bitmap.getWidth() * 6 / 10f, (bitmap.getHeight()) - 30, paint_b);  // text outline
					}

					// The three notes come from ColorData and default to a single space. They are
					// stacked upward by textLineSize from the date's baseline: with height 1080
					// and line size 35 the baselines are 980, 1015 and 1050.
					if(!hideNotes){

						prefs = activityRef.get().getSharedPreferences("ColorData", Context.MODE_PRIVATE);
						final String note1 = prefs.getString("SP_NOTE1", " ");
						String note2 = prefs.getString("SP_NOTE2", " ");
						String note3 = prefs.getString("SP_NOTE3", " ");

						canvas.drawText(note1, 10, bitmap.getHeight() - 30 - (textLineSize*2), paint);
						canvas.drawText(note2, 10, bitmap.getHeight() - 30 - textLineSize, paint);
						canvas.drawText(note3, 10, bitmap.getHeight() - 30, paint);

						if(density >= 2){
							canvas.drawText(note1, 10, bitmap.getHeight()-30 - (textLineSize*2), paint_b);
							canvas.drawText(note2, 10, bitmap.getHeight()-30 - textLineSize, paint_b);
							canvas.drawText(note3, 10, bitmap.getHeight()-30, paint_b);
						}
					}
				}

				File outputFile = null;

				// A null or empty path gets an auto-named file from MuxerWrapper under Pictures,
				// with the extension chosen by usePng; any other path is used as given.
				if(TextUtils.isEmpty(path) ){

					if(usePng)
						outputFile = MuxerWrapper.getCaptureFile(Environment.DIRECTORY_PICTURES, ".png");
					else
						outputFile = MuxerWrapper.getCaptureFile(Environment.DIRECTORY_PICTURES, ".jpg");

				} else {
					outputFile = new File(path);
				}

				final BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(outputFile));

				try {
					if(usePng)
						colorBitmap.compress(Bitmap.CompressFormat.PNG, 99, os);
					else
						colorBitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
					os.flush();

                    // The media update is queued only after the bitmap has been compressed and
                    // flushed without error.
                    handler.sendMessage(handler.obtainMessage(MSG_MEDIA_UPDATE, outputFile.getPath()));
				} catch (final IOException e) {
					notifyError(e);
				} finally {

					// If close throws, the IOException leaves through the outer catch and is
					// reported as onError.
					os.close();
				}
			} catch (final Exception e) {
                notifyError(e);
			}
		}
		
		/**
		 * Returns early if no camera is open or a muxer already exists. The encoders are built
		 * with the muxer before prepare and start, and the frame callback is registered only for
		 * the FrameEncoder mode. The muxer is published under the lock last; only IOException is
		 * caught.
		 */
		public void handleStartRecording() {
			if(DEBUG) Log.v(TAG_THREAD, "handleStartRecording:");
			try {
				if ((camera == null) || (muxer != null)) return;
				final MuxerWrapper muxer = new MuxerWrapper(".mp4");
				FrameEncoder encoder = null;
				switch (cameraMode) {
				case 1:
					new VideoEncoder(muxer, getWidth(), getHeight(), encoderListener);
					break;
				case 2:
					encoder = new FrameEncoder(muxer, getWidth(), getHeight(), encoderListener);
					break;
				default:
					new SurfaceEncoder(muxer, getWidth(), getHeight(), encoderListener);
					break;
				}
				new AudioEncoder(muxer, encoderListener);
				muxer.prepare();
				muxer.startRecording();
				if (encoder != null) {
					camera.setFrameCallback(mIFrameCallback, 5);
				}
				synchronized (mSync) {
					this.muxer = muxer;
					this.mFrameEncoder = encoder;
				}
                notifyRecordingStarted();
			} catch (final IOException e) {
                notifyError(e);
				Log.e(TAG, "startCapture:", e);
			}
		}
		
		/**
		 * onPrepared sets recording and hands a video encoder to the view. For a SurfaceEncoder it
		 * also starts camera capture into the encoder's input surface.
		 */
		private final MediaEncoder.EncoderListener encoderListener = new MediaEncoder.EncoderListener() {
			@Override
			public void onPrepared(final MediaEncoder encoder) {
				if(DEBUG) Log.v(TAG, "onPrepared:encoder=" + encoder);
				recording = true;
				if (encoder instanceof VideoEncoder)
					try {
						viewRef.get().setVideoEncoder((VideoEncoder) encoder);
					} catch (final Exception e) {
						Log.e(TAG, "onPrepared:", e);
					}
				if (encoder instanceof SurfaceEncoder)
					try {
						viewRef.get().setVideoEncoder((SurfaceEncoder) encoder);
						camera.startCapture(((SurfaceEncoder)encoder).getInputSurface());
					} catch (final Exception e) {
						Log.e(TAG, "onPrepared:", e);
					}
			}

			@Override
			public void onStopped(final MediaEncoder encoder) {
				Log.v("CameraThread", "onStopped:encoder=" + encoder);
				if ((encoder instanceof VideoEncoder)
					|| (encoder instanceof SurfaceEncoder))
					try {
						recording = false;
						final Activity parent = activityRef.get();
						viewRef.get().setVideoEncoder(null);
						synchronized (mSync) {
							if (camera != null) {
								camera.stopCapture();
							}
						}
						final String path = encoder.getOutputPath();
						if (!TextUtils.isEmpty(path)) {
                            handler.sendMessageDelayed(handler.obtainMessage(MSG_MEDIA_UPDATE, path), 1000);
						} else {
							final boolean shouldFinish = (handler == null) || handler.mReleased;
							if ((shouldFinish) || (parent == null) || parent.isDestroyed())
								handleRelease();
						}
					} catch (final Exception e) {
						Log.e(TAG, "onPrepared:", e);
					}
			}
		};

		/**
		 * The muxer and frame encoder are detached under the lock so the frame callback sees null
		 * right away. Stopping the muxer and clearing the frame callback happen only when a muxer
		 * existed, so calls from handleClose with no recording only clear state.
		 */
		public void handleStopRecording() {
			if(DEBUG) Log.v(TAG_THREAD, "handleStopRecording:mMuxer=" + muxer);
			final MuxerWrapper muxer;
			synchronized (mSync) {
				muxer = this.muxer;
				this.muxer = null;
				mFrameEncoder = null;
				if (camera != null) {
					camera.stopCapture();
				}
			}
			try {
				viewRef.get().setVideoEncoder(null);
			} catch (final Exception e) {
				// ignore
			}
			if (muxer != null) {
				muxer.stopRecording();
				camera.setFrameCallback(null, 0);
                notifyRecordingStopped();
			}
		}

		/**
		 * Asks MediaScannerConnection to index the file. Afterwards, if the handler is already
		 * released or the activity destroyed, the thread releases itself; this completes a release
		 * that was deferred while recording.
		 */
		public void handleUpdateMedia(final String path) {
			if (DEBUG) Log.v(TAG_THREAD, "handleUpdateMedia:path=" + path);
			final Activity parent = activityRef.get();
			final boolean released = (handler == null) || handler.mReleased;
			if (parent != null && parent.getApplicationContext() != null) {
				try {
		        	if (DEBUG) Log.i(TAG, "MediaScannerConnection#scanFile");
		        	MediaScannerConnection.scanFile(parent.getApplicationContext(), new String[]{ path }, null, null);
				} catch (final Exception e) {
					Log.e(TAG, "handleUpdateMedia:", e);
				}
				if (released || parent.isDestroyed())
					handleRelease();
			} else {
				Log.w(TAG, "MainActivity already destroyed");
				handleRelease();
			}
		}
		
		/**
		 * Must run on this thread, since it quits the current looper. While recording is still
		 * true the looper keeps running; the encoder's onStopped later clears the flag and leads
		 * back here, through the delayed media update or directly, to quit.
		 */
		public void handleRelease() {
			if (DEBUG) Log.v(TAG_THREAD, "handleRelease:mIsRecording=" + recording);
			handleClose();
			callbacks.clear();
			if (!recording) {
				handler.mReleased = true;
				Looper.myLooper().quit();
			}
			if(DEBUG) Log.v(TAG_THREAD, "handleRelease:finished");
		}

		//********************************************************************************
		private SharedPreferences prefs;
		@Override
		public void run() {
			Looper.prepare();
			AbsCameraHandler handler = null;
			try {
				final Constructor<? extends AbsCameraHandler> constructor = handlerClass.getDeclaredConstructor(CameraThread.class);
				handler = constructor.newInstance(this);
			} catch (final NoSuchMethodException e) {
				Log.w(TAG, e);
			} catch (final IllegalAccessException e) {
				Log.w(TAG, e);
			} catch (InstantiationException e) {
				Log.w(TAG, e);
			} catch (final InvocationTargetException e) {
				Log.w(TAG, e);
			}
			if (handler != null) {
				synchronized (mSync) {
					this.handler = handler;
					mSync.notifyAll();
				}
				Looper.loop();
				if(mSoundPool != null) {
					mSoundPool.release();
					mSoundPool = null;
				}
				if (this.handler != null) {
					this.handler.mReleased = true;
				}
			}
			callbacks.clear();
			synchronized (mSync) {
				this.handler = null;
				mSync.notifyAll();
			}
		}
		
		/**
		 * Each notify method calls every callback in turn. One that throws is removed and logged,
		 * and the rest still get the event.
		 */
		private void notifyOpened() {
			for (final CameraCallback callback: callbacks) {
				try {
					callback.onOpen();
				} catch (final Exception e) {
					callbacks.remove(callback);
					Log.w(TAG, e);
				}
			}
		}

		private void notifyClosed() {
			for (final CameraCallback callback: callbacks) {
				try {
					callback.onClose();
				} catch (final Exception e) {
					callbacks.remove(callback);
					Log.w(TAG, e);
				}
			}
		}
		
		private void notifyPreviewStarted() {
			for (final CameraCallback callback: callbacks) {
				try {
					callback.onStartPreview();
				} catch (final Exception e) {
					callbacks.remove(callback);
					Log.w(TAG, e);
				}
			}
		}
		
		private void notifyPreviewStopped() {
			for (final CameraCallback callback: callbacks) {
				try {
					callback.onStopPreview();
				} catch (final Exception e) {
					callbacks.remove(callback);
					Log.w(TAG, e);
				}
			}
		}

		private void notifyRecordingStarted() {
			for (final CameraCallback callback: callbacks) {
				try {
					callback.onStartRecording();
				} catch (final Exception e) {
					callbacks.remove(callback);
					Log.w(TAG, e);
				}
			}
		}
		
		private void notifyRecordingStopped() {
			for (final CameraCallback callback: callbacks) {
				try {
					callback.onStopRecording();
				} catch (final Exception e) {
					callbacks.remove(callback);
					Log.w(TAG, e);
				}
			}
		}

		private void notifyError(final Exception e) {
			for (final CameraCallback callback: callbacks) {
				try {
					callback.onError(e);
				} catch (final Exception e1) {
					callbacks.remove(callback);
					Log.w(TAG, e);
				}
			}
		}


        /**
         * Returns null until a camera has been opened.
         */
        public String getSupportedSize(){

            return camera!=null?camera.getSupportedSize():null;
        }

		//**********************************************************************************

		public void resetContrastBasic() {

			camera.resetContrast();
			contrast=camera.getContrast();
			prefs = activityRef.get().getSharedPreferences("ColorData", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putInt("SP_CONTRST1", contrast+5);
			edit.putInt("SP_CONTRST2", contrast+10);
			edit.putInt("SP_CONTRST3", contrast-5);
			edit.commit();

		}


		/**
		 * A cached contrast of 0 counts as unread. With contrast 40 and nothing stored, presets 1,
		 * 2 and 3 set 48, 56 and 35, and 4 resets contrast. Any other index changes nothing beyond
		 * the cache.
		 */
		public void applyContrastPreset(final int whichPreset) {

			prefs = activityRef.get().getSharedPreferences("ColorData", Context.MODE_PRIVATE);

			if(contrast == 0)
				contrast=camera.getContrast();
			if(contrast == 0) { // still 0: set a value, then reset to the camera default
				camera.setContrast(50);
				camera.resetContrast();
				contrast=camera.getContrast();
			}

			if(whichPreset == 1) {
				camera.setContrast(prefs.getInt("SP_CONTRST1", contrast+8 ));

			} else if(whichPreset == 2) {
				camera.setContrast(prefs.getInt("SP_CONTRST2", contrast+16 ));
			}

			else if(whichPreset == 3) {

				camera.setContrast(prefs.getInt("SP_CONTRST3", contrast-5 ));
			}

			else if(whichPreset == 4) {
				camera.resetContrast();
			}

		}

		/**
		 * Example with reset brightness 50 and hue 0: slots 1, 2 and 3 get brightness 62, 58 and
		 * 55 and hue 10, 0 and -10. Gamma and white balance are copied unchanged into every slot,
		 * and SP_DEF_COLOR_DONE is set.
		 */
		public void getDefaultColor() {

			// Defaults are read after resetting, but resetColor leaves white balance as it is, so
			// the presets keep the current white balance.
			resetColor();

			brightness = camera.getBrightness();
			contrast=camera.getContrast();
			hue=camera.getHue();
			saturation=camera.getSaturation();
			sharpness=camera.getSharpness();
			gamma=camera.getGamma();
			whiteBalance=camera.getWhiteBlance();

			prefs = activityRef.get().getSharedPreferences("ColorData", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();

			edit.putInt("SP_BRIGHT1", brightness+12);
			edit.putInt("SP_CONTRST1", contrast+10);
			edit.putInt("SP_HUE1", hue+10);
			edit.putInt("SP_GAMMA1", gamma);
			edit.putInt("SP_SHARP1", sharpness+10);
			edit.putInt("SP_SATURATN1", saturation+12);
			edit.putInt("SP_WB1", whiteBalance);

			edit.putInt("SP_BRIGHT2", brightness+8);
			edit.putInt("SP_CONTRST2", contrast+5);
			edit.putInt("SP_HUE2", hue);
			edit.putInt("SP_GAMMA2", gamma);
			edit.putInt("SP_SHARP2", sharpness+6);
			edit.putInt("SP_SATURATN2", saturation+8);
			edit.putInt("SP_WB2", whiteBalance);

			edit.putInt("SP_BRIGHT3", brightness+5);
			edit.putInt("SP_CONTRST3", contrast);
			edit.putInt("SP_HUE3", hue-10);
			edit.putInt("SP_GAMMA3", gamma);
			edit.putInt("SP_SHARP3", sharpness+3);
			edit.putInt("SP_SATURATN3", saturation+3);
			edit.putInt("SP_WB3", whiteBalance);

			edit.putBoolean("SP_DEF_COLOR_DONE", true);

			edit.commit();
		}

        /**
         * All seven values are re-read after the reset, so the stored slot holds the reset
         * defaults plus the current white balance. Writing them back leaves the camera in that
         * state; any index outside 1 to 4 only refreshes the cache.
         */
        public void savePreset(final int saveIndex) {

			resetColor();

            brightness = camera.getBrightness();
			contrast=camera.getContrast();
			hue=camera.getHue();
			saturation=camera.getSaturation();
			sharpness=camera.getSharpness();
			gamma=camera.getGamma();
			whiteBalance=camera.getWhiteBlance();

			prefs = activityRef.get().getSharedPreferences("ColorData", Context.MODE_PRIVATE);

			if(saveIndex==1) {
				SharedPreferences.Editor edit = prefs.edit();
				edit.putInt("SP_BRIGHT1", brightness);
				edit.putInt("SP_CONTRST1", contrast);
				edit.putInt("SP_HUE1", hue);
				edit.putInt("SP_GAMMA1", gamma);
				edit.putInt("SP_SHARP1", sharpness);
				edit.putInt("SP_SATURATN1", saturation);
				edit.putInt("SP_WB1", whiteBalance);
				edit.commit();

				camera.setBrightness(brightness);
				camera.setContrast(contrast);
				camera.setHue(hue);
				camera.setSaturation(saturation);
				camera.setSharpness(sharpness);
				camera.setGamma(gamma);
				camera.setWhiteBlance(whiteBalance);
			} else if(saveIndex==2) {
				SharedPreferences.Editor edit = prefs.edit();
				edit.putInt("SP_BRIGHT2", brightness);
				edit.putInt("SP_CONTRST2", contrast);
				edit.putInt("SP_HUE2", hue);
				edit.putInt("SP_GAMMA2", gamma);
				edit.putInt("SP_SHARP2", sharpness);
				edit.putInt("SP_SATURATN2", saturation);
				edit.putInt("SP_WB2", whiteBalance);
				edit.commit();

				camera.setBrightness(brightness);
				camera.setContrast(contrast);
				camera.setHue(hue);
				camera.setSaturation(saturation);
				camera.setSharpness(sharpness);
				camera.setGamma(gamma);
				camera.setWhiteBlance(whiteBalance);

			} else if(saveIndex==3) {
				SharedPreferences.Editor edit = prefs.edit();
				edit.putInt("SP_BRIGHT3", brightness);
				edit.putInt("SP_CONTRST3", contrast);
				edit.putInt("SP_HUE3", hue);
				edit.putInt("SP_GAMMA3", gamma);
				edit.putInt("SP_SHARP3", sharpness);
				edit.putInt("SP_SATURATN3", saturation);
				edit.putInt("SP_WB3", whiteBalance);
				edit.commit();

				camera.setBrightness(brightness);
				camera.setContrast(contrast);
				camera.setHue(hue);
				camera.setSaturation(saturation);
				camera.setSharpness(sharpness);
				camera.setGamma(gamma);
				camera.setWhiteBlance(whiteBalance);

			} else if(saveIndex==4) {

				camera.setBrightness(brightness);
				camera.setContrast(contrast);
				camera.setHue(hue);
				camera.setSaturation(saturation);
				camera.setSharpness(sharpness);
				camera.setGamma(gamma);
				camera.setWhiteBlance(whiteBalance);

			}

		}


		/**
		 * Afterwards applyColorPreset finds no stored keys and falls back to offsets from the
		 * cached values. SP_DEF_COLOR_DONE is not removed here.
		 */
		public void resetAllPresets() {

			resetColorState();

			prefs = activityRef.get().getSharedPreferences("ColorData", Context.MODE_PRIVATE);

			// Reset all presets
			SharedPreferences.Editor edit = prefs.edit();
			edit.remove("SP_BRIGHT1");
			edit.remove("SP_CONTRST1");
			edit.remove("SP_HUE1");
			edit.remove("SP_GAMMA1");
			edit.remove("SP_SHARP1");
			edit.remove("SP_SATURATN1");
			edit.remove("SP_WB1");

			edit.remove("SP_BRIGHT2");
			edit.remove("SP_CONTRST2");
			edit.remove("SP_HUE2");
			edit.remove("SP_GAMMA2");
			edit.remove("SP_SHARP2");
			edit.remove("SP_SATURATN2");
			edit.remove("SP_WB2");
			edit.remove("SP_SAVEDPRESET2");

			edit.remove("SP_BRIGHT3");
			edit.remove("SP_CONTRST3");
			edit.remove("SP_HUE3");
			edit.remove("SP_GAMMA3");
			edit.remove("SP_SHARP3");
			edit.remove("SP_SATURATN3");
			edit.remove("SP_WB3");
			edit.remove("SP_SAVEDPRESET3");

			edit.commit();
		}

		/**
		 * Resets, caches, writes the cache back, then resets and caches again, so the cache ends
		 * holding the device defaults for six controls and the current white balance.
		 */
		public void resetColorState() {

			resetColor();
			readColorValues();

			writeColorValues();
			resetColor();
			readColorValues();

		}

		public void readColorValues(){

			brightness = camera.getBrightness();
			contrast=camera.getContrast();
			hue=camera.getHue();
			saturation=camera.getSaturation();
			sharpness=camera.getSharpness();
			gamma=camera.getGamma();
			whiteBalance=camera.getWhiteBlance();

		}
		/**
		 * Unlike resetColor, this also writes white balance.
		 */
		public void writeColorValues(){

			camera.setBrightness(brightness);
			camera.setContrast(contrast);
			camera.setHue(hue);
			camera.setSaturation(saturation);
			camera.setSharpness(sharpness);
			camera.setGamma(gamma);
			camera.setWhiteBlance(whiteBalance);

		}


		/**
		 * Any cached value of 0 is treated as unread and fetched from the camera. Presets 1 to 3
		 * use the stored slot, or fall back to the same offsets getDefaultColor stores: with
		 * brightness 40 and no SP_BRIGHT2, preset 2 sets 48. Preset 4 resets six controls and
		 * leaves white balance alone.
		 */
		public void applyColorPreset(final int whichPreset) {

			prefs = activityRef.get().getSharedPreferences("ColorData", Context.MODE_PRIVATE);

			if(brightness == 0)
				brightness = camera.getBrightness();
			if(contrast == 0)
				contrast=camera.getContrast();
			if(hue==0)
				hue=camera.getHue();
			if(saturation == 0)
				saturation=camera.getSaturation();
			if(sharpness == 0)
				sharpness=camera.getSharpness();
			if(gamma == 0)
				gamma=camera.getGamma();
			if(whiteBalance == 0)
				whiteBalance=camera.getWhiteBlance();

			if(whichPreset == 1) {

				camera.setBrightness(prefs.getInt("SP_BRIGHT1", brightness+12 ));
				camera.setContrast(prefs.getInt("SP_CONTRST1", contrast+10 ));
				camera.setHue(prefs.getInt("SP_HUE1", hue+10 ));
				camera.setSaturation(prefs.getInt("SP_SATURATN1", saturation+12 ));
				camera.setSharpness(prefs.getInt("SP_SHARP1", sharpness+10 ));
				camera.setGamma(prefs.getInt("SP_GAMMA1", gamma ));
				camera.setWhiteBlance(prefs.getInt("SP_WB1", whiteBalance ));

			} else if(whichPreset == 2) {
				camera.setBrightness(prefs.getInt("SP_BRIGHT2", brightness+8 ));
				camera.setContrast(prefs.getInt("SP_CONTRST2", contrast+5 ));
				camera.setHue(prefs.getInt("SP_HUE2", hue ));
				camera.setSaturation(prefs.getInt("SP_SATURATN2", saturation+8 ));
				camera.setSharpness(prefs.getInt("SP_SHARP2", sharpness+6 ));
				camera.setGamma(prefs.getInt("SP_GAMMA2", gamma ));
				camera.setWhiteBlance(prefs.getInt("SP_WB2", whiteBalance ));

			}  else if(whichPreset == 3) {
				camera.setBrightness(prefs.getInt("SP_BRIGHT3", brightness+5 ));
				camera.setContrast(prefs.getInt("SP_CONTRST3", contrast ));
				camera.setHue(prefs.getInt("SP_HUE3", hue-10 ));
				camera.setSaturation(prefs.getInt("SP_SATURATN3", saturation+3 ));
				camera.setSharpness(prefs.getInt("SP_SHARP3", sharpness+3 ));
				camera.setGamma(prefs.getInt("SP_GAMMA3", gamma ));
				camera.setWhiteBlance(prefs.getInt("SP_WB3", whiteBalance ));
            }else if(whichPreset== 4){

                camera.resetBrightness();
                camera.resetContrast();
                camera.resetHue();
                camera.resetSaturation();
                camera.resetSharpness();
                camera.resetGamma();

            }
		}

        public void setBrightness(final int value){
            camera.setBrightness(value);
        }

        public void setContrast(final int value){

            camera.setContrast(value);
        }
        public void setHue(final int value){
            camera.setHue(value);
        }

        public void setGamma(final int value){
            camera.setGamma(value);
        }

        public void setSharpness(final int value){
            camera.setSharpness(value);
        }

        public void setSaturation(final int value){
            camera.setSaturation(value);
        }

        public void setWhiteBalance(final int value){
            camera.setWhiteBlance(value);
        }

		public void resetContrast() {
			if(camera != null)
			camera.resetContrast();
		}

		public void resetColor() {

			if(camera !=null) {

				camera.resetBrightness();
				camera.resetContrast();
				camera.resetHue();
				camera.resetSaturation();
				camera.resetSharpness();
				camera.resetGamma();

			}
		}


		/**
		 * extendedMode is cleared on every call, and indices 100 to 198 set it and then act as
		 * index minus 100: 112 sets extendedMode, turns the overlay off, keeps no rotation and
		 * saves as PNG. Indices not listed leave the three capture flags unchanged.
		 */
		public void setOverlayMode(final int overlayIndex) {

			int index = overlayIndex;

			MuxerWrapper.extendedMode = false;

			// indices 100..198 set the muxer flag and are handled like index - 100
			if(index>99 && index <199){
				MuxerWrapper.extendedMode = true;
				index = index - 100;
			}

			if(index==0) {
				overlayEnabled = true;
				rotated = false;
				usePng = false;
			}
			if(index==1) {
				overlayEnabled = true;
				rotated = true;
				usePng = false;
			}
			if(index==2) {
				overlayEnabled = true;
				rotated = false;
				usePng = true;
			}
			if(index==3) {
				overlayEnabled = true;
				rotated = true;
				usePng = true;
			}
			if(index==10) {
				overlayEnabled = false;
				rotated = false;
				usePng = false;
			}
			if(index==11) {
				overlayEnabled = false;
				rotated = true;
				usePng = false;
			}
			if(index==12) {
				overlayEnabled = false;
				rotated = false;
				usePng = true;
			}
			if(index==13) {
				overlayEnabled = false;
				rotated = true;
				usePng = true;
			}

		}

		public void setPowerFreq(final int index) {

			camera.setPowerlineFrequency(index);
		}

		/**
		 * Capture options read by handleCaptureStill. setOverlayMode writes the first three;
		 * hideDate and hideNotes are only read in the code shown.
		 */
		boolean overlayEnabled = true;
		boolean rotated = false;
		boolean usePng = false;
		boolean hideDate = false;
		boolean hideNotes = false;

		/**
		 * A cached control value of 0 means "not yet read" to applyColorPreset and
		 * applyContrastPreset, so a real 0 from the camera is re-read on every call.
		 */
		private int brightness=0;
		private int contrast=0;
		private int hue=0;
		private int saturation=0;
		private int sharpness=0;
		private int gamma=0;
		private int whiteBalance=0;

	}

}
