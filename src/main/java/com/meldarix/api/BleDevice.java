package com.meldarix.api;

/**
 * A device profile registered with BLEManager: a scanned device whose name equals name is this
 * device, and the events of its link go to callback.
 */
public class BleDevice {

	/**
	 * Compared with equals to the advertised name, so case and spacing must match exactly.
	 */
	final String name;
	final String serviceUUID;
	final BleDeviceCallback.bleDeviceCallback callback;

	public BleDevice(String name, String serviceUUID, BleDeviceCallback.bleDeviceCallback callback) {
		this.name = name;
		this.serviceUUID = serviceUUID;
		this.callback = callback;
	}
}
