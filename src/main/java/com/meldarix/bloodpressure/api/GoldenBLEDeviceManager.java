package com.meldarix.bloodpressure.api;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.meldarix.api.BLEManager;
import com.meldarix.api.BleManagerCallback;
import com.meldarix.api.BloodGlucoseData;
import com.meldarix.api.BloodPressureData;
import com.meldarix.api.BluetoothStatus;
import com.meldarix.api.TemperatureData;
import com.meldarix.api.WeightScaleData;
import com.meldarix.bloodpressure.GSH_862BLEDevice;

/**
 * Wraps the shared BLEManager singleton for the blood pressure device and forwards its events to
 * one GoldenBLEDeviceManagerCallback. The fields count, _tall, _sex and _age are only ever
 * assigned here, never read.
 */
public class GoldenBLEDeviceManager {

	// ##########################################################################
	// Class Initialize
	// ##########################################################################

	// create BLE Manager
	private BLEManager bleManager;

	// event Callback
	private GoldenBLEDeviceManagerCallback mDeviceCallback;

	// debug mode
	private Boolean debugMode = false;
	
	

	// reset when a device connects
	private int count = 0;
	// tall
	private double _tall = 0.0;
	// sex
	private int _sex = 0;
	// age
	private int _age = 0;

	/**
	 * @category A manager class for control golden BLE device
	 * @param context
	 * @param deviceCallback
	 *            -
	 */
	public GoldenBLEDeviceManager(Context context, GoldenBLEDeviceManagerCallback deviceCallback) {

		mDeviceCallback = deviceCallback;

		// BLEManager is a process-wide singleton, and Initial registers this instance's
		// bleCallBack on it, so a later manager built on the same singleton may redirect events
		// away from this one.
		bleManager = BLEManager.getInstance();

		// initial communication
		bleManager.Initial(context, bleCallBack);
	}

	// ##########################################################################
	// Private Command
	// ##########################################################################

	private void setupBleDevice() {
		
		if ( bleManager != null ) {
			
			// clear all device
			bleManager.clearAllDevice();
			
			// add 862b device
			GSH_862BLEDevice bp862b = new GSH_862BLEDevice();
			bleManager.addDevice(bp862b.bleDevice);
		}
		
	}
	
	// ##########################################################################
	// BLE Manager
	// ##########################################################################
	
	public String getSDKVersion() {
		return "1.0.0";
	}

	public void setDebugMode(Boolean isOpen) {
		
		debugMode = isOpen;
	}

	/**
	 * @param isOpen
	 *            - True: Open / False: Close
	 * @param filterMacAddress
	 *            - connect to default device(by mac address)
	 */
	public void scanLeDevice(Boolean isOpen, String filterMacAddress) {

		// only connect to one device which specify mac address
		if (isOpen) {
			// The address filter is bound before the scan starts so the first discoveries are
			// already filtered. Closing with this overload ignores filterMacAddress, because the
			// close path clears the filter anyway.
			bleManager.bindConnectMacAddress(filterMacAddress);
		}

		// open scan
		scanLeDevice(isOpen);
	}

	/**
	 * @param isOpen
	 *            - True: Open / False: Close
	 */
	public void scanLeDevice(Boolean isOpen) {

		// Every scan call, open or close, first clears the manager's device list and registers one
		// fresh GSH_862BLEDevice, so devices added elsewhere are dropped.
		setupBleDevice();
		
		// open
		if (isOpen) {
			if (bleManager != null && bleManager.isSupportBluetooth() && bleManager.isBluetoothAvailable()) {
				// API level 21 is where Android added the newer LE scanner, so the older or newer
				// scan entry point is picked by platform version.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					bleManager.scanLeDevice(true);
				} else {
					bleManager.scanLeDevice21(true);
				}
			}

			// close
		} else {
			if (bleManager != null) {
				if (!isOpen) {
					// Closing a scan binds an empty address, clearing any filter set by the
					// two-argument overload so the next plain scan is not held to the old address.
					bleManager.bindConnectMacAddress("");
				}
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					bleManager.scanLeDevice(false);
				} else {
					bleManager.scanLeDevice21(false);
				}
			}
		}
	}

	public void disconnect() {
		if (bleManager != null) {
			// Order matters here: drop the link, then close it, then unbind the service. After
			// this the singleton still holds the callback given in the constructor.
			bleManager.disconnectDevice();
			bleManager.close();
			bleManager.unBindService();
		}
	}

	public void destroy() {
		disconnect();
		// the singleton keeps this manager's callback, so it stops forwarding to the app's
		mDeviceCallback = null;
	}

	// ##########################################################################
	// Handle Device Callback Event ( need to use method )
	// ##########################################################################

	// communication CallBack
	private BleManagerCallback.bleManagerCallback bleCallBack = new BleManagerCallback.bleManagerCallback() {

		@Override
		public void onDiscoverDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
			if (mDeviceCallback != null) {
				mDeviceCallback.onDiscoverDevice(device);
			}
		}

		@Override
		public void onReceiveEcgMeasurementData(BluetoothDevice device, int dataSize, byte[] rawData) {

		}

		@Override
		public void onReceiveWeightScaleMeasurementData(BluetoothDevice device, WeightScaleData scaleData) {

		}

		@Override
		public void onReceiveTemperatureMeasurementData(BluetoothDevice device, TemperatureData tempData) {

		}

		@Override
		public void onReceiveBloodPressureMeasurementData(BluetoothDevice device,
				BloodPressureData bpData) {
			
			if (mDeviceCallback != null) {
				// The arguments go out in the order diastolic, systolic, pulse, the same order as
				// the callback's signature.
				mDeviceCallback.onReceiveMeasurementData(device, bpData.getDbp(), bpData.getSbp(), bpData.getPulse());
			}	
		}

		@Override
		public void onReceiveBloodGlucoseMeasurementData(BluetoothDevice device,
				BloodGlucoseData bgData) {

		}

		// connection change CallBack 
		@Override
		public void onUpdateStatus(BluetoothDevice device, BluetoothStatus status, int error) {
			// Connecting
			if (status == BluetoothStatus.BLE_STATUS_CONNECTING) {
				Log.v("status", "connecting");

				// Connected
			} else if (status == BluetoothStatus.BLE_STATUS_CONNECTED) {
				Log.v("status", "connected");
				count = 0;

				// Disconnect
			} else if (status == BluetoothStatus.BLE_STATUS_DISCONNECTED) {
				Log.v("status", "disconnect");

				// do close
				if (bleManager != null) {
					// On disconnect and on error the manager is closed before the app callback
					// runs, so the app sees a status change only after the link is already closed.
					bleManager.close();
				}

				// Error
			} else if (status == BluetoothStatus.BLE_ERROR) {

				Log.v("status", "ble error" + error);
				// close on any error
				if (bleManager != null) {
					bleManager.close();
				}
			}

			if (mDeviceCallback != null) {
				mDeviceCallback.onConnectStatusChange(device, status, error);
			}
		}

		@Override
		public void onReceiveLogMessage(String log) {
			// Log messages reach the app only while debug mode is on; with debug off they are
			// dropped.
			if (debugMode) {
				if (mDeviceCallback != null) {
					mDeviceCallback.showLogMessage(log);
				}
			}
		}

	};

}
