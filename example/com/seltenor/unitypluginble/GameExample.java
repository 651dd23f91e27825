// The start: plays the Unity game (the game object SensorManager) against MainActivity under Robolectric,
// with the sensor stand-in of the given name and address notifying the given readings.
// Arguments: <sensor name> <sensor address> <x,y,z> [<x,y,z> ...], each reading three signed bytes.
package com.seltenor.unitypluginble;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Robolectric's runner gives play an Android sandbox with shadowed Bluetooth and log classes. The
 * main method reaches it only through JUnitCore.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

	/**
	 * Takes, for example, "BlueToothbrush3 AA:BB:CC:DD:EE:01 64,-32,32". The first two arguments
	 * are the name and address, and the rest are readings.
	 */
	public static void main(String[] args) throws InterruptedException {
		// Robolectric runs only under JUnit, in a sandbox that sees the arguments as a system property.
		System.setProperty("example.args", String.join(" ", args));
		// Failures are printed with their traces instead of thrown, so main returns normally
		// whether play passes or fails.
		Thread thread = new Thread(() -> new JUnitCore().run(GameExample.class).getFailures()
				.forEach(failure -> System.out.println(failure.getTrace())));
		thread.setDaemon(true);
		thread.start();
		thread.join();
	}

	/**
	 * Index of the first Unity log entry not yet printed, so each show prints only the messages
	 * sent since the previous call.
	 */
	private int m_nShown;
	/**
	 * Holds the text of the last OnDeviceFound message, in the form connectByDeviceInfo accepts.
	 * It stays null if no such message arrived.
	 */
	private String m_sDeviceInfo;

	/** Prints a call with what it returned, then each message that has reached SensorManager since. */
	private void show(String sCall, Object returned) {
		System.out.println(returned == null ? sCall : sCall + " -> " + returned);
		List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag("Unity");
		for (; m_nShown < messages.size(); m_nShown++) {
			String sMessage = messages.get(m_nShown).msg;
			System.out.println("    UnitySendMessage: " + sMessage);
			if (sMessage.startsWith("SensorManager.OnDeviceFound(")) {
				// Strips the prefix and the closing parenthesis. For example,
				// "SensorManager.OnDeviceFound(BlueToothbrush3 - AA:BB:CC:DD:EE:01)" gives
				// "BlueToothbrush3 - AA:BB:CC:DD:EE:01".
				m_sDeviceInfo = sMessage.substring("SensorManager.OnDeviceFound(".length(), sMessage.length() - 1);
			}
		}
	}

	@Test
	public void play() {
		String[] rgArgs = System.getProperty("example.args").split(" ");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With fewer than two arguments, this line throws ArrayIndexOutOfBoundsException.
		SensorStandIn sensor = new SensorStandIn(rgArgs[0], rgArgs[1]);

		show("isBluetoothLEAvailable()", game.isBluetoothLEAvailable());
		game.initBluetoothAdapter();
		show("initBluetoothAdapter()", null);
		show("isBluetoothEnabled()", game.isBluetoothEnabled());
		game.enableBluetoothAdapter();
		show("enableBluetoothAdapter()", null);
		game.startBluetoothLEScan();
		show("startBluetoothLEScan()", null);
		// Has to follow startBluetoothLEScan, since advertise reaches only the scan callbacks
		// registered at that moment.
		sensor.advertise();
		show("(sensor " + rgArgs[0] + " at " + rgArgs[1] + " advertises)", null);
		game.stopBluetoothLEScan();
		show("stopBluetoothLEScan()", null);

		if (m_sDeviceInfo == null) {
			System.out.println("No OnDeviceFound: no BlueToothbrush3 was seen, so there is nothing to connect by info.");
		} else {
			game.connectByDeviceInfo(m_sDeviceInfo);
			// Follows connectByDeviceInfo because serve takes the GATT most recently opened to
			// this sensor's address.
			sensor.serve();
			show("connectByDeviceInfo(\"" + m_sDeviceInfo + "\")", null);
			for (int i = 2; i < rgArgs.length; i++) {
				String[] rgReading = rgArgs[i].split(",");
				// Each value must lie between -128 and 127, or parseByte throws. A reading with
				// fewer than three parts throws ArrayIndexOutOfBoundsException.
				sensor.send(Byte.parseByte(rgReading[0]), Byte.parseByte(rgReading[1]), Byte.parseByte(rgReading[2]));
				show("(sensor notifies " + rgArgs[i] + ")", null);
			}
			show("getAccelerometerStatus()", Arrays.toString(game.getAccelerometerStatus()));
			game.disconnect();
			show("disconnect()", null);
		}

		SensorStandIn fixedSensor = new SensorStandIn(rgArgs[0], "00:07:80:24:FC:19");
		game.createDevice();
		fixedSensor.serve();
		show("createDevice()", null);
	}
}
