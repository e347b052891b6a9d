/*
 * Stand-in for the USB camera library's CameraDialog (com.serenegiant.usb): lists the attached USB
 * devices by name; picking one asks the parent's USBMonitor for it.
 */
package com.serenegiant.usb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.usb.UsbDevice;

import java.util.List;

public final class CameraDialog {
	public interface CameraDialogParent {
		USBMonitor getUSBMonitor();
		void onDialogResult(boolean isUSBConnected);
	}

	private CameraDialog() {}

	public static void showDialog(final Activity activity) {
		final CameraDialogParent parent = (CameraDialogParent) activity;
		// Here every attached USB device is listed without a filter. The library's dialog lists
		// only the devices that match its device filter resource.
		final List<UsbDevice> devices = parent.getUSBMonitor().getDeviceList(null);
		final String[] names = new String[devices.size()];
		for (int i = 0; i < names.length; i++) {
			final UsbDevice device = devices.get(i);
			names[i] = device.getProductName() != null ? device.getProductName() : device.getDeviceName();
		}
		new AlertDialog.Builder(activity)
			.setTitle("Select USB camera")
			.setItems(names, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					parent.onDialogResult(true);
					parent.getUSBMonitor().requestPermission(devices.get(which));
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					dialog.cancel();
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					parent.onDialogResult(false);
				}
			})
			.show();
	}
}
