/*
 * Builds USB devices the way the platform does and plugs them into Robolectric's UsbManager shadow
 * along with the matching broadcast. It starts MainActivity as in a fresh process and can wait for
 * its camera to preview. The camera handler, its control block and its open device are read from
 * private fields by reflection. Camera work runs on the handler's own thread and UI work on the
 * paused main looper, so callers pair idle() for the looper with drain() for the camera thread.
 * waitFor() polls a condition for up to 10 seconds while idling the looper.
 */
package com.lorvivio.mobilescopes;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.serenegiant.camera.UVCCameraHandler;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Test helpers: USB devices as the host makes them, and the main screen with a camera open. */
final class Usb {
	private Usb() {}

	static UsbDevice device(final String name, final int deviceClass, final int subclass, final int interfaceClass,
			final int interfaceSubclass) {
		// One configuration holds one interface, which carries the given interface class and
		// subclass. The name becomes both the last part of the device path and the product name,
		// so two devices built with the same name share a path.
		final UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 100);
		configuration.setInterfaces(new UsbInterface[] { new UsbInterface(0, 0, "intf", interfaceClass, interfaceSubclass, 0) });
		return new UsbDevice.Builder("/dev/bus/usb/001/" + name, 0x1234, 0x5678, deviceClass, subclass, 1, "maker",
			name, "1.0", new UsbConfiguration[] { configuration }, "serial", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
				@Override
				public String getSerial(final String packageName) {
					return "serial";
				}
			});
	}

	static UsbDevice uvcCamera(final String name) {
		return device(name, 239, 2, 14, 1);
	}

	static UsbManager manager() {
		return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
	}

	/** Plugs the device in, permitted or not, as the system reports it. */
	static void attach(final UsbDevice device, final boolean permitted) {
		// The shadow lists the device before the broadcast goes out, so the receiver's lookups can
		// find it; idle then runs the receiver.
		shadowOf(manager()).addOrUpdateUsbDevice(device, permitted);
		broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, device);
	}

	static void detach(final UsbDevice device) {
		shadowOf(manager()).removeUsbDevice(device);
		broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, device);
	}

	private static void broadcast(final String action, final UsbDevice device) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitFor(final BooleanSupplier condition) {
		// Each pass checks the condition and fails with "timed out" after 10 s of wall-clock time.
		// Otherwise it sleeps 10 ms so background threads can progress, then runs the main
		// looper's due work.
		final long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			} catch (final InterruptedException e) {
				throw new AssertionError(e);
			}
			idle();
		}
	}

	static UVCCameraHandler camera(final MainActivity activity) {
		try {
			// Reads MainActivity's private camera field by reflection; a missing field surfaces as
			// an AssertionError that fails the test.
			final Field field = MainActivity.class.getDeclaredField("camera");
			field.setAccessible(true);
			return (UVCCameraHandler) field.get(activity);
		} catch (final ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The control block the main screen kept from the camera's connection. */
	static USBMonitor.UsbControlBlock controlBlock(final MainActivity activity) {
		try {
			final Field field = MainActivity.class.getDeclaredField("usbCtrlBlock");
			field.setAccessible(true);
			return (USBMonitor.UsbControlBlock) field.get(activity);
		} catch (final ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits until the camera thread has handled everything sent to it so far. */
	static void drain(final UVCCameraHandler camera) {
		// The countDown is posted behind the messages already in the handler's queue, so once it
		// runs those messages have been handled. A thread still busy after 10 s fails the test.
		final CountDownLatch done = new CountDownLatch(1);
		camera.post(done::countDown);
		try {
			assertTrue("camera thread stuck", done.await(10, TimeUnit.SECONDS));
		} catch (final InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** The camera stand-in that the handler's thread has open. */
	static UVCCamera device(final UVCCameraHandler camera) {
		try {
			// The handler holds its thread through a weak reference in its superclass, and that
			// thread's own camera field holds the device.
			final Field ref = UVCCameraHandler.class.getSuperclass().getDeclaredField("mWeakThread");
			ref.setAccessible(true);
			final Object thread = ((WeakReference<?>) ref.get(camera)).get();
			final Field field = thread.getClass().getDeclaredField("camera");
			field.setAccessible(true);
			return (UVCCamera) field.get(thread);
		} catch (final ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** As in a new process: MainActivity's static flags and FileProvider's roots cleared, public directories under external storage. */
	static void newProcess() {
		try {
			// Resets the static flags, which would otherwise carry over from an earlier start in
			// the same JVM. It also empties FileProvider's cached roots so that they are built
			// again for this start.
			for (final String name : new String[] { "usbAttached", "galleryOpened" }) {
				final Field field = MainActivity.class.getDeclaredField(name);
				field.setAccessible(true);
				field.setBoolean(null, false);
			}
			final Field roots = FileProvider.class.getDeclaredField("sCache");
			roots.setAccessible(true);
			((Map<?, ?>) roots.get(null)).clear();
		} catch (final ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		// Places the public directories, such as Movies, under the external storage directory.
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
	}

	/** The main screen, started as Android starts it. */
	static ActivityController<MainActivity> start() {
		newProcess();
		// setup() runs the lifecycle through resume, and idle then runs the work those steps
		// posted.
		final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return controller;
	}

	/** The main screen with a UVC camera plugged in and previewing. */
	static MainActivity startPreviewing() {
		final MainActivity activity = start().get();
		// The camera is attached with permission, so the app opens it without asking; the wait
		// ends once the handler previews.
		attach(uvcCamera("cam"), true);
		waitFor(() -> camera(activity).isPreviewing());
		return activity;
	}
}
