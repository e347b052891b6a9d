/*
 * Stand-in for the USB camera library's DeviceFilter (com.serenegiant.usb): the usb-device entries
 * of an xml resource. An attribute left out matches any value; a device matches on its own class
 * triple or on one of its interfaces'.
 */
package com.serenegiant.usb;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

public final class DeviceFilter {
	private static final int ANY = -1;
	private final int vendorId, productId, clazz, subclass, protocol;

	/**
	 * Only these five number attributes are read in this stub. The library's filter also reads
	 * name and serial attributes, so any such limits in the xml have no effect here.
	 */
	private DeviceFilter(final XmlResourceParser parser) {
		vendorId = parser.getAttributeIntValue(null, "vendor-id", ANY);
		productId = parser.getAttributeIntValue(null, "product-id", ANY);
		clazz = parser.getAttributeIntValue(null, "class", ANY);
		subclass = parser.getAttributeIntValue(null, "subclass", ANY);
		protocol = parser.getAttributeIntValue(null, "protocol", ANY);
	}

	public static List<DeviceFilter> getDeviceFilters(final Context context, final int xmlId) {
		final List<DeviceFilter> filters = new ArrayList<>();
		try (XmlResourceParser parser = context.getResources().getXml(xmlId)) {
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && "usb-device".equals(parser.getName())) {
					filters.add(new DeviceFilter(parser));
				}
			}
		} catch (final Exception e) {
			throw new IllegalArgumentException("bad device filter " + xmlId, e);
		}
		return filters;
	}

	boolean matches(final UsbDevice device) {
		if ((vendorId != ANY && device.getVendorId() != vendorId)
			|| (productId != ANY && device.getProductId() != productId)) return false;
		if (matches(device.getDeviceClass(), device.getDeviceSubclass(), device.getDeviceProtocol())) return true;
		for (int i = 0; i < device.getInterfaceCount(); i++) {
			final UsbInterface intf = device.getInterface(i);
			if (matches(intf.getInterfaceClass(), intf.getInterfaceSubclass(), intf.getInterfaceProtocol())) return true;
		}
		return false;
	}

	private boolean matches(final int c, final int s, final int p) {
		return (clazz == ANY || clazz == c) && (subclass == ANY || subclass == s) && (protocol == ANY || protocol == p);
	}
}
