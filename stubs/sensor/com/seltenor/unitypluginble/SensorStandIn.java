// Stand-in for the Bluetooth LE accelerometer sensor (a device, not rebuilt here), on Robolectric's
// Bluetooth shadows: it advertises its name and address to the scan callbacks, offers the accelerometer
// service to the GATT opened to its address, reports the connection, and notifies readings.
package com.seltenor.unitypluginble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SensorStandIn {

	public static final UUID SERVICE_UUID = UUID.fromString("f000aa10-0451-4000-b000-000000000000");
	public static final UUID DATA_UUID = UUID.fromString("f000aa11-0451-4000-b000-000000000000");
	public static final UUID CONFIG_UUID = UUID.fromString("f000aa12-0451-4000-b000-000000000000");
	public static final UUID PERIOD_UUID = UUID.fromString("f000aa13-0451-4000-b000-000000000000");
	public static final UUID DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private final BluetoothDevice device;
	private BluetoothGatt gatt;

	public SensorStandIn(String name, String address) {
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
	}

	public void advertise() {
		for (BluetoothAdapter.LeScanCallback callback
				: new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
			// Passes a fixed signal strength of -60 and an empty scan record, whereas a real
			// sensor's advertisement carries advertising data.
			callback.onLeScan(device, -60, new byte[0]);
		}
	}

	/** Serves the GATT opened last to this sensor: offers the service, then reports the connection. */
	public BluetoothGatt serve() {
		List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
		gatt = gatts.get(gatts.size() - 1);
		BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(DATA_UUID,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		data.addDescriptor(new BluetoothGattDescriptor(DESCRIPTOR_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(data);
		for (UUID uuid : new UUID[] { CONFIG_UUID, PERIOD_UUID }) {
			service.addCharacteristic(new BluetoothGattCharacteristic(uuid,
					BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		}
		shadowOf(gatt).addDiscoverableService(service);
		shadowOf(gatt).notifyConnection(device.getAddress());
		return gatt;
	}

	/** Notifies a reading of three signed bytes on the data characteristic. */
	public void send(byte x, byte y, byte z) {
		BluetoothGattCharacteristic data = gatt.getService(SERVICE_UUID).getCharacteristic(DATA_UUID);
		data.setValue(new byte[] { x, y, z });
		// Notifies even if the client never enabled notifications on the descriptor, which a real
		// BLE sensor requires first.
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, data);
	}
}
