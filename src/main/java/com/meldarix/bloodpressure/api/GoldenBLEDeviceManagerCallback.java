package com.meldarix.bloodpressure.api;

import android.bluetooth.BluetoothDevice;

import com.meldarix.api.BluetoothStatus;

/**
 * Events arrive from the BLE manager's callback, which may run off the main thread, so
 * implementations should not assume the UI thread.
 */
public interface GoldenBLEDeviceManagerCallback {

	/**
	 * @category when connect status had been change 
	 * @param device
	 * @param status
	 * @param errorCode
	 */
	void onConnectStatusChange(BluetoothDevice device, BluetoothStatus status, int errorCode);

	
	/**
	 * @category Discover device ( actually is "advertising" )
	 * @param device
	 */
	void onDiscoverDevice(BluetoothDevice device);
	
	/**
	 * @category when measurement had been finished, auto echo back value
	 * @param device
	 * @param dbp
	 * @param sbp
	 * @param pulse
	 */
	void onReceiveMeasurementData(BluetoothDevice device, int dbp, int sbp, int pulse);
	
	/**
	 * @category when have debug message showing out, will echo back. 
	 * @param log
	 */
	void showLogMessage(String log);
	
}
