/*
 * Holds one process-wide BLE session. Initial binds the adapter and the app's callback, addDevice
 * registers profiles, and scanLeDevice or scanLeDevice21 starts a scan whose results pass through
 * onScanned. A device whose name equals a profile's name, and whose address equals the bound one
 * (or any address when none is bound), stops that scan and is connected with connectGatt; its
 * profile becomes mConnectDevice. Each GATT event then goes to the app callback as a status or log
 * line and to that profile's callback. Initial must run before a scan, since onScanned and connect
 * call mCallback without a null check.
 */
package com.meldarix.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The process-wide BLE manager: scans for the registered device profiles, connects to one of them
 * and routes the events of that link to its profile and to the app's callback.
 */
@SuppressLint({"NewApi", "MissingPermission"})
public class BLEManager {
	private static String TAG = "BLEManager";

	// Created lazily by getInstance and never reset, so profiles, the bound address and callbacks
	// carry over between users in one process.
	private static BLEManager mInstance;

	private Context mContext;
	private BluetoothAdapter mBluetoothAdapter;
	// Receives events directly; mManagerCallback wraps the same callback and is what profiles get
	// on characteristic changes.
	private BleManagerCallback.bleManagerCallback mCallback;
	private BleManagerCallback mManagerCallback;

	// the registered profiles, and the one whose device is connected
	private final List<BleDevice> mDevices = new CopyOnWriteArrayList<BleDevice>();
	// Set in onScanned just before connect. The GATT callbacks dereference it without a null
	// check, so they rely on a scan match having come first.
	private BleDevice mConnectDevice;
	// Written by connect on the scan callback thread and cleared by close.
	private BluetoothGatt mBluetoothGatt;

	// "" connects to the first registered device found
	private String mConnectMacAddress = "";

	public static synchronized BLEManager getInstance() {
		if (mInstance == null) {
			mInstance = new BLEManager();
		}
		return mInstance;
	}

	// A repeat call replaces the callback, wrapper, context and adapter. A null BluetoothManager
	// leaves the adapter null, so isSupportBluetooth is false and both scans return at once.
	public void Initial(Context context, BleManagerCallback.bleManagerCallback callback) {
		mCallback = callback;
		mManagerCallback = new BleManagerCallback(callback);
		mContext = context;
		BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = (bluetoothManager == null) ? null : bluetoothManager.getAdapter();
		log("Initial: bluetooth " + (mBluetoothAdapter == null ? "not supported" : "bound"));
	}

	// Only the adapter and context are dropped; the callbacks, profiles and any gatt stay, and
	// scans do nothing until Initial runs again.
	public void unBindService() {
		mBluetoothAdapter = null;
		mContext = null;
		log("unBindService");
	}

	public void clearAllDevice() {
		mDevices.clear();
	}

	public void addDevice(BleDevice device) {
		mDevices.add(device);
	}

	// Compared ignoring case in onScanned; an empty or null address matches any device.
	public void bindConnectMacAddress(String macAddress) {
		mConnectMacAddress = macAddress;
	}

	public boolean isSupportBluetooth() {
		return mBluetoothAdapter != null;
	}

	public boolean isBluetoothAvailable() {
		return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
	}

	/**
	 * Starts or stops the scan of BluetoothAdapter, the scanner below API level 21.
	 */
	public void scanLeDevice(boolean enable) {
		if (mBluetoothAdapter == null) {
			return;
		}
		if (enable) {
			// The boolean result of startLeScan is only logged; a false result does not stop
			// anything.
			log("startLeScan = " + mBluetoothAdapter.startLeScan(mLeScanCallback));
		} else {
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
			log("stopLeScan");
		}
	}

	/**
	 * Starts or stops the scan of BluetoothLeScanner, the scanner from API level 21.
	 */
	public void scanLeDevice21(boolean enable) {
		// getBluetoothLeScanner gives null while Bluetooth is off, so this also returns without
		// scanning then.
		BluetoothLeScanner scanner = (mBluetoothAdapter == null) ? null : mBluetoothAdapter.getBluetoothLeScanner();
		if (scanner == null) {
			return;
		}
		if (enable) {
			log("startScan");
			scanner.startScan(mScanCallback);
		} else {
			scanner.stopScan(mScanCallback);
			log("stopScan");
		}
	}

	// Only drops the link; the gatt stays held until close releases it.
	public synchronized void disconnectDevice() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
			log("disconnect");
		}
	}

	// the app and the link's callback thread may both close
	public synchronized void close() {
		// Setting the field to null makes a second close do nothing.
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
			log("close");
		}
	}

	// Every message goes to logcat, and to the app whenever a callback is bound.
	private void log(String message) {
		Log.d(TAG, message);
		if (mCallback != null) {
			mCallback.onReceiveLogMessage(message);
		}
	}

	/**
	 * Reports a scanned device that matches a registered profile, and tells whether it is the one to
	 * connect to: the bound address, or the first match when no address is bound.
	 */
	private boolean onScanned(BluetoothDevice device, int rssi, byte[] scanRecord) {
		// A device with a null name matches no profile. For example, with 01:02:03:04:05:06 bound,
		// a matching device at AA:BB:CC:DD:EE:FF is reported through both callbacks but returns
		// false, so the scan goes on.
		for (BleDevice bleDevice : mDevices) {
			if (bleDevice.name.equals(device.getName())) {
				log("discover " + device.getName() + " " + device.getAddress() + " rssi = " + rssi);
				mCallback.onDiscoverDevice(device, rssi, scanRecord);
				bleDevice.callback.onDiscoverDevice(device, rssi, scanRecord);
				if (TextUtils.isEmpty(mConnectMacAddress) || mConnectMacAddress.equalsIgnoreCase(device.getAddress())) {
					mConnectDevice = bleDevice;
					return true;
				}
				// A name match at another address ends the loop, so later profiles are not checked
				// for this device.
				return false;
			}
		}
		return false;
	}

	private void connect(BluetoothDevice device) {
		log("connectGatt " + device.getAddress());
		mCallback.onUpdateStatus(device, BluetoothStatus.BLE_STATUS_CONNECTING, 0);
		mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
	}

	private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			// The scan stops before connecting, so later results cannot start a second
			// connectGatt.
			if (onScanned(device, rssi, scanRecord)) {
				scanLeDevice(false);
				connect(device);
			}
		}
	};

	private final ScanCallback mScanCallback = new ScanCallback() {

		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			ScanRecord record = result.getScanRecord();
			// A result may carry no scan record, as in the test's ScanResult for another device;
			// null bytes are then passed on.
			if (onScanned(result.getDevice(), result.getRssi(), record == null ? null : record.getBytes())) {
				scanLeDevice21(false);
				connect(result.getDevice());
			}
		}

		@Override
		public void onScanFailed(int errorCode) {
			log("scan failed " + errorCode);
		}
	};

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			BluetoothDevice device = gatt.getDevice();
			// Any non-success status is reported as BLE_ERROR with the status as the code,
			// whatever newState is, and the profile is not told. Status 133 gives BLE_ERROR 133.
			if (status != BluetoothGatt.GATT_SUCCESS) {
				log("connection error, status = " + status);
				mCallback.onUpdateStatus(device, BluetoothStatus.BLE_ERROR, status);
			} else if (newState == BluetoothProfile.STATE_CONNECTED) {
				log("connected " + device.getAddress());
				mCallback.onUpdateStatus(device, BluetoothStatus.BLE_STATUS_CONNECTED, 0);
				// The profile hears of the link after the app does; service discovery starts only
				// then.
				mConnectDevice.callback.onConnectDevice(device);
				log("discoverServices = " + gatt.discoverServices());
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				log("disconnected " + device.getAddress());
				mCallback.onUpdateStatus(device, BluetoothStatus.BLE_STATUS_DISCONNECTED, 0);
				mConnectDevice.callback.onDisconnectDevice(device);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// On a failed discovery the services never reach the profile, so it cannot subscribe.
			if (status != BluetoothGatt.GATT_SUCCESS) {
				log("service discovery error, status = " + status);
				mCallback.onUpdateStatus(gatt.getDevice(), BluetoothStatus.BLE_ERROR, status);
				return;
			}
			log("services discovered: " + gatt.getServices().size());
			mConnectDevice.callback.onDiscoverCharacteristicsForService(gatt, gatt.getDevice(), gatt.getServices());
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			log("characteristic changed " + characteristic.getUuid());
			// The wrapper lets the profile pass a parsed reading to the app through
			// doReceiveBloodPressureMeasurementData.
			mConnectDevice.callback.onUpdateValueForCharacteristic(gatt, gatt.getDevice(), characteristic, mManagerCallback);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			log("characteristic write " + characteristic.getUuid() + ", status = " + status);
			// The write status is logged only; the profile gets the event whether or not the write
			// succeeded.
			mConnectDevice.callback.onReceiveCharacteristicWrite(gatt, characteristic, gatt.getDevice());
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			log("descriptor write " + descriptor.getCharacteristic().getUuid() + ", status = " + status);
			mConnectDevice.callback.onReceiveDescriptorWrite(gatt, descriptor, gatt.getDevice());
		}
	};
}
