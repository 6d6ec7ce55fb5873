/*
 * Finds and connects to a BLE push-to-talk button, then turns its notifications into start and end
 * PTT calls on the owning service. Scanning collects devices into a static list and, when
 * auto-connect is enabled, connects to the saved address. The GATT callback then discovers
 * services and enables notifications. Every step reports progress through StateChangeCallBack as
 * one of the integer state constants. The saved address and the retryConnect flag tie later scans
 * and reconnects to the last device that connected successfully.
 */
package com.jaltatix.engine;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.jaltatix.PocService;
import com.jaltatix.R;
import com.jaltatix.util.AndroidUtil;

import java.util.ArrayList;
import java.util.UUID;

public class MyBluetoothEngine {
	private static MyBluetoothEngine instance;
	/**
	 * Static and filled by scan callbacks; nothing in this class removes entries, so devices from
	 * earlier scans stay listed.
	 */
	private static ArrayList<BluetoothDevice> bluetoothDevices = new ArrayList<BluetoothDevice>();

	private BluetoothAdapter bluetoothAdapter;
	private BluetoothGatt bluetoothGatt;
	private StateChangeCallBack stateChangeCallBack;
	private MyLeScanCallback myLeScanCallback = new MyLeScanCallback();
	private MyBluetoothGattCallback myBluetoothGattCallback = new MyBluetoothGattCallback();
	private StopLeScanTask stopLeScanTask = new StopLeScanTask();
	/**
	 * Becomes true only after notifications are set up and false on an explicit disconnect, so
	 * only a drop that disconnect() did not request triggers reconnection.
	 */
	private boolean retryConnect = false;
	private PocService service;

	public static final int NotLeScan = 0;
	public static final int LeScaning = 1;
	public static final int FindDevice = 2;
	public static final int DisConnected = 3;

	public static final int BeginConnect = 4;
	public static final int Connecting = 5;

	public static final int Connected = 6;
	public static final int BeginDisConnect = 7;
	public static final int DisConnecting = 8;
	public static final int DisCoverServiceing = 9;
	public static final int NotDiscoverService = 10;
	public static final int NoCharacteristic = 11;
	public static final int DiscoverServiceFailed = 12;
	public static final int ConnectSuccess = 13;
	public static final int BluetoothDisabled = 14;

	/**
	 * Milliseconds, so a scan that finds no saved device stops itself after 30 s.
	 */
	public static final int ScanTime = 30000;

	private BluetoothDevice bluetoothDevice;

	/**
	 * Scanning may start during construction, so stateChangeCallBack must be ready to take calls
	 * before getInstance returns.
	 */
	private MyBluetoothEngine(PocService service, StateChangeCallBack stateChangeCallBack) {
		this.service = service;
		this.stateChangeCallBack = stateChangeCallBack;
		final BluetoothManager bluetoothManager = (BluetoothManager) this.service
				.getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager.getAdapter();
		autoStartLeScan();
	}

	/**
	 * The arguments are used only on the first call; later calls return the existing instance
	 * unchanged.
	 */
	public static MyBluetoothEngine getInstance(PocService service, StateChangeCallBack stateChangeCallBack) {
		if (instance == null) {
			instance = new MyBluetoothEngine(service, stateChangeCallBack);
		}
		return instance;
	}

	public void autoStartLeScan() {
		String address = AndroidUtil.loadSharedPreferences(service, "BlueToothPTTAddress", null);
		boolean autoConnect = AndroidUtil.loadSharedPreferences(service, "AutoConnectBluetoothBLE", false);
		if (address != null && autoConnect) {
			startLeScan();
		}
	}

	public void requestBluetoothEnable() {
		try {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			// Needed because the activity is started from a non-Activity context.
			enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			service.startActivity(enableBtIntent);
		} catch (Exception e) {
			Log.e("requestBluetoothEnable", e.getMessage());
		}
	}

	/**
	 * If Bluetooth is off, this asks the user to turn it on but still returns false, so the
	 * calling operation stops and must be started again.
	 */
	public boolean checkBluetoothEnabled() {
		boolean bleEnabled = bluetoothAdapter.isEnabled();
		if (!bleEnabled) {
			requestBluetoothEnable();
		}
		return bleEnabled;
	}

	public void startLeScan() {
		if (!service.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			AndroidUtil.showToast(service, service.getString(R.string.notSupportBLE));
			return;
		}

		if (bluetoothAdapter != null && checkBluetoothEnabled()) {
			// startLeScan
			bluetoothDevice = null;
			stateChangeCallBack.onStateChange(LeScaning);
			bluetoothAdapter.startLeScan(myLeScanCallback);
			// stopLeScan removes this delayed task, so stopping by hand also cancels the 30 s
			// timeout.
			service.getHandler().postDelayed(stopLeScanTask, ScanTime);
		}
	}

	public void stopLeScan() {
		service.getHandler().removeCallbacks(stopLeScanTask);
		stateChangeCallBack.onStateChange(NotLeScan);
		bluetoothAdapter.stopLeScan(myLeScanCallback);
	}

	public void disconnect() {
		if (bluetoothGatt != null) {
			stateChangeCallBack.onStateChange(BeginDisConnect);
			bluetoothGatt.disconnect();
			// Cleared so that the coming STATE_DISCONNECTED callback does not reconnect.
			retryConnect = false;
		}
	}

	/**
	 * bluetoothDevice must already be set, either by setBluetoothDevice or by the scan callback.
	 */
	public void connectGatt() {
		if (checkBluetoothEnabled()) {
			stateChangeCallBack.onStateChange(BeginConnect);
			bluetoothDevice.connectGatt(service, false, myBluetoothGattCallback);
		}
	}

	public void discoverServices() {
		if (bluetoothGatt != null) {
			bluetoothGatt.discoverServices();
		}
	}

	public boolean hasSearchDevice(String address) {
		for (BluetoothDevice device : bluetoothDevices) {
			if (device.getAddress().equals(address)) {
				return true;
			}
		}
		return false;
	}

	public static ArrayList<BluetoothDevice> getBluetoothDevices() {
		return bluetoothDevices;
	}

	public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
		this.bluetoothDevice = bluetoothDevice;
	}

	public BluetoothDevice getBluetoothDevice() {
		return bluetoothDevice;
	}

	public static String getBlueToothDeviceName(BluetoothDevice bluetoothDevice) {
		String name = bluetoothDevice.getName();
		String address = bluetoothDevice.getAddress();
		if (name != null) {
			return name;
		}
		return address;
	}

	class MyBluetoothGattCallback extends BluetoothGattCallback {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			super.onConnectionStateChange(gatt, status, newState);
			// The handle is stored on every state change, so disconnect() and discoverServices()
			// act on the latest connection.
			bluetoothGatt = gatt;
			if (newState == BluetoothGatt.STATE_CONNECTED) {
				stateChangeCallBack.onStateChange(Connected);
				stateChangeCallBack.onStateChange(DisCoverServiceing);
				gatt.discoverServices();
			} else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
				// The closed handle stays in bluetoothGatt; only the next connection's callback
				// replaces it.
				gatt.close();
				if (checkBluetoothEnabled()) {
					stateChangeCallBack.onStateChange(DisConnected);

					boolean autoConnect = AndroidUtil.loadSharedPreferences(service, "AutoConnectBluetoothBLE",
							false);
					// Reconnects to the same bluetoothDevice only when the previous connection had
					// reached ConnectSuccess and the auto-connect preference is set.
					if (retryConnect && autoConnect) {
						connectGatt();
					}
				} else {
					stateChangeCallBack.onStateChange(BluetoothDisabled);
				}

			} else if (newState == BluetoothGatt.STATE_CONNECTING) {
				stateChangeCallBack.onStateChange(Connecting);
			} else if (newState == BluetoothGatt.STATE_DISCONNECTING) {
				stateChangeCallBack.onStateChange(DisConnecting);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			super.onServicesDiscovered(gatt, status);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				BluetoothGattService bluetoothGattService = gatt
						.getService(UUID.fromString("0000FFE0-0000-1000-8000-00805F9B34FB"));
				if (bluetoothGattService != null) {
					BluetoothGattCharacteristic characteristic = bluetoothGattService
							.getCharacteristic(UUID.fromString("0000FFE1-0000-1000-8000-00805F9B34FB".toLowerCase()));
					if (characteristic != null) {
						gatt.setCharacteristicNotification(characteristic, true);
						BluetoothGattDescriptor descriptor = characteristic
								.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805F9B34FB"));
						descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
						gatt.writeDescriptor(descriptor);
						// Saving the address here makes later scans auto-connect to this device
						// when the preference is on.
						AndroidUtil.saveSharedPreferences(service, "BlueToothPTTAddress",
								bluetoothDevice.getAddress());
						stateChangeCallBack.onStateChange(ConnectSuccess);
						retryConnect = true;
					} else {
						stateChangeCallBack.onStateChange(NoCharacteristic);
					}
				} else {
					stateChangeCallBack.onStateChange(NotDiscoverService);
				}
			} else {
				stateChangeCallBack.onStateChange(DiscoverServiceFailed);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			super.onCharacteristicChanged(gatt, characteristic);
			byte[] b = characteristic.getValue();
			// Only the first byte matters: 1 starts PTT and any other value ends it; an empty
			// value is ignored.
			if (b.length > 0) {
				if (b[0] == 1) {
					service.OnStartPtt();
				} else {
					service.OnEndPtt();
				}
			}
		}
	}
	
	class StopLeScanTask implements Runnable {

		@Override
		public void run() {
			// Does the same as stopLeScan except removing the handler callback, which has already
			// run by this point.
			stateChangeCallBack.onStateChange(NotLeScan);
			bluetoothAdapter.stopLeScan(myLeScanCallback);
		}

	}

	class MyLeScanCallback implements BluetoothAdapter.LeScanCallback {
		@Override
		public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
			String name = bluetoothDevice.getName();
			String address = bluetoothDevice.getAddress();
			// Devices are compared by address, so repeated advertisements from one device add it
			// once and report FindDevice once.
			if (!hasSearchDevice(address)) {
				bluetoothDevices.add(bluetoothDevice);
				stateChangeCallBack.onStateChange(FindDevice);
			}

			String savedAddress = AndroidUtil.loadSharedPreferences(service, "BlueToothPTTAddress", null);
			boolean autoConnect = AndroidUtil.loadSharedPreferences(service, "AutoConnectBluetoothBLE",
					false);
			if (savedAddress != null && savedAddress.equals(address) && autoConnect) {
				stopLeScan();
				// startLeScan cleared the device, so only the first matching advertisement in a
				// scan starts a connection, even if callbacks keep arriving after the stop.
				if (MyBluetoothEngine.this.bluetoothDevice == null) {
					MyBluetoothEngine.this.bluetoothDevice = bluetoothAdapter.getRemoteDevice(address);
					connectGatt();
				}
			}
		}

	}

	/**
	 * state is one of the constants above, for example LeScaning (1) when a scan begins and
	 * ConnectSuccess (13) once notifications are enabled.
	 */
	public interface StateChangeCallBack {
		public void onStateChange(int state);
	}
}
