/*
 * Runs one measurement end to end under Robolectric. It turns the shadow adapter on, has a
 * GSH862BMonitor advertise at a fixed address, and builds a GoldenBLEDeviceManager whose callback
 * prints every event, then scans for that address. It waits up to ten seconds for the monitor to
 * accept the password, has the monitor send a reading, and waits up to ten seconds more for the
 * reading callback before disconnecting. The first wait is needed because measure sends nothing
 * until the password is accepted.
 */
package com.meldarix.example;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.meldarix.api.BluetoothStatus;
import com.meldarix.bloodpressure.api.GoldenBLEDeviceManager;
import com.meldarix.bloodpressure.api.GoldenBLEDeviceManagerCallback;
import com.meldarix.stubs.GSH862BMonitor;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's part: measures once on the monitor's stand-in and prints what the library reports.
 * Run it with: mvn -B -q test -Dtest=MeasureExample
 */
@RunWith(RobolectricTestRunner.class)
public class MeasureExample {

	@Test
	public void measure() throws InterruptedException {
		// With the adapter off, a scan discovers nothing, as the test's first case shows.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		GSH862BMonitor monitor = new GSH862BMonitor("AA:BB:CC:DD:EE:FF");
		// Advertising before the scan starts still works, because advertise stores a result in the
		// LE scanner shadow that a later scan receives.
		monitor.advertise();

		// Callbacks arrive on the monitor's own thread, so the main thread waits on this latch,
		// which onReceiveMeasurementData counts down once.
		final CountDownLatch reading = new CountDownLatch(1);
		GoldenBLEDeviceManager manager = new GoldenBLEDeviceManager(RuntimeEnvironment.getApplication(),
				new GoldenBLEDeviceManagerCallback() {

			@Override
			public void onConnectStatusChange(BluetoothDevice device, BluetoothStatus status, int errorCode) {
				System.out.println("status: " + device.getAddress() + " " + status + " " + errorCode);
			}

			@Override
			public void onDiscoverDevice(BluetoothDevice device) {
				System.out.println("discovered: " + device.getName() + " " + device.getAddress());
			}

			@Override
			public void onReceiveMeasurementData(BluetoothDevice device, int dbp, int sbp, int pulse) {
				// Diastolic comes before systolic in the parameter list, so measure(128, 82, 71,
				// false) prints systolic 128, diastolic 82.
				System.out.println("reading: systolic " + sbp + ", diastolic " + dbp + ", pulse " + pulse);
				reading.countDown();
			}

			@Override
			public void showLogMessage(String log) {
				System.out.println("log: " + log);
			}
		});
		System.out.println("SDK version: " + manager.getSDKVersion());
		manager.setDebugMode(true);
		// Binding the address makes the manager connect only to a device at that address; other
		// matching devices are just reported.
		manager.scanLeDevice(true, monitor.device.getAddress());

		// False here means no answer came within ten seconds, and the measure call below then
		// returns without sending.
		System.out.println("password accepted: " + monitor.passwordAccepted.await(10, SECONDS));
		monitor.measure(128, 82, 71, false);
		// The await result is ignored, so disconnect runs after the timeout even when no reading
		// came.
		reading.await(10, SECONDS);
		manager.disconnect();
	}
}
