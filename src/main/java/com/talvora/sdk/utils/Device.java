/*
 * Reads device identifiers through a fresh DeviceInfo per call and turns any failure into the
 * checked DeviceException, so callers handle one failure type.
 */
package com.talvora.sdk.utils;

import com.talvora.api.factory.DeviceInfo;

public class Device {

	public String getSN() throws DeviceException {
		try {
			return new DeviceInfo().getSN();
		} catch (Throwable t) {
			// Catching Throwable folds Errors as well as exceptions into DeviceException, keeping
			// the original as the cause.
			throw new DeviceException(t);
		}
	}
	
	public String getBluetoothMac() throws DeviceException {
		try {
			return new DeviceInfo().getBTMac();
		} catch (Throwable t) {
			throw new DeviceException(t);
		}
	}
	
	public String getWifiMac() throws DeviceException {
		try {
			return new DeviceInfo().getWifiMac();
		} catch (Throwable t) {
			throw new DeviceException(t);
		}
	}
	
	public String getDeviceType() throws DeviceException {
		try {
			return new DeviceInfo().getDeviceClass();
		} catch (Throwable t) {
			throw new DeviceException(t);
		}
	}
	
	/**
	 * An inner, non-static class, so code outside Device needs an enclosing Device instance to
	 * construct one.
	 */
	public class DeviceException extends Exception {

		private static final long serialVersionUID = -1015772677613284889L;

		public DeviceException() {
			super();
		}

		public DeviceException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}

		public DeviceException(String detailMessage) {
			super(detailMessage);
		}

		public DeviceException(Throwable throwable) {
			super(throwable);
		}

	}
}
