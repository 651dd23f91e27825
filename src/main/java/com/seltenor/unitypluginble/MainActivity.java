/*
 * Bridges a Bluetooth LE accelerometer to Unity by sending messages to a "SensorManager" object.
 * onCreate builds the scan and GATT callbacks. initBluetoothAdapter must run before any method
 * that touches m_btAdapter. A scan fills m_foundDevices with devices whose name matches
 * m_sBoundDeviceName, and connectByDeviceInfo connects to one of them. The GATT callbacks then
 * chain service discovery, enabling notifications, switching the sensor on and setting its period,
 * each step started from the previous step's completion callback. Each data notification
 * overwrites the shared m_rgVec3Accelerometer array and is forwarded as text.
 */
package com.seltenor.unitypluginble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class MainActivity extends UnityPlayerActivity {
	
	private boolean m_isBindingFilePresent;
	/**
	 * Key of the last device passed to connectByDeviceInfo, in the same "name - address" form that
	 * OnDeviceFound reports.
	 */
	private String m_sDeviceInfo;
	/**
	 * Exact advertised name the scan callback accepts; it is set only when BLE is available.
	 */
	private String m_sBoundDeviceName;
	
	private BluetoothAdapter m_btAdapter;
	
	/**
	 * The current GATT client, replaced on every connect after the previous one is closed; the
	 * callbacks use it as well as their own gatt argument.
	 */
	private BluetoothGatt m_btGatt;
	private BluetoothAdapter.LeScanCallback m_leScanCallback;
	private BluetoothGattCallback m_btGattCallback;
	
	private static final UUID ACCELEROMETER_SERVICE_UUID   = UUID.fromString("f000aa10-0451-4000-b000-000000000000");
    private static final UUID ACCELEROMETER_DATA_UUID      = UUID.fromString("f000aa11-0451-4000-b000-000000000000");
    private static final UUID ACCELEROMETER_CONFIG_UUID    = UUID.fromString("f000aa12-0451-4000-b000-000000000000");
    private static final UUID CONFIG_DESCRIPTOR_UUID    = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	
	 /**
	  * Latest reading per axis, overwritten in place by each data notification.
	  */
	 private float[] m_rgVec3Accelerometer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		 super.onCreate(savedInstanceState);
		 // Allocated before any callback can fire, so getAccelerometerStatus returns three zeros
		 // until the first notification.
		 m_rgVec3Accelerometer = new float[3];
		 m_rgVec3Accelerometer[0] = 0.0f;
		 m_rgVec3Accelerometer[1] = 0.0f;
		 m_rgVec3Accelerometer[2] = 0.0f;
		 
		 // Must run before scanning or connecting, because those calls pass the callback fields it
		 // fills.
		 PopulateCallbacks();
		 if (isBluetoothLEAvailable()) {
			 m_sBoundDeviceName = "BlueToothbrush3";
		}
	}
	
	public boolean isBluetoothLEAvailable()
	{
		// API 17 and below report no LE support, and every BLE method here is gated on this check
		// because the calls it guards need API 18.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1)
			return false;
		
		return getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE);
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void initBluetoothAdapter()
	{
		if (isBluetoothLEAvailable()) {
	        // Methods that use m_btAdapter depend on this having run first.
	        final BluetoothManager btManager =  (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
	        m_btAdapter = btManager.getAdapter();
	    }
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public boolean isBluetoothEnabled() {
		if (!isBluetoothLEAvailable()) {
			return false;
		}
		
		// False when LE is unsupported; otherwise it reflects the adapter's current on/off state.
		return m_btAdapter.isEnabled();
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void enableBluetoothAdapter() {
		if (isBluetoothLEAvailable()) {
			m_btAdapter.enable();
		}
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void diableBluetoothAdapter() {
		if (isBluetoothLEAvailable()) {
			m_btAdapter.disable();
		}
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void startBluetoothLEScan() {
		if (isBluetoothLEAvailable()) {
			// The same callback instance is passed to stopLeScan, which is how the platform
			// identifies the scan to stop.
			m_btAdapter.startLeScan(m_leScanCallback);
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void stopBluetoothLEScan() {
		if (isBluetoothLEAvailable()) {
			m_btAdapter.stopLeScan(m_leScanCallback);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void connectByDeviceInfo(final String _sDeviceInfo) {
		if (isBluetoothLEAvailable()) {
			m_sDeviceInfo = _sDeviceInfo;
			// Only one client is kept open: the old one is closed before the new connection
			// replaces it.
			if (m_btGatt != null)
				m_btGatt.close();
			// The key must match a string already sent through OnDeviceFound, since only those
			// devices are stored in the map.
			m_btGatt = m_foundDevices.get(_sDeviceInfo).connectGatt(this, false, m_btGattCallback);
		}
	}
	
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void disconnect()
	{
		if (isBluetoothLEAvailable()) {
			m_btGatt.disconnect();
		}
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void createDevice()
	{
		if(isBluetoothLEAvailable()){	
			// Connects by a fixed address without scanning, using the same close-then-replace
			// order as connectByDeviceInfo.
			BluetoothDevice device = m_btAdapter.getRemoteDevice("00:07:80:24:FC:19");
			if (m_btGatt != null)
				m_btGatt.close();
			m_btGatt = device.connectGatt(this, false, m_btGattCallback);
		}
	}
	
	// Devices found during scanning, keyed by "name - address"
	private Map<String, BluetoothDevice> m_foundDevices = new ConcurrentHashMap<String, BluetoothDevice>();
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void PopulateCallbacks()
	{
		m_leScanCallback = new BluetoothAdapter.LeScanCallback() {
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
			@Override
			public void onLeScan(final BluetoothDevice _device, int _nRSSI, byte[] _bScanRecord) {
				
				// Devices with no advertised name, or with any other name, are ignored and never
				// reported.
				if (_device.getName() == null || !_device.getName().equals(m_sBoundDeviceName))
					return;
				
				String sDeviceInfo = new StringBuilder(_device.getName()).append(" - ").append(_device.getAddress()).toString();
				// Repeated scan results for the same device produce the same key and overwrite the
				// entry instead of adding a duplicate.
				m_foundDevices.put(sDeviceInfo, _device);
				UnityPlayer.UnitySendMessage("SensorManager", "OnDeviceFound", sDeviceInfo);
			}
		};
		
		 m_btGattCallback = new BluetoothGattCallback() {

	        @Override
	        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)

	        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

	            // Unity is told on the UI thread, then service discovery starts the setup chain
	            // that continues in onServicesDiscovered.
	            if (newState == BluetoothProfile.STATE_CONNECTED) {
	                runOnUiThread(new Runnable() {
	                    @Override
	                    public void run() {
	                        UnityPlayer.UnitySendMessage("SensorManager", "OnConnected", "");
	                    }
	                });

	                m_btGatt.discoverServices();
	            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
	                runOnUiThread(new Runnable() {
	                    @Override
	                    public void run() {
	                        UnityPlayer.UnitySendMessage("SensorManager", "OnDisconnected", "");
	                    }
	                });
	                // Release the client, so that repeated sessions don't use up the system's slots
	                gatt.close();
	            }
	        }

	        @Override
	        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)

	        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
	            // The service, data characteristic and descriptor are looked up by UUID from the
	            // discovered services.
	            BluetoothGattService btAccelerometerService = gatt.getService(ACCELEROMETER_SERVICE_UUID);
	            BluetoothGattCharacteristic btDataCharacteristic = btAccelerometerService.getCharacteristic(ACCELEROMETER_DATA_UUID);
	            BluetoothGattDescriptor config = btDataCharacteristic.getDescriptor(CONFIG_DESCRIPTOR_UUID);

	            // Enable notifications for the accelerometer data
	            gatt.setCharacteristicNotification(btDataCharacteristic, true);
	            // Setting the local flag alone does not make the device send; the descriptor write
	            // does, and its completion continues the chain in onDescriptorWrite.
	            config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
	            gatt.writeDescriptor(config);
	        }
	        
	        @Override
	        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)

			public void onCharacteristicRead(BluetoothGatt gatt,
					BluetoothGattCharacteristic characteristic, int status) {
				super.onCharacteristicRead(gatt, characteristic, status);
			}
	        
	        @Override
	        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)

	        public void onCharacteristicWrite(BluetoothGatt gatt,
					BluetoothGattCharacteristic characteristic, int status) {
	        	
	        	// Once the accelerometer is switched on, set its reporting period
	        	if (characteristic.getUuid().equals(ACCELEROMETER_CONFIG_UUID)) {

	                // The period characteristic belongs to the same service as the data and config
	                // characteristics.
	                UUID ACCELEROMETER_PERIOD_UUID    = UUID.fromString("f000aa13-0451-4000-b000-000000000000");

	                BluetoothGattService btService = m_btGatt.getService(ACCELEROMETER_SERVICE_UUID);
	                

	                BluetoothGattCharacteristic btCharacteristicPeriod = btService.getCharacteristic(ACCELEROMETER_PERIOD_UUID);
	                
	                // The single byte 10 is written as the period, as the final step of the setup
	                // chain.
	                btCharacteristicPeriod.setValue(new byte[] { 10 });
	                m_btGatt.writeCharacteristic(btCharacteristicPeriod);
	            }
			}

	        @Override
	        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)

	        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
	        	// The characteristic is matched by its UUID, so notifications from any
	        	// other characteristic are ignored.
	        	if (characteristic.getUuid().equals(ACCELEROMETER_DATA_UUID)) {
	        		
	        		String sAccelValues;
	        		// Signed 8-bit values per axis
	        		int x = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8, 0);
	        		int y = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8, 1);
	        		// The z axis is negated before scaling.
	        		int z = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8, 2) * -1;
	        		
	        		
	        		// Dividing by 32 maps the raw range to -4.0 through 3.96875. For raw bytes 16,
	        		// -32 and 64, x is 0.5, y is -1.0 and z is -64 / 32 = -2.0.
	        		m_rgVec3Accelerometer[0] = (float) (x / 32.0);
	        		m_rgVec3Accelerometer[1] = (float) (y / 32.0);
	        		m_rgVec3Accelerometer[2] = (float) (z / 32.0);
	        		
	        		// The three values are space-separated, so the example above is sent as "0.5
	        		// -1.0 -2.0".
	        		sAccelValues = new StringBuilder(Float.toString(m_rgVec3Accelerometer[0])).append(" ").append( Float.toString(m_rgVec3Accelerometer[1])).append(" ").append( Float.toString(m_rgVec3Accelerometer[2])).toString();
	        		
	        		UnityPlayer.UnitySendMessage("SensorManager", "OnAccelValueChanged", sAccelValues);
	        	}	
			}

	        @Override
	        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	        public void onDescriptorRead(BluetoothGatt gatt,
					BluetoothGattDescriptor descriptor, int status) {
				super.onDescriptorRead(gatt, descriptor, status);
			}
	        
	        @Override
	        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)

			public void onDescriptorWrite(BluetoothGatt gatt,
					BluetoothGattDescriptor descriptor, int status) {
	        	// Notifications are enabled; now switch the accelerometer on
	        	if (descriptor.getCharacteristic().getUuid().equals(ACCELEROMETER_DATA_UUID)) {
	        	    BluetoothGattService btAccelService = gatt.getService(ACCELEROMETER_SERVICE_UUID);
	        	    BluetoothGattCharacteristic btCharacteristicConfig = btAccelService.getCharacteristic(ACCELEROMETER_CONFIG_UUID);
	        	    btCharacteristicConfig.setValue(new byte[] { 1 });
	        	    m_btGatt.writeCharacteristic(btCharacteristicConfig);
	        	}
			}
			
			@Override
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)

			public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
				super.onReliableWriteCompleted(gatt, status);
			}

			@Override
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
			public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
				super.onReadRemoteRssi(gatt, rssi, status);
			}
		};
	}
	
	public float[] getAccelerometerStatus() {
		// The live array is returned, so the caller sees later notifications change its values.
		return m_rgVec3Accelerometer;
	}
	
}
