package com.meldarix.api;

import android.bluetooth.BluetoothDevice;

/**
 * The events BLEManager reports to the app. An instance wraps the app's bleManagerCallback and is
 * handed to the device profiles, so that a profile passes on what it measured.
 */
public class BleManagerCallback {

	/**
	 * onReceiveLogMessage gets every line BLEManager logs. The onUpdateStatus error is the GATT
	 * status for BLE_ERROR and 0 for the other states.
	 */
	public interface bleManagerCallback {

		void onDiscoverDevice(BluetoothDevice device, int rssi, byte[] scanRecord);

		void onReceiveEcgMeasurementData(BluetoothDevice device, int dataSize, byte[] rawData);

		void onReceiveWeightScaleMeasurementData(BluetoothDevice device, WeightScaleData scaleData);

		void onReceiveTemperatureMeasurementData(BluetoothDevice device, TemperatureData tempData);

		void onReceiveBloodPressureMeasurementData(BluetoothDevice device, BloodPressureData bpData);

		void onReceiveBloodGlucoseMeasurementData(BluetoothDevice device, BloodGlucoseData bgData);

		void onUpdateStatus(BluetoothDevice device, BluetoothStatus status, int error);

		void onReceiveLogMessage(String log);
	}

	/**
	 * Forwarded to without a null check.
	 */
	private final bleManagerCallback mCallback;

	public BleManagerCallback(bleManagerCallback callback) {
		mCallback = callback;
	}

	/**
	 * Only blood pressure readings have a forwarding method here.
	 */
	public void doReceiveBloodPressureMeasurementData(BluetoothDevice device, BloodPressureData bpData) {
		mCallback.onReceiveBloodPressureMeasurementData(device, bpData);
	}
}
