/*
 * Checks MainActivity's Bluetooth LE behaviour under Robolectric by reading the messages it sends
 * to the SensorManager game object, which the UnityPlayer stub logs under the tag "Unity". Each
 * test launches the activity through the package's launch intent, with or without the LE feature,
 * and calls initBluetoothAdapter first. SensorStandIn plays the sensor. Its advertise call feeds
 * the scan callbacks the activity registered, serve completes the connection on the GATT the
 * activity opened, and send notifies readings. assertSetupChain then reads back what the activity
 * wrote to the sensor's descriptor and characteristics.
 */
package com.seltenor.unitypluginble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/** Launches the manifest's launcher activity, on a phone with or without Bluetooth LE. */
	private MainActivity launch(boolean bluetoothLE) {
		PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
		// The feature has to be set before the activity is built, since the activity is checked
		// against it from the first call.
		shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, bluetoothLE);
		Intent launcher = packageManager.getLaunchIntentForPackage("com.seltenor.unitypluginble");
		// Fails unless the manifest's launcher intent names MainActivity, so the tests run the
		// activity the phone would start.
		assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		// Every test gets an initialised adapter, so no test has to repeat this call before
		// scanning or connecting.
		activity.initBluetoothAdapter();
		return activity;
	}

	private static List<String> messages() {
		return ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg).collect(Collectors.toList());
	}

	private static String lastMessage() {
		// Throws IndexOutOfBoundsException when no message has been sent yet.
		return messages().get(messages().size() - 1);
	}

	/** Has the activity connect to createDevice's fixed sensor, and returns that sensor. */
	private static SensorStandIn createDevice(MainActivity activity) {
		// Built before createDevice so that the remote device at the fixed address already carries
		// the name; serve has to come after createDevice, because it needs the GATT that
		// createDevice opens.
		SensorStandIn sensor = new SensorStandIn("BlueToothbrush3", "00:07:80:24:FC:19");
		activity.createDevice();
		return sensor;
	}

	private static void assertSetupChain(BluetoothGatt gatt) {
		assertTrue(messages().contains("SensorManager.OnConnected()"));
		BluetoothGattService service = gatt.getService(SensorStandIn.SERVICE_UUID);
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, service
				.getCharacteristic(SensorStandIn.DATA_UUID).getDescriptor(SensorStandIn.DESCRIPTOR_UUID).getValue());
		assertArrayEquals(new byte[] { 1 }, service.getCharacteristic(SensorStandIn.CONFIG_UUID).getValue());
		assertArrayEquals(new byte[] { 10 }, service.getCharacteristic(SensorStandIn.PERIOD_UUID).getValue());
		// The last bytes written to the GATT are the period value {10}, so the period write ends
		// the setup chain, after the config write.
		assertArrayEquals(new byte[] { 10 }, shadowOf(gatt).getLatestWrittenBytes());
	}

	@Test
	public void launcherStartsMainActivityWithBluetoothLE() {
		assertTrue(launch(true).isBluetoothLEAvailable());
	}

	@Test
	public void withoutBluetoothLEPublicMethodsDoNothing() {
		MainActivity activity = launch(false);
		assertFalse(activity.isBluetoothLEAvailable());
		// The adapter is switched on behind the activity's back, so a false from
		// isBluetoothEnabled shows that the missing LE feature alone makes it answer false.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		activity.startBluetoothLEScan();
		// No scan callback is registered, so the scan call did nothing.
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
		assertFalse(activity.isBluetoothEnabled());
	}

	@Test
	public void enableAndDisableChangeTheAdapterState() {
		MainActivity activity = launch(true);
		activity.enableBluetoothAdapter();
		assertTrue(activity.isBluetoothEnabled());
		activity.diableBluetoothAdapter();
		assertFalse(activity.isBluetoothEnabled());
	}

	@Test
	public void scanReportsOnlyTheBoundSensorEachTimeItIsSeen() {
		MainActivity activity = launch(true);
		activity.startBluetoothLEScan();
		SensorStandIn sensor = new SensorStandIn("BlueToothbrush3", "AA:BB:CC:DD:EE:01");
		sensor.advertise();
		// A sensor with another name, or with no name, produces no message. The bound sensor seen
		// twice is reported twice, with no deduplication.
		new SensorStandIn("BlueToothbrush2", "AA:BB:CC:DD:EE:02").advertise();
		new SensorStandIn(null, "AA:BB:CC:DD:EE:03").advertise();
		sensor.advertise();
		assertEquals(List.of("SensorManager.OnDeviceFound(BlueToothbrush3 - AA:BB:CC:DD:EE:01)",
				"SensorManager.OnDeviceFound(BlueToothbrush3 - AA:BB:CC:DD:EE:01)"), messages());
		activity.stopBluetoothLEScan();
		// Stopping the scan unregisters the callback that startBluetoothLEScan added.
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void connectByDeviceInfoRunsTheSetupChain() {
		MainActivity activity = launch(true);
		activity.startBluetoothLEScan();
		SensorStandIn sensor = new SensorStandIn("BlueToothbrush3", "AA:BB:CC:DD:EE:01");
		sensor.advertise();
		// The info string has the form "name - address", the same text OnDeviceFound carries.
		activity.connectByDeviceInfo("BlueToothbrush3 - AA:BB:CC:DD:EE:01");
		assertSetupChain(sensor.serve());
	}

	@Test
	public void createDeviceRunsTheSetupChainOnTheFixedAddress() {
		assertSetupChain(createDevice(launch(true)).serve());
	}

	@Test
	public void notificationsOfTheDataCharacteristicAloneChangeTheValues() {
		MainActivity activity = launch(true);
		SensorStandIn sensor = createDevice(activity);
		BluetoothGatt gatt = sensor.serve();
		// Per this assertion, the bytes 64, -32, 32 come out as 2.0, -1.0, -1.0 in both the
		// message and getAccelerometerStatus.
		sensor.send((byte) 64, (byte) -32, (byte) 32);
		assertEquals("SensorManager.OnAccelValueChanged(2.0 -1.0 -1.0)", lastMessage());
		assertArrayEquals(new float[] { 2f, -1f, -1f }, activity.getAccelerometerStatus(), 0f);

		int sent = messages().size();
		BluetoothGattCharacteristic config = gatt.getService(SensorStandIn.SERVICE_UUID).getCharacteristic(SensorStandIn.CONFIG_UUID);
		config.setValue(new byte[] { 32, 32, 32 });
		// A change notified on the config characteristic sends no message and leaves the stored
		// values as they were.
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, config);
		assertEquals(sent, messages().size());
		assertArrayEquals(new float[] { 2f, -1f, -1f }, activity.getAccelerometerStatus(), 0f);
	}

	@Test
	public void disconnectOrADroppedLinkSendsOnDisconnectedAndClosesTheClient() {
		MainActivity activity = launch(true);
		BluetoothGatt gatt = createDevice(activity).serve();
		activity.disconnect();
		assertEquals("SensorManager.OnDisconnected()", lastMessage());
		// An explicit disconnect both sends OnDisconnected and closes the GATT client.
		assertTrue(shadowOf(gatt).isClosed());

		BluetoothGatt dropped = createDevice(activity).serve();
		// A link dropped from the sensor's side takes the same path: one OnDisconnected message
		// and a closed client.
		shadowOf(dropped).notifyDisconnection("00:07:80:24:FC:19");
		assertEquals("SensorManager.OnDisconnected()", lastMessage());
		assertTrue(shadowOf(dropped).isClosed());
	}
}
