package com.meldarix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * Stand-in for the GSH_862B blood pressure monitor, a device that is not here: it plays the
 * monitor on Robolectric's Bluetooth shadows. It advertises its name and the 0x1810 service, serves
 * its GATT table, answers the password, sends cuff pressure and readings to the characteristics the
 * library subscribed to, and records the acknowledgements. Like a phone's Bluetooth stack, it
 * delivers each GATT callback later, on one thread of its own, and none after the gatt is closed.
 */
public class GSH862BMonitor implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
	public static final String NAME = "GSH_862B";
	public static final UUID BP_SERVICE = uuid(0x1810);
	public static final UUID BP_MEASUREMENT = uuid(0x2A35);
	public static final UUID CUFF_PRESSURE = uuid(0x2A36);
	public static final UUID CMD_SERVICE = uuid(0xFFF0);
	public static final UUID CMD_WRITE = uuid(0xFFF3);
	public static final UUID CMD_NOTIFY = uuid(0xFFF4);
	private static final UUID CLIENT_CONFIG = uuid(0x2902);

	public final BluetoothDevice device;
	/** While false the monitor takes password frames without answering them. */
	public volatile boolean answersPassword = true;
	public final BlockingQueue<byte[]> passwordWrites = new LinkedBlockingQueue<byte[]>();
	public final BlockingQueue<byte[]> acknowledgements = new LinkedBlockingQueue<byte[]>();
	public final CountDownLatch passwordAccepted = new CountDownLatch(1);
	public final Set<UUID> subscribed = ConcurrentHashMap.newKeySet();
	/** Whether the library's gatt is connected, as the monitor sees it. */
	public volatile boolean linked;

	private final ExecutorService stack = Executors.newSingleThreadExecutor();
	private BluetoothGatt gatt;
	private BluetoothGattCallback library;

	public GSH862BMonitor(String address) {
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(NAME);
		shadowOf(device).setGattConnectionInterceptor(this);
	}

	private static UUID uuid(int shortUuid) {
		return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", shortUuid));
	}

	/**
	 * Advertises from now on to the LE scanner, and once to the legacy scans that listen now.
	 */
	public void advertise() {
		byte[] name = NAME.getBytes(StandardCharsets.US_ASCII);
		byte[] record = new byte[3 + 4 + 2 + name.length];
		System.arraycopy(new byte[] {2, 0x01, 0x06, 3, 0x03, 0x10, 0x18, (byte) (name.length + 1), 0x09}, 0, record, 0, 9);
		System.arraycopy(name, 0, record, 9, name.length);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -60, System.nanoTime());
		ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
		scanner.addScanResult(result);
		for (ScanCallback callback : scanner.getScanCallbacks()) {
			callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
		}
		for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
			callback.onLeScan(device, -60, record);
		}
	}

	@Override
	public void onNewGattConnection(final BluetoothGatt linkGatt) {
		final ShadowBluetoothGatt shadow = shadowOf(linkGatt);
		final BluetoothGattCallback linkLibrary = shadow.getGattCallback();
		BluetoothGattService cmd = new BluetoothGattService(CMD_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		cmd.addCharacteristic(new BluetoothGattCharacteristic(CMD_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE,
				BluetoothGattCharacteristic.PERMISSION_WRITE));
		cmd.addCharacteristic(subscribable(shadow, CMD_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY));
		BluetoothGattService bp = new BluetoothGattService(BP_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		bp.addCharacteristic(subscribable(shadow, BP_MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_INDICATE));
		bp.addCharacteristic(subscribable(shadow, CUFF_PRESSURE, BluetoothGattCharacteristic.PROPERTY_NOTIFY));
		shadow.addDiscoverableService(cmd);
		shadow.addDiscoverableService(bp);
		subscribed.clear();
		gatt = linkGatt;
		library = linkLibrary;
		shadow.setGattCallback(new BluetoothGattCallback() {

			@Override
			public void onConnectionStateChange(BluetoothGatt g, final int status, final int newState) {
				linked = newState == BluetoothProfile.STATE_CONNECTED;
				post(linkGatt, () -> linkLibrary.onConnectionStateChange(linkGatt, status, newState));
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, final int status) {
				post(linkGatt, () -> linkLibrary.onServicesDiscovered(linkGatt, status));
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt g, final BluetoothGattDescriptor descriptor, final int status) {
				final boolean on = !Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
				post(linkGatt, () -> {
					UUID characteristic = descriptor.getCharacteristic().getUuid();
					if (on) {
						subscribed.add(characteristic);
					} else {
						subscribed.remove(characteristic);
					}
					linkLibrary.onDescriptorWrite(linkGatt, descriptor, status);
				});
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, final BluetoothGattCharacteristic characteristic, final int status) {
				final byte[] value = characteristic.getValue().clone();
				post(linkGatt, () -> {
					received(value);
					linkLibrary.onCharacteristicWrite(linkGatt, characteristic, status);
				});
			}
		});
		post(linkGatt, () -> shadow.notifyConnection(device.getAddress()));
	}

	private static BluetoothGattCharacteristic subscribable(ShadowBluetoothGatt shadow, UUID uuid, int property) {
		BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, property,
				BluetoothGattCharacteristic.PERMISSION_READ);
		characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		shadow.allowCharacteristicNotification(characteristic);
		return characteristic;
	}

	private void post(final BluetoothGatt linkGatt, final Runnable event) {
		stack.execute(() -> {
			if (!shadowOf(linkGatt).isClosed()) {
				event.run();
			}
		});
	}

	/** A frame the library wrote to FFF3: a password (0xCC, sum high, sum low) or an acknowledgement. */
	private void received(byte[] value) {
		if (value.length != 3 || value[0] != (byte) 0xCC) {
			acknowledgements.add(value);
			return;
		}
		if (answersPassword) {
			int sum = 0;
			for (String part : device.getAddress().split(":")) {
				sum += Integer.parseInt(part, 16);
			}
			boolean good = value[1] == (byte) (sum >> 8) && value[2] == (byte) sum;
			send(CMD_NOTIFY, good ? new byte[] {(byte) 0xCC, 'O', 'K'} : new byte[] {(byte) 0xCC, 'U', (byte) 0xAA});
			if (good) {
				passwordAccepted.countDown();
			}
		}
		passwordWrites.add(value);
	}

	/**
	 * Notifies the connected library of a new value, if it subscribed to that characteristic.
	 */
	public void send(final UUID uuid, final byte[] value) {
		final BluetoothGatt linkGatt = gatt;
		final BluetoothGattCallback linkLibrary = library;
		post(linkGatt, () -> {
			if (subscribed.contains(uuid)) {
				BluetoothGattCharacteristic characteristic = linkGatt.getService(
						uuid.equals(CMD_NOTIFY) ? CMD_SERVICE : BP_SERVICE).getCharacteristic(uuid);
				characteristic.setValue(value);
				linkLibrary.onCharacteristicChanged(linkGatt, characteristic, value);
			}
		});
	}

	/**
	 * Measures, once the password is accepted: a few cuff pressures on 2A36, then the 12-byte reading
	 * on 2A35 (systolic at bytes 1-2, diastolic at 3-4, pulse at 7-8, high byte first; byte 10 is 0x04
	 * for an irregular heartbeat).
	 */
	public void measure(int systolic, int diastolic, int pulse, boolean irregularHeartbeat) {
		if (passwordAccepted.getCount() != 0) {
			return;
		}
		for (int cuff : new int[] {systolic + 30, systolic, diastolic}) {
			send(CUFF_PRESSURE, new byte[] {0, (byte) (cuff >> 8), (byte) cuff});
		}
		send(BP_MEASUREMENT, new byte[] {0, (byte) (systolic >> 8), (byte) systolic, (byte) (diastolic >> 8),
				(byte) diastolic, 0, 0, (byte) (pulse >> 8), (byte) pulse, 0, (byte) (irregularHeartbeat ? 0x04 : 0), 0});
	}

	/**
	 * Drops the link from the monitor's side: status 0 as when it turns off, another status as a GATT
	 * error.
	 */
	public void disconnect(int status) {
		shadowOf(device).simulateGattConnectionChange(status, BluetoothProfile.STATE_DISCONNECTED);
	}
}
