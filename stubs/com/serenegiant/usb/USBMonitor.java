/*
 * Stand-in for the USB camera library's USBMonitor (com.serenegiant.usb), which no registry serves.
 * It does the work on Android's own USB API: it watches attach, detach and its own permission
 * answer, asks for permission and opens devices.
 */
package com.serenegiant.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class USBMonitor {
	private static final String ACTION_USB_PERMISSION = "com.serenegiant.USB_PERMISSION";

	public interface OnDeviceConnectListener {
		void onAttach(UsbDevice device);
		void onDetach(UsbDevice device);
		void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);
		void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);
		/** The permission request was refused. */
		void onCancel(UsbDevice device);
	}

	/** An opened device and its connection. */
	public static final class UsbControlBlock {
		final UsbDevice device;
		final UsbDeviceConnection connection;

		UsbControlBlock(final UsbDevice device, final UsbDeviceConnection connection) {
			this.device = device;
			this.connection = connection;
		}

		void close() {
			connection.close();
		}
	}

	private final Context context;
	private final UsbManager usbManager;
	private final OnDeviceConnectListener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<String, UsbControlBlock> opened = new HashMap<>();
	private boolean registered;

	public USBMonitor(final Context context, final OnDeviceConnectListener listener) {
		this.context = context.getApplicationContext();
		this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		this.listener = listener;
	}

	/** Registers for USB events and reports the devices already attached. */
	public synchronized void register() {
		if (!registered) {
			final IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
			filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
			filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
			if (Build.VERSION.SDK_INT >= 33) {
				context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				context.registerReceiver(receiver, filter);
			}
			registered = true;
		}
		// reported from the main looper, once the caller has finished starting
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!registered) return;
				for (final UsbDevice device : getDeviceList(null)) listener.onAttach(device);
			}
		});
	}

	public synchronized boolean isRegistered() {
		return registered;
	}

	/** Unregisters and closes every device it opened. */
	public synchronized void destroy() {
		if (registered) {
			context.unregisterReceiver(receiver);
			registered = false;
		}
		for (final UsbControlBlock block : opened.values()) block.close();
		opened.clear();
	}

	/** The attached devices that match the filter (all of them for null). */
	public List<UsbDevice> getDeviceList(final DeviceFilter filter) {
		final List<UsbDevice> result = new ArrayList<>();
		for (final UsbDevice device : usbManager.getDeviceList().values()) {
			if (filter == null || filter.matches(device)) result.add(device);
		}
		return result;
	}

	/** Asks for the device: opens it when permitted, else asks the user first. */
	public void requestPermission(final UsbDevice device) {
		if (usbManager.hasPermission(device)) {
			connect(device);
		} else {
			final Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
			final int flags = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
			usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, flags));
		}
	}

	private void connect(final UsbDevice device) {
		final UsbControlBlock block;
		final boolean createNew;
		synchronized (this) {
			final UsbControlBlock old = opened.get(device.getDeviceName());
			createNew = old == null;
			if (createNew) {
				final UsbDeviceConnection connection = usbManager.openDevice(device);
				if (connection == null) {
					listener.onCancel(device);
					return;
				}
				block = new UsbControlBlock(device, connection);
				opened.put(device.getDeviceName(), block);
			} else {
				block = old;
			}
		}
		// Here the listener runs on the calling thread, which is the main thread when the
		// permission answer arrives. The library posts its connect, attach and detach callbacks to
		// a worker thread of its own.
		listener.onConnect(device, block, createNew);
	}

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			if (device == null) return;
			final String action = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(action)) {
				if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
					connect(device);
				} else {
					listener.onCancel(device);
				}
			} else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
				listener.onAttach(device);
			} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				final UsbControlBlock block;
				synchronized (USBMonitor.this) {
					block = opened.remove(device.getDeviceName());
				}
				if (block != null) {
					listener.onDisconnect(device, block);
					block.close();
				}
				listener.onDetach(device);
			}
		}
	};
}
