/*
 * Stand-in for the USB camera library's IFrameCallback (com.serenegiant.usb): receives each frame.
 */
package com.serenegiant.usb;

import java.nio.ByteBuffer;

public interface IFrameCallback {
	void onFrame(ByteBuffer frame);
}
