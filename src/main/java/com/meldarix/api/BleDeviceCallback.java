/*
 * Declares what BLEManager calls on the connected device's profile. Discovery comes from
 * onScanned, connect and disconnect from connection state changes, and the service list,
 * characteristic changes and write results from the GATT callback. Every call after discovery goes
 * to the profile held in mConnectDevice.
 */
package com.meldarix.api;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.List;

/**
 * The events BLEManager hands to the profile of the device it scans for and connects to.
 */
public class BleDeviceCallback {

	public interface bleDeviceCallback {

		void onDiscoverDevice(BluetoothDevice device, int rssi, byte[] scanRecord);

		void onDisconnectDevice(BluetoothDevice device);

		void onConnectDevice(BluetoothDevice device);

		/**
		 * The characteristic carries the new value, and the callback lets the profile report a
		 * reading to the app.
		 */
		void onUpdateValueForCharacteristic(BluetoothGatt gatt, BluetoothDevice device,
				BluetoothGattCharacteristic gattCharacteristic, BleManagerCallback callback);

		void onReceiveCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
				BluetoothDevice device);

		void onDiscoverCharacteristicsForService(BluetoothGatt bleGatt, BluetoothDevice device,
				List<BluetoothGattService> gattServices);

		void onReceiveDescriptorWrite(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor bluetoothGattDescriptor,
				BluetoothDevice bluetoothDevice);
	}
}
