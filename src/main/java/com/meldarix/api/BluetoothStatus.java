package com.meldarix.api;

/**
 * The link states and the error that BLEManager reports through onUpdateStatus.
 */
public enum BluetoothStatus {
	BLE_STATUS_CONNECTING,
	BLE_STATUS_CONNECTED,
	BLE_STATUS_DISCONNECTED,
	/**
	 * Carries the failing GATT status as its code, for example 133.
	 */
	BLE_ERROR
}
