/*
 * Owns one BleManager per service instance and turns its events into app-wide notices. onCreate
 * builds the manager through initializeManager and makes the service its callbacks. onStartCommand
 * opens a log session, resolves the device from the address extra and queues the connect. Each
 * BleManagerCallbacks event becomes a local broadcast built by newBroadcast, with the device
 * attached plus extras for that event. Bound clients read the device, the name and the connection
 * state through LocalBinder, and mBinded tracks whether a client is bound. A disconnect ends the
 * service through stopSelf, and onDestroy closes the manager.
 */
package com.telnoria.inpeakmanager.profile;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.BleManagerCallbacks;
import no.nordicsemi.android.log.ILogSession;
import no.nordicsemi.android.log.Logger;

/**
 * Base service that keeps the BleManager of its subclass, connects it to the device named in the
 * start intent and sends the manager's callbacks as the local broadcasts that
 * BleProfileServiceReadyActivity reads.
 */
public abstract class BleProfileService extends Service implements BleManagerCallbacks {

	/**
	 * Actions of the local broadcasts. Receivers must register for these exact strings, because
	 * they are the only link between this service and its listeners.
	 */
	public static final String BROADCAST_CONNECTION_STATE = "no.nordicsemi.android.nrftoolbox.BROADCAST_CONNECTION_STATE";
	public static final String BROADCAST_SERVICES_DISCOVERED = "no.nordicsemi.android.nrftoolbox.BROADCAST_SERVICES_DISCOVERED";
	public static final String BROADCAST_DEVICE_READY = "no.nordicsemi.android.nrftoolbox.DEVICE_READY";
	public static final String BROADCAST_BOND_STATE = "no.nordicsemi.android.nrftoolbox.BROADCAST_BOND_STATE";
	public static final String BROADCAST_BATTERY_LEVEL = "no.nordicsemi.android.nrftoolbox.BROADCAST_BATTERY_LEVEL";
	public static final String BROADCAST_ERROR = "no.nordicsemi.android.nrftoolbox.BROADCAST_ERROR";

	public static final String EXTRA_DEVICE_ADDRESS = "no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE_ADDRESS";
	public static final String EXTRA_DEVICE_NAME = "no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE_NAME";
	public static final String EXTRA_LOG_URI = "no.nordicsemi.android.nrftoolbox.EXTRA_LOG_URI";
	public static final String EXTRA_DEVICE = "no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE";
	public static final String EXTRA_CONNECTION_STATE = "no.nordicsemi.android.nrftoolbox.EXTRA_CONNECTION_STATE";
	public static final String EXTRA_SERVICE_PRIMARY = "no.nordicsemi.android.nrftoolbox.EXTRA_SERVICE_PRIMARY";
	public static final String EXTRA_SERVICE_SECONDARY = "no.nordicsemi.android.nrftoolbox.EXTRA_SERVICE_SECONDARY";
	public static final String EXTRA_BOND_STATE = "no.nordicsemi.android.nrftoolbox.EXTRA_BOND_STATE";
	public static final String EXTRA_BATTERY_LEVEL = "no.nordicsemi.android.nrftoolbox.EXTRA_BATTERY_LEVEL";
	public static final String EXTRA_ERROR_MESSAGE = "no.nordicsemi.android.nrftoolbox.EXTRA_ERROR_MESSAGE";
	public static final String EXTRA_ERROR_CODE = "no.nordicsemi.android.nrftoolbox.EXTRA_ERROR_CODE";

	/**
	 * Values sent in EXTRA_CONNECTION_STATE. Link loss is -1, which keeps it apart from the
	 * ordinary states 0 to 3.
	 */
	public static final int STATE_LINK_LOSS = -1;
	public static final int STATE_DISCONNECTED = 0;
	public static final int STATE_CONNECTED = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_DISCONNECTING = 3;

	private BleManager<BleManagerCallbacks> mBleManager;
	private BluetoothDevice mBluetoothDevice;
	private String mDeviceName;
	private ILogSession mLogSession;
	/**
	 * True while a client is bound to the service
	 */
	protected boolean mBinded;

	/**
	 * The binder reads the service's fields directly, so getBluetoothDevice, getDeviceName and
	 * getLogSession return null until onStartCommand has run.
	 */
	public class LocalBinder extends Binder {
		/**
		 * Disconnects from the device. The service stops itself once the device is disconnected.
		 */
		public final void disconnect() {
			mBleManager.disconnect().enqueue();
		}

		public BluetoothDevice getBluetoothDevice() {
			return mBluetoothDevice;
		}

		public String getDeviceName() {
			return mDeviceName;
		}

		public boolean isConnected() {
			return BleProfileService.this.isConnected();
		}

		public ILogSession getLogSession() {
			return mLogSession;
		}
	}

	/**
	 * Returns the binder given to bound clients.
	 */
	protected abstract LocalBinder getBinder();

	/**
	 * Creates the manager; the service makes itself its callbacks.
	 */
	protected abstract BleManager<? extends BleManagerCallbacks> initializeManager();

	@Override
	public IBinder onBind(final Intent intent) {
		// Android calls onBind only for the first binding. Later bindings arrive through onRebind,
		// because onUnbind returns true.
		mBinded = true;
		return getBinder();
	}

	@Override
	public final void onRebind(final Intent intent) {
		mBinded = true;
		onRebind();
	}

	/**
	 * Called when a client binds to the service again.
	 */
	protected void onRebind() {
		// empty default implementation
	}

	@Override
	public final boolean onUnbind(final Intent intent) {
		mBinded = false;
		onUnbind();
		// true, so that onRebind is called when a client binds again
		return true;
	}

	/**
	 * Called when the last client has unbound from the service.
	 */
	protected void onUnbind() {
		// empty default implementation
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate() {
		super.onCreate();

		// The cast widens the subclass's manager to plain BleManagerCallbacks, so that the service
		// itself can be registered as its callbacks.
		mBleManager = (BleManager<BleManagerCallbacks>) initializeManager();
		mBleManager.setGattCallbacks(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// START_REDELIVER_INTENT hands a restarted service the same intent again, so the log
		// session, the name and the device are rebuilt from these extras each time.
		final Uri logUri = intent.getParcelableExtra(EXTRA_LOG_URI);
		mLogSession = Logger.openSession(getApplicationContext(), logUri);
		mDeviceName = intent.getStringExtra(EXTRA_DEVICE_NAME);

		Logger.i(mLogSession, "Service started");

		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		final BluetoothAdapter adapter = bluetoothManager.getAdapter();
		// getRemoteDevice throws IllegalArgumentException for a missing or malformed address, so
		// the start intent must carry a valid EXTRA_DEVICE_ADDRESS.
		mBluetoothDevice = adapter.getRemoteDevice(intent.getStringExtra(EXTRA_DEVICE_ADDRESS));
		mBleManager.connect(mBluetoothDevice).enqueue();
		return START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The manager is closed on every destruction, including the one that follows stopSelf
		// after a disconnect.
		mBleManager.close();
		Logger.i(mLogSession, "Service destroyed");
	}

	protected ILogSession getLogSession() {
		return mLogSession;
	}

	protected boolean isConnected() {
		return mBleManager.isConnected();
	}

	@Override
	public void onDeviceConnecting(final BluetoothDevice device) {
		sendConnectionState(device, STATE_CONNECTING);
	}

	@Override
	public void onDeviceConnected(final BluetoothDevice device) {
		sendConnectionState(device, STATE_CONNECTED);
	}

	@Override
	public void onDeviceDisconnecting(final BluetoothDevice device) {
		sendConnectionState(device, STATE_DISCONNECTING);
	}

	@Override
	public void onDeviceDisconnected(final BluetoothDevice device) {
		sendConnectionState(device, STATE_DISCONNECTED);
		// A later connect starts a new service.
		stopSelf();
	}

	@Override
	public void onLinkLossOccurred(final BluetoothDevice device) {
		// Link loss only reports STATE_LINK_LOSS. Unlike onDeviceDisconnected, it does not stop
		// the service.
		sendConnectionState(device, STATE_LINK_LOSS);
	}

	@Override
	public void onServicesDiscovered(final BluetoothDevice device, final boolean optionalServicesFound) {
		final Intent broadcast = newBroadcast(BROADCAST_SERVICES_DISCOVERED, device);
		// Primary is true here. The same action with both flags false comes from
		// onDeviceNotSupported, so receivers must check EXTRA_SERVICE_PRIMARY before using the
		// device.
		broadcast.putExtra(EXTRA_SERVICE_PRIMARY, true);
		broadcast.putExtra(EXTRA_SERVICE_SECONDARY, optionalServicesFound);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public void onDeviceReady(final BluetoothDevice device) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(newBroadcast(BROADCAST_DEVICE_READY, device));
	}

	@Override
	public void onDeviceNotSupported(final BluetoothDevice device) {
		final Intent broadcast = newBroadcast(BROADCAST_SERVICES_DISCOVERED, device);
		broadcast.putExtra(EXTRA_SERVICE_PRIMARY, false);
		broadcast.putExtra(EXTRA_SERVICE_SECONDARY, false);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public void onBondingRequired(final BluetoothDevice device) {
		// Bond events reuse the BluetoothDevice constants: a bonding request maps to BOND_BONDING,
		// success to BOND_BONDED and failure to BOND_NONE.
		sendBondState(device, BluetoothDevice.BOND_BONDING);
	}

	@Override
	public void onBonded(final BluetoothDevice device) {
		sendBondState(device, BluetoothDevice.BOND_BONDED);
	}

	@Override
	public void onBondingFailed(final BluetoothDevice device) {
		sendBondState(device, BluetoothDevice.BOND_NONE);
	}

	/**
	 * Returning true makes the library deliver further battery values to onBatteryValueReceived,
	 * not only the first read.
	 */
	@Override
	public boolean shouldEnableBatteryLevelNotifications(final BluetoothDevice device) {
		// The library reads the battery level on connection, and with this also enables its notifications
		return true;
	}

	@Override
	public void onBatteryValueReceived(final BluetoothDevice device, final int value) {
		final Intent broadcast = newBroadcast(BROADCAST_BATTERY_LEVEL, device);
		broadcast.putExtra(EXTRA_BATTERY_LEVEL, value);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public void onError(final BluetoothDevice device, final String message, final int errorCode) {
		final Intent broadcast = newBroadcast(BROADCAST_ERROR, device);
		broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcast.putExtra(EXTRA_ERROR_CODE, errorCode);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/**
	 * Only connection-state broadcasts also carry the device name. It comes from the start intent,
	 * so it is null before onStartCommand.
	 */
	private void sendConnectionState(final BluetoothDevice device, final int state) {
		final Intent broadcast = newBroadcast(BROADCAST_CONNECTION_STATE, device);
		broadcast.putExtra(EXTRA_CONNECTION_STATE, state);
		broadcast.putExtra(EXTRA_DEVICE_NAME, mDeviceName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	private void sendBondState(final BluetoothDevice device, final int state) {
		final Intent broadcast = newBroadcast(BROADCAST_BOND_STATE, device);
		broadcast.putExtra(EXTRA_BOND_STATE, state);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/**
	 * Every broadcast carries the BluetoothDevice under EXTRA_DEVICE, so a receiver can tell which
	 * device the event concerns.
	 */
	private Intent newBroadcast(final String action, final BluetoothDevice device) {
		final Intent broadcast = new Intent(action);
		broadcast.putExtra(EXTRA_DEVICE, device);
		return broadcast;
	}
}
