/*
 * Tests GoldenBLEDeviceManager against a GSH862BMonitor on Robolectric's Bluetooth shadows, with
 * the test class as the manager's callback. The monitor delivers GATT events on its own thread, so
 * events are kept in thread-safe queues and lists, and tests poll with timeouts so each assertion
 * waits for its step. setUp enables the adapter, has the monitor advertise and builds a new
 * manager; tearDown stops the scan and destroys the manager.
 */
package com.meldarix.bloodpressure.api;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.ScanResult;
import android.os.Build;

import com.meldarix.api.BLEManager;
import com.meldarix.api.BluetoothStatus;
import com.meldarix.stubs.GSH862BMonitor;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GoldenBLEDeviceManagerTest implements GoldenBLEDeviceManagerCallback {
	// its six bytes sum to 0x04FB
	private static final String ADDRESS = "AA:BB:CC:DD:EE:FF";
	/**
	 * This address differs from the monitor's, so a scan bound to it must not connect to the
	 * monitor.
	 */
	private static final String SECOND_ADDRESS = "01:02:03:04:05:06";

	/**
	 * Entries read "address STATUS code", so assertions compare whole strings, as in
	 * "AA:BB:CC:DD:EE:FF BLE_ERROR 133".
	 */
	private final BlockingQueue<String> statuses = new LinkedBlockingQueue<String>();
	private final List<BluetoothDevice> discovered = new CopyOnWriteArrayList<BluetoothDevice>();
	private final BlockingQueue<int[]> readings = new LinkedBlockingQueue<int[]>();
	private final List<String> logs = new CopyOnWriteArrayList<String>();
	// the monitor drops the link when this log line comes
	private volatile String dropLinkOnLog;

	private BluetoothAdapter adapter;
	private GSH862BMonitor monitor;
	private GoldenBLEDeviceManager manager;

	@Before
	public void setUp() {
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		monitor = new GSH862BMonitor(ADDRESS);
		monitor.advertise();
		manager = new GoldenBLEDeviceManager(RuntimeEnvironment.getApplication(), this);
	}

	@After
	public void tearDown() {
		// BLEManager is one for the process: the next test starts unbound, with no address
		manager.scanLeDevice(false);
		manager.destroy();
	}

	@Override
	public void onConnectStatusChange(BluetoothDevice device, BluetoothStatus status, int errorCode) {
		statuses.add(device.getAddress() + " " + status + " " + errorCode);
	}

	@Override
	public void onDiscoverDevice(BluetoothDevice device) {
		discovered.add(device);
	}

	@Override
	public void onReceiveMeasurementData(BluetoothDevice device, int dbp, int sbp, int pulse) {
		// Stored in callback order, so a measure of 260/82/71 is recorded as {82, 260, 71}.
		readings.add(new int[] {dbp, sbp, pulse});
	}

	@Override
	public void showLogMessage(String log) {
		logs.add(log);
		// Dropping the link from inside the log callback cuts the connection at an exact step of
		// the link setup.
		if (log.equals(dropLinkOnLog)) {
			monitor.disconnect(BluetoothGatt.GATT_SUCCESS);
		}
	}

	private ShadowBluetoothLeScanner scanner() {
		return shadowOf(adapter.getBluetoothLeScanner());
	}

	/**
	 * Waits up to five seconds for each of the two states, in order.
	 */
	private void connect() throws InterruptedException {
		manager.scanLeDevice(true);
		assertEquals(ADDRESS + " BLE_STATUS_CONNECTING 0", statuses.poll(5, SECONDS));
		assertEquals(ADDRESS + " BLE_STATUS_CONNECTED 0", statuses.poll(5, SECONDS));
	}

	/**
	 * Each connection adds a gatt to the device shadow: 0 is the first link and 1 the one after a
	 * reconnect.
	 */
	private BluetoothGatt gatt(int connection) {
		return shadowOf(monitor.device).getBluetoothGatts().get(connection);
	}

	/**
	 * The monitor advertised in setUp, so the enabled scan finds its stored result. The list must
	 * equal exactly one device, which shows the scan while Bluetooth was off added nothing.
	 */
	@Test
	public void managerAnswersItsVersionAndScansWhileBluetoothIsOn() {
		assertEquals("1.0.0", manager.getSDKVersion());
		shadowOf(adapter).setEnabled(false);
		manager.scanLeDevice(true);
		assertTrue(discovered.isEmpty());
		shadowOf(adapter).setEnabled(true);
		manager.scanLeDevice(true);
		assertEquals(Arrays.asList(monitor.device), discovered);
	}

	/**
	 * Checks that a device named OTHER goes unreported. The monitor alone is discovered and
	 * connection begins, and the empty active-scan list shows the scan stopped.
	 */
	@Test
	public void plainScanReportsTheMonitorAloneAndConnectsToIt() throws InterruptedException {
		BluetoothDevice other = adapter.getRemoteDevice(SECOND_ADDRESS);
		shadowOf(other).setName("OTHER");
		scanner().addScanResult(new ScanResult(other, null, -50, 0));
		manager.scanLeDevice(true);
		assertEquals(Arrays.asList(monitor.device), discovered);
		assertEquals(ADDRESS + " BLE_STATUS_CONNECTING 0", statuses.poll(5, SECONDS));
		assertTrue(scanner().getActiveScans().isEmpty());
	}

	/**
	 * Forcing SDK_INT to 19 sends the manager to the adapter's legacy scan. advertise is called
	 * again because legacy listeners only hear advertising sent while they listen. The finally
	 * block restores SDK_INT for later tests.
	 */
	@Test
	public void legacyScanBelowApi21ConnectsToTheMonitor() throws InterruptedException {
		int sdk = Build.VERSION.SDK_INT;
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
		try {
			manager.scanLeDevice(true);
			assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
			monitor.advertise();
			assertEquals(Arrays.asList(monitor.device), discovered);
			assertEquals(ADDRESS + " BLE_STATUS_CONNECTING 0", statuses.poll(5, SECONDS));
			assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}

	/**
	 * Checks that the monitor at ADDRESS is discovered but gets no gatt. The second monitor
	 * advertises only after the scan starts and is the one that connects.
	 */
	@Test
	public void scanForAnAddressConnectsOnlyToThatMonitor() throws InterruptedException {
		GSH862BMonitor second = new GSH862BMonitor(SECOND_ADDRESS);
		manager.scanLeDevice(true, SECOND_ADDRESS);
		assertEquals(Arrays.asList(monitor.device), discovered);
		assertTrue(shadowOf(monitor.device).getBluetoothGatts().isEmpty());
		second.advertise();
		assertEquals(SECOND_ADDRESS + " BLE_STATUS_CONNECTING 0", statuses.poll(5, SECONDS));
		assertEquals(SECOND_ADDRESS + " BLE_STATUS_CONNECTED 0", statuses.poll(5, SECONDS));
		assertTrue(shadowOf(monitor.device).getBluetoothGatts().isEmpty());
	}

	/**
	 * Restarting without an address connects to the monitor at ADDRESS, which shows that stopping
	 * cleared SECOND_ADDRESS.
	 */
	@Test
	public void stoppingTheScanStopsTheScannerAndClearsTheAddress() throws InterruptedException {
		manager.scanLeDevice(true, SECOND_ADDRESS);
		assertEquals(1, scanner().getActiveScans().size());
		manager.scanLeDevice(false);
		assertTrue(scanner().getActiveScans().isEmpty());
		manager.scanLeDevice(true);
		assertEquals(ADDRESS + " BLE_STATUS_CONNECTING 0", statuses.poll(5, SECONDS));
	}

	@Test
	public void linkSetUpSubscribesAndResendsThePasswordUntilAnswered() throws InterruptedException {
		// AA+BB+CC+DD+EE+FF is 170+187+204+221+238+255 = 1275 = 0x04FB, so the frame is 0xCC,
		// 0x04, 0xFB.
		byte[] password = {(byte) 0xCC, 0x04, (byte) 0xFB};
		monitor.answersPassword = false;
		connect();
		assertArrayEquals(password, monitor.passwordWrites.poll(4, SECONDS));
		// Checks that all three characteristics are subscribed. The second write, sent while the
		// monitor stays silent, shows the resend. Once answering is on, one more write is answered
		// and none follows within four seconds.
		assertEquals(new HashSet<Object>(Arrays.asList(GSH862BMonitor.CMD_NOTIFY, GSH862BMonitor.BP_MEASUREMENT,
				GSH862BMonitor.CUFF_PRESSURE)), monitor.subscribed);
		assertArrayEquals(password, monitor.passwordWrites.poll(4, SECONDS));
		monitor.answersPassword = true;
		assertArrayEquals(password, monitor.passwordWrites.poll(4, SECONDS));
		assertNull(monitor.passwordWrites.poll(4, SECONDS));
	}

	@Test
	public void aProfileLinkedAgainSubscribesAfreshAndSendsThePasswordAgain() throws InterruptedException {
		manager.setDebugMode(true);
		// BLEManager logs this line after discovering the monitor's two services, so the link
		// drops right after service discovery.
		dropLinkOnLog = "services discovered: 2";
		connect();
		assertEquals(ADDRESS + " BLE_STATUS_DISCONNECTED 0", statuses.poll(5, SECONDS));
		dropLinkOnLog = null;
		logs.clear();
		// the profile stays registered, so the manager's own scan links it again
		BLEManager.getInstance().scanLeDevice21(true);
		assertEquals(ADDRESS + " BLE_STATUS_CONNECTING 0", statuses.poll(5, SECONDS));
		assertEquals(ADDRESS + " BLE_STATUS_CONNECTED 0", statuses.poll(5, SECONDS));
		assertTrue(monitor.passwordAccepted.await(5, SECONDS));
		// Three descriptor writes on the new link show that all three subscriptions were made
		// again, not carried over.
		assertEquals(3, logs.stream().filter(log -> log.startsWith("descriptor write")).count());
	}

	@Test
	public void twelveByteReadingReachesTheAppAndIsAcknowledged() throws InterruptedException {
		connect();
		assertTrue(monitor.passwordAccepted.await(5, SECONDS));
		byte[] longer = new byte[13];
		// The 13-byte frame goes first; the first reading polled is the 12-byte one, so the longer
		// frame yields no reading before it.
		longer[2] = (byte) 200;
		monitor.send(GSH862BMonitor.BP_MEASUREMENT, longer);
		// A systolic of 260 needs both bytes (0x01, 0x04), so the assertion checks the high byte
		// is used.
		monitor.measure(260, 82, 71, false);
		assertArrayEquals(new int[] {82, 260, 71}, readings.poll(5, SECONDS));
		assertArrayEquals(new byte[] {(byte) 0xA0, 0x4F, 0x4B, 0x0A}, monitor.acknowledgements.poll(5, SECONDS));
	}

	@Test
	public void logMessagesReachTheAppOnlyInDebugMode() {
		// With debug mode off, nothing is logged even while a scan starts.
		manager.scanLeDevice(true, SECOND_ADDRESS);
		assertTrue(logs.isEmpty());
		manager.setDebugMode(true);
		manager.scanLeDevice(false);
		// Once debug mode is on, the stopScan line from scanLeDevice21 reaches the app.
		assertTrue(logs.contains("stopScan"));
	}

	@Test
	public void disconnectDropsAndClosesTheLinkAndUnbinds() throws InterruptedException {
		connect();
		manager.disconnect();
		assertFalse(monitor.linked);
		// Checks that the monitor sees the link down and that the first gatt was closed, not just
		// disconnected.
		assertTrue(shadowOf(gatt(0)).isClosed());
		discovered.clear();
		manager.scanLeDevice(true);
		// A new scan after disconnect reports no discovery.
		assertTrue(discovered.isEmpty());
	}

	@Test
	public void droppedLinkAndGattErrorAreReportedAndCloseTheManager() throws InterruptedException {
		connect();
		// A drop with status 0 is reported as DISCONNECTED and closes gatt 0. The reconnect makes
		// gatt 1, and status 133 is reported as BLE_ERROR 133 and closes that one too.
		monitor.disconnect(BluetoothGatt.GATT_SUCCESS);
		assertEquals(ADDRESS + " BLE_STATUS_DISCONNECTED 0", statuses.poll(5, SECONDS));
		assertTrue(shadowOf(gatt(0)).isClosed());
		connect();
		monitor.disconnect(133);
		assertEquals(ADDRESS + " BLE_ERROR 133", statuses.poll(5, SECONDS));
		assertTrue(shadowOf(gatt(1)).isClosed());
	}
}
