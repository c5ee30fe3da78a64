/*
 * Serves as the base activity that ties a bound BLE profile service to the connect switch, waiting
 * bar and battery views that the app's fragments share. A connect request starts a short filtered
 * scan; when a result named like the current device arrives, or five seconds pass, stopScaning
 * calls switchConnect, which starts and binds the service from getServiceClass. The service
 * reports back through local broadcasts that mCommonBroadcastReceiver routes to the on...
 * callbacks, and these drive the switch and fragments through updateGUI. mService,
 * mBluetoothDevice and mLogSession are set together on bind and cleared together on unbind or
 * device change. onCreate is final and fixes the order of the subclass hooks.
 */
package com.telnoria.inpeakmanager.profile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.telnoria.inpeakmanager.R;
import com.telnoria.inpeakmanager.fragments.AdoptRPMFragment;
import com.telnoria.inpeakmanager.fragments.CalibrateFragment;
import com.telnoria.inpeakmanager.fragments.DevicesFragment;
import com.telnoria.inpeakmanager.fragments.MonitorFragment;
import com.telnoria.inpeakmanager.fragments.MyDeviceFragment;
import com.telnoria.inpeakmanager.fragments.UpdateFragment;
import com.telnoria.inpeakmanager.utility.LSDevice;
import com.telnoria.inpeakmanager.utility.SharedPrefsManager;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import no.nordicsemi.android.ble.BleManagerCallbacks;
import no.nordicsemi.android.log.ILogSession;
import no.nordicsemi.android.log.LocalLogSession;
import no.nordicsemi.android.log.Logger;
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

/**
 * E is the binder type of the subclass's service; onServiceConnected casts the raw IBinder to it
 * unchecked, so the service named by getServiceClass must hand out an E.
 */
@SuppressWarnings("all")
public abstract class BleProfileServiceReadyActivity<E extends BleProfileService.LocalBinder> extends AppCompatActivity
		implements BleManagerCallbacks,
		MyDeviceFragment.OnFragmentInteractionListener,
		MyDeviceFragment.OnFragmentSetsViewListener,
		DevicesFragment.OnFragmentInteractionListener,
		CalibrateFragment.OnDeviceInteractionListener,
		MonitorFragment.OnFragmentSetsViewListener,
		UpdateFragment.OnDeviceInteractionListener,
		AdoptRPMFragment.OnDeviceInteractionListener {


	/**
	 * Request code passed to startActivityForResult by showBLEDialog.
	 */
	protected static final int REQUEST_ENABLE_BT = 2;
	/**
	 * Last positive battery value from the service; setUpView(MONITOR_FRAG) replays it, and
	 * updateGUI(DISCONNECT) shows 0 without resetting it.
	 */
	protected int mBatteryLevel = 0;

	/**
	 * Bundle key under which onSaveInstanceState stores the log session URI that onCreate reopens.
	 */
	private static final String LOG_URI = "log_uri";
	private static final String TAG = "BleProfileServiceReadyActivity";
	private Button mDfuButton;

	/**
	 * Bundle keys for the device name and device that onRestoreInstanceState reads back.
	 */
	private static final String SIS_DEVICE_NAME = "device_name";
	private static final String SIS_DEVICE = "device";

	/**
	 * Device held by the bound service; isBroadcastForThisDevice compares against it, so every
	 * broadcast is dropped while it is null.
	 */
	private BluetoothDevice mBluetoothDevice;

	private TextView mBatteryLevelView;

	/**
	 * Replaced by the name from a STATE_CONNECTED broadcast or from the service on bind.
	 */
	private String mDeviceName = "POWERCRANK";

	/**
	 * Action codes for updateGUI, also passed on to MyDeviceFragment.setGUI.
	 */
	public static final int CONNECT = 1;
	public static final int DISCONNECT = 0;
	private Switch mConnectSwitch;
	private ProgressBar mConnectingProgressBar;

	private Button mCalibrateButton;
	private ProgressBar mWaitingBar;

	private ProgressBar mBatteryLevelBar;

	/**
	 * Set while a connection attempt is pending; if a disconnect arrives while still set,
	 * onDeviceDisconnected shows the spinning-crank notification.
	 */
	private boolean isConnecting;
	/**
	 * While set, onPause leaves the service connected and onResume re-checks the switch.
	 */
	private boolean isGoingToDFU;
	/**
	 * True from repairUsingScanner until stopScaning; onConnectSwitch treats a toggle during a
	 * scan as a cancel.
	 */
	private boolean isScanning;

	/**
	 * Fragment ids used by setUpView and updateBatteryState; DEFAULT_FRAG is matched by neither.
	 */
	public static final int DEFAULT_FRAG = -1;
	public static final int MAIN_FRAG = 0;
	public static final int DEVICES_FRAG = 1;
	public static final int CALIBRATION_FRAG = 2;
	public static final int MONITOR_FRAG = 3;
	public static final int MAIN_FRAG_EMPTY = 4;

	protected SharedPrefsManager mPrefManager;
	protected LSDevice mCurrentDevice;
	/**
	 * Decides which fragment updateBatteryState forwards battery values to.
	 */
	protected int currentFragment;

	private TextView mInfoSwitch;

	protected FirebaseAuth mAuth;

	/**
	 * The log session or null if nRF Logger is not installed
	 *
	 * @see #getLoggerProfileTitle()  to enable logging
	 */
	private ILogSession mLogSession;
	/**
	 * The service binder used to communicate with the service.
	 */
	public E mService;
	/*
	 * Services part
	 */
	private BroadcastReceiver mCommonBroadcastReceiver;
	private ServiceConnection mServiceConnection;

	/**
	 * Builds the receiver, switch listener, service connection and scan callback once per
	 * instance, so the same objects can be registered, unregistered and unbound across lifecycle
	 * calls.
	 */
	public BleProfileServiceReadyActivity() {
		this.mCommonBroadcastReceiver = new BroadcastReceiver() {
			public void onReceive(final Context context, final Intent intent) {
				// Broadcasts for another device, or arriving while no device is bound, are
				// ignored.
				if (isBroadcastForThisDevice(intent)) {
					final BluetoothDevice device = intent.getParcelableExtra(BleProfileService.EXTRA_DEVICE);
					final String action = intent.getAction();
					switch (action) {
						case BleProfileService.BROADCAST_CONNECTION_STATE: {
							final int state = intent.getIntExtra(BleProfileService.EXTRA_CONNECTION_STATE, 0);
							// Each state code maps to its handler. Any other value is dropped.
							switch (state) {
								case BleProfileService.STATE_CONNECTED:
									// The name is stored before onDeviceConnected so overrides
									// already see it.
									mDeviceName = intent.getStringExtra(BleProfileService.EXTRA_DEVICE_NAME);
									onDeviceConnected(device);
									break;
								case BleProfileService.STATE_CONNECTING:
									onDeviceConnecting(device);
									break;
								case BleProfileService.STATE_DISCONNECTING:
									onDeviceDisconnecting(device);
									break;
								case BleProfileService.STATE_DISCONNECTED:
									onDeviceDisconnected(device);
									break;
								case BleProfileService.STATE_LINK_LOSS:
									onLinkLossOccurred(device);
									break;
								default:
									break;
							}
							break;
						}
						case BleProfileService.BROADCAST_SERVICES_DISCOVERED: {
							final boolean primaryService = intent.getBooleanExtra(BleProfileService.EXTRA_SERVICE_PRIMARY, false);
							final boolean secondaryService = intent.getBooleanExtra(BleProfileService.EXTRA_SERVICE_SECONDARY, false);
							// Without the primary service the device is reported unsupported; the
							// secondary flag reaches subclasses as optionalServicesFound.
							if (primaryService) {
								onServicesDiscovered(device, secondaryService);
							} else {
								onDeviceNotSupported(device);
							}
							break;
						}
						case BleProfileService.BROADCAST_BOND_STATE:
							// A missing extra reads as BOND_NONE, which, like any other unlisted
							// state, is dropped.
							final int state = intent.getIntExtra(BleProfileService.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
							switch (state) {
								case BluetoothDevice.BOND_BONDING:
									onBondingRequired(device);
									break;
								case BluetoothDevice.BOND_BONDED:
									onBonded(device);
									break;
							}
							break;
						case BleProfileService.BROADCAST_BATTERY_LEVEL:
							final int value = intent.getIntExtra(BleProfileService.EXTRA_BATTERY_LEVEL, -1);
							// A missing extra gives -1; both it and 0 are dropped, so
							// mBatteryLevel is only ever set to a positive value here.
							if (value > 0){
								onBatteryValueReceived(device, value);
							}
							break;
						case BleProfileService.BROADCAST_ERROR:
							final String message = intent.getStringExtra(BleProfileService.EXTRA_ERROR_MESSAGE);
							final int errorCode = intent.getIntExtra(BleProfileService.EXTRA_ERROR_CODE, 0);
							onError(device, message, errorCode);
							break;
						case BleProfileService.BROADCAST_DEVICE_READY:
							onDeviceReady(device);
					}
				}
			}
		};

		// Kept in a field so switchOn and switchOff can reattach it after toggling the switch in
		// code.
		mSwitchListener = (compoundButton, b) -> {

			onConnectSwitch();
		};

		mServiceConnection = new ServiceConnection() {

			@SuppressWarnings("unchecked")
			@Override
			public void onServiceConnected(final ComponentName name, final IBinder service) {
				// Unchecked cast; the binder's type must match E.
				mService = (E) service;
				mBluetoothDevice = mService.getBluetoothDevice();
				mLogSession = mService.getLogSession();

				// Subclasses get the binder before the state callbacks below run, so
				// onDeviceConnected overrides can use it.
				onServiceBinded(mService);

				mDeviceName = mService.getDeviceName();
				mInfoSwitch.setText(R.string.disconnect);
				// Binding to an already running service replays its current state to the GUI.
				if (mService.isConnected()) {

					onDeviceConnected(mBluetoothDevice);
				} else {

					onDeviceConnecting(mBluetoothDevice);
				}
			}

			@Override
			public void onServiceDisconnected(final ComponentName name) {
				// Logged before mLogSession is cleared so the message still reaches the session.
				Logger.d(mLogSession, "Activity disconnected from the service");
				mInfoSwitch.setText(R.string.connect);
				mService = null;
				mBluetoothDevice = null;
				mLogSession = null;
				onServiceUnbinded();
			}
		};
		scanCallback = new ScanCallback() {
			public void onScanResult(final int callbackType, final ScanResult result) {

			}

			// With a report delay set, results arrive here in batches and onScanResult stays
			// empty. Each named result is compared with mCurrentDevice, which must be set.
			public void onBatchScanResults(final List<ScanResult> results) {
				for (final ScanResult result : results) {
					final String name = result.getDevice().getName();
					if (name != null && name.equals(mCurrentDevice.getName())
							&& isScanning) {
						stopScaning(false);
					}
				}
			}

			public void onScanFailed(final int errorCode) {
			}
		};
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On devices without BLE, a toast is shown and finish is requested.
		ensureBLESupported();

		if (!isBLEEnabled())
			showBLEDialog();

		// restore the log session
		if (savedInstanceState != null) {
			final Uri logSession = savedInstanceState.getParcelable(LOG_URI);
			mLogSession = Logger.openSession(
					getApplicationContext(),
					logSession);
		}

		// Created before onInitialize so subclasses can use mPrefManager and mCurrentDevice there.
		mPrefManager = new SharedPrefsManager(this);
		mCurrentDevice = mPrefManager.getCurrentDevice();
		onInitialize(savedInstanceState);
		// onCreateView must set the content view, because setMainGUI next looks up the switch,
		// label and waiting bar in it.
		onCreateView(savedInstanceState);
		// set GUI
		setMainGUI();
		// call back for onViewCreated
		onViewCreated(savedInstanceState);
		// register broadcast receiver
		LocalBroadcastManager.getInstance(this).registerReceiver(mCommonBroadcastReceiver, makeIntentFilter());

		// With no saved devices the connect controls are hidden; onChangeCurrentDevice shows them
		// again.
		if (mPrefManager.myDevsCount() == 0) {
			mConnectSwitch.setVisibility(View.GONE);
			mInfoSwitch.setVisibility(View.GONE);
		}

		signIn();
		// Starts in the not-scanning state so the first toggle starts a scan.
		isScanning = false;
	}

	private void setMainGUI() {

		//current device selected
		mConnectSwitch = findViewById(R.id.switch_connect);
		mInfoSwitch = findViewById(R.id.info_connect_switch);
		mWaitingBar = findViewById(R.id.waiting_bar);
		mWaitingBar.setIndeterminate(true);
		mWaitingBar.setVisibility(View.INVISIBLE);

		// Switch and label follow the binding state at the time of the call.
		if (isDeviceConnected()) {

			mConnectSwitch.setChecked(true);
			mInfoSwitch.setText(getString(R.string.disconnect));
		} else {
			mConnectSwitch.setChecked(false);
			mInfoSwitch.setText(getString(R.string.connect));
		}
		mConnectSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
			onConnectSwitch();
		});
	}


	@Override
	protected void onResume() {
		super.onResume();
		// The bind succeeds only if the service is already running; onServiceConnected then
		// replays its state.
		final Intent service = new Intent(this, getServiceClass());
		bindService(service, mServiceConnection, 0); // we pass 0 as a flag so the service will not be created if not exists
		// Returning from DFU: because a listener is attached, checking an unchecked switch here
		// runs onConnectSwitch and reconnects.
		if (isGoingToDFU) {
			setIsGoingToDFU(false);
			mConnectSwitch.setChecked(true);
		}

		// onCreate's registration is dropped first, so that each broadcast arrives once
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mCommonBroadcastReceiver);
		LocalBroadcastManager.getInstance(this).registerReceiver(mCommonBroadcastReceiver, makeIntentFilter());
	}

	@Override
	protected void onPause() {
		super.onPause();

		try {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mCommonBroadcastReceiver);
			// we are moving to the DFU, keep the service alive
			if (mService != null && !isGoingToDFU) {
				mService.disconnect();
			}
			// The GUI is reset before unbinding, while the fragments can still be reached.
			updateGUI(DISCONNECT);
			// If not bound, unbindService throws IllegalArgumentException, and the clearing steps
			// after it are skipped by the catch below.
			unbindService(mServiceConnection);
			mService = null;
			Logger.d(mLogSession, "Activity unbound from the service");
			onServiceUnbinded();
			mBluetoothDevice = null;
			mLogSession = null;
		} catch (final IllegalArgumentException e) {
			// do nothing, we were not connected to the sensor
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mCommonBroadcastReceiver);
	}

	/**
	 * The six actions here are the ones the receiver's switch handles.
	 */
	private static IntentFilter makeIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BleProfileService.BROADCAST_CONNECTION_STATE);
		intentFilter.addAction(BleProfileService.BROADCAST_SERVICES_DISCOVERED);
		intentFilter.addAction(BleProfileService.BROADCAST_DEVICE_READY);
		intentFilter.addAction(BleProfileService.BROADCAST_BOND_STATE);
		intentFilter.addAction(BleProfileService.BROADCAST_BATTERY_LEVEL);
		intentFilter.addAction(BleProfileService.BROADCAST_ERROR);
		return intentFilter;
	}

	protected E getService() {
		return mService;
	}

	/**
	 * Called in <code>onCreate</code>, before the view is created.
	 *
	 * @param savedInstanceState
	 */
	protected void onInitialize(final Bundle savedInstanceState) {
	}


	protected abstract void onCreateView(final Bundle savedInstanceState);

	/**
	 * Called in <code>onCreate</code>, after the view is created.
	 *
	 * @param savedInstanceState
	 */
	protected void onViewCreated(final Bundle savedInstanceState) {
		// empty default implementation
	}

	protected abstract void setDefaultUI();

	/**
	 * Caches the main fragment's views, so it must run after that fragment's views exist; the
	 * other cases only record which fragment is current.
	 */
	protected final void setUpView(int frag) {
		switch (frag) {
			case MAIN_FRAG:
				currentFragment = MAIN_FRAG;
				mBatteryLevelView = findViewById(R.id.info_battery_percent);
				mBatteryLevelBar = findViewById(R.id.progress_battery);
				mConnectingProgressBar = findViewById(R.id.main_progress_connect);
				mConnectingProgressBar.setVisibility(View.INVISIBLE);
				mCalibrateButton = findViewById(R.id.main_btn_calibrate);
				mDfuButton = findViewById(R.id.main_btn_dfu);
				if (!isDeviceConnected()) {
					updateGUI(DISCONNECT);
				} else {
					updateGUI(CONNECT);
				}
				break;
			case DEVICES_FRAG: currentFragment = DEVICES_FRAG; break;
			case MONITOR_FRAG:
				currentFragment = MONITOR_FRAG;
				// Replays the last known battery level into the monitor fragment.
				updateBatteryState(mBatteryLevel);
				break;
			case MAIN_FRAG_EMPTY:
				currentFragment = MAIN_FRAG_EMPTY;
				break;
		}
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(SIS_DEVICE_NAME, mDeviceName);
		outState.putParcelable(SIS_DEVICE, mBluetoothDevice);
		// Save the URI of the nRF Logger session, if available.
		if (mLogSession != null)
			outState.putParcelable(LOG_URI, mLogSession.getSessionUri());
	}

	@Override
	protected void onRestoreInstanceState(@NonNull final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mDeviceName = savedInstanceState.getString(SIS_DEVICE_NAME);
		mBluetoothDevice = savedInstanceState.getParcelable(SIS_DEVICE);
	}

	/**
	 * Returns resource id used as a logger profile title.
	 *
	 * @return The profile name or 0 if not used
	 */
	protected int getLoggerProfileTitle() {
		// A value of 0 makes switchConnect skip creating a log session.
		return 0; // default value
	}

	/**
	 * Returns the authority of the local logger, used when nRF Logger is not installed.
	 *
	 * @return The local logger authority or null if not used
	 */
	protected Uri getLocalAuthorityLogger() {
		return null; // default value
	}

	/**
	 * The log session is made first so that its URI can be passed to the service in the start
	 * intent.
	 */
	private void switchConnect() {

		final int titleResId = getLoggerProfileTitle();
		// With no title resource, any existing mLogSession is kept as it is.
		if (titleResId > 0) {
			mLogSession = Logger.newSession(getApplicationContext(), getString(titleResId), mCurrentDevice.getAddress(), mCurrentDevice.getCustomName());
			// Try local Logger session if nRF Logger is not installed
			if (mLogSession == null && getLocalAuthorityLogger() != null) {
				mLogSession = LocalLogSession.newSession(getApplicationContext(), getLocalAuthorityLogger(), mCurrentDevice.getAddress(), mCurrentDevice.getCustomName());
			}
		}

		Logger.d(mLogSession, "Creating service...");
		final Intent service = new Intent(this, getServiceClass());
		// The service finds the device by the saved address and name from mCurrentDevice.
		service.putExtra(BleProfileService.EXTRA_DEVICE_ADDRESS, mCurrentDevice.getAddress());
		service.putExtra(BleProfileService.EXTRA_DEVICE_NAME, mCurrentDevice.getName());
		if (mLogSession != null)
			service.putExtra(BleProfileService.EXTRA_LOG_URI, mLogSession.getSessionUri());
		// Starting before binding lets the service outlive the binding; the bind with flag 0 then
		// attaches to it.
		startService(service);

		Logger.d(mLogSession, "Binding to the service...");
		bindService(service, mServiceConnection, 0);

	}

	@Override
	public void onFragmentSetsView(int frag) {

		setUpView(frag);
	}

	

	@Override
	public void onConnectSwitch() {
		if (isBLEEnabled() && !isScanning) {
			if (mService == null) {

				// the device isn't connected
				repairUsingScanner();
				onDeviceConnecting(null);
			} else {

				// the device is connected
				mService.disconnect();
			}
		} else {

			// Reached when Bluetooth is off or a scan is running: the scan is stopped without
			// connecting, the switch and waiting state are reset, and the enable-Bluetooth request
			// is shown.
			stopScaning(true);
			mWaitingBar.setVisibility(View.INVISIBLE);
			isConnecting = false;
			switchOff();
			showBLEDialog();
		}

	}


	@Override
	public void onDeviceConnecting(final BluetoothDevice device) {

		mInfoSwitch.setText(getString(R.string.connecting));
		isConnecting = true;
		mWaitingBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void onDeviceConnected(final BluetoothDevice device) {
		isConnecting = false;
		updateGUI(CONNECT);
		mWaitingBar.setVisibility(View.INVISIBLE);
		// Runs after the GUI shows the connected state.
		checkSoft();
	}


	protected abstract void checkSoft();

	@Override
	public void onDeviceDisconnecting(final BluetoothDevice device) {

		mInfoSwitch.setText(getString(R.string.disconnecting));
		mWaitingBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void onDeviceDisconnected(final BluetoothDevice device) {
		// mBatteryLevelView is set only by setUpView(MAIN_FRAG) or setBatteryViews, so until then
		// the GUI reset is skipped.
		if (mBatteryLevelView != null) updateGUI(DISCONNECT);
		mWaitingBar.setVisibility(View.INVISIBLE);
		if (isConnecting) notifyUser(false);
		try {
			Logger.d(mLogSession, "Unbinding from the service...");

			// Unbinding clears the same three fields as onPause; a failing unbind skips them.
			unbindService(mServiceConnection);
			mService = null;
			Logger.d(mLogSession, "Activity unbound from the service");
			onServiceUnbinded();
			mBluetoothDevice = null;
			mLogSession = null;
		} catch (final IllegalArgumentException e) {
			// do nothing, we were not connected to the sensor
		}
	}

	@Override
	public void onLinkLossOccurred(final BluetoothDevice device) {
		// Only the label changes; the switch and binding stay as they are until a disconnect
		// arrives.
		if (mBatteryLevelView != null) mBatteryLevelView.setText(R.string.not_available);
	}

	@Override
	public void onServicesDiscovered(final BluetoothDevice device, final boolean optionalServicesFound) {
		// empty default implementation
	}

	@Override
	public void onDeviceReady(final BluetoothDevice device) {
		// empty default implementation
	}

	@Override
	public void onBondingRequired(final BluetoothDevice device) {
		// empty default implementation
	}

	@Override
	public void onBonded(final BluetoothDevice device) {
		// empty default implementation
	}

	@Override
	public void onBondingFailed(final BluetoothDevice device) {
		// empty default implementation
	}

	/**
	 * Final and throws, so subclasses cannot override it and every call raises
	 * UnsupportedOperationException.
	 */
	@Override
	public final boolean shouldEnableBatteryLevelNotifications(final BluetoothDevice device) {
		// this should never be called
		throw new UnsupportedOperationException("This method should not be called");
	}

	@Override
	public void onBatteryValueReceived(final BluetoothDevice device, final int value) {
		mBatteryLevel = value;

		// Stored first so fragments set up later can replay the value.
		updateBatteryState(mBatteryLevel);
	}

	@Override
	public void onError(final BluetoothDevice device, final String message, final int errorCode) {
		// empty default implementation
	}

	@Override
	public void onDeviceNotSupported(final BluetoothDevice device) {
		showToast(R.string.not_supported);
	}

	/**
	 * runOnUiThread lets both overloads be called from any thread; text toasts are long, resource
	 * toasts short.
	 */
	protected void showToast(final String message) {
		runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_LONG).show());
	}

	protected void showToast(final int messageResId) {
		runOnUiThread(() -> Toast.makeText(this, messageResId, Toast.LENGTH_SHORT).show());
	}

	protected abstract Class<? extends BleProfileService> getServiceClass();

	protected abstract void onServiceBinded(final E binder);

	protected abstract void onServiceUnbinded();

	protected abstract UUID getFilterUUID();

	protected abstract int getDefaultDeviceName();

	protected abstract int getAboutTextId();

	/**
	 * False while unbound, even if the service itself is still running.
	 */
	public boolean isDeviceConnected() {
		return mService != null && mService.isConnected();
	}

	public String getDeviceName() {
		return mCurrentDevice.getName();
	}

	/**
	 * False when the extra is missing or no device is bound.
	 */
	protected boolean isBroadcastForThisDevice(final Intent intent) {
		final BluetoothDevice device = intent.getParcelableExtra(BleProfileService.EXTRA_DEVICE);
		return mBluetoothDevice != null && mBluetoothDevice.equals(device);
	}

	protected ILogSession getLogSession() {
		return mLogSession;
	}

	protected abstract void toBootloader();

	//Check if BLE is supported
	private void ensureBLESupported() {
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, R.string.no_ble, Toast.LENGTH_LONG).show();
			finish();
		}
	}

	//Check if BLE is turned on by user
	public boolean isBLEEnabled() {
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		final BluetoothAdapter adapter = bluetoothManager.getAdapter();
		// A device with no Bluetooth adapter counts as disabled.
		return adapter != null && adapter.isEnabled();
	}

	public void showBLEDialog() {
		final Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
	}

	public void setBatteryViews() {
		mBatteryLevelView = findViewById(R.id.info_battery_percent);
		mBatteryLevelBar = findViewById(R.id.progress_battery);
	}

	//Update battery state on whatever is the current fragment
	public void updateBatteryState(int percent) {
		// The home and monitor cases expect fragments tagged "home" and "monitor" to be present;
		// the devices and empty-main cases have no battery display, so nothing is updated.
		switch (currentFragment) {
			case MAIN_FRAG:
				MyDeviceFragment myDevFrag = (MyDeviceFragment)
						getSupportFragmentManager().findFragmentByTag("home");
				myDevFrag.updateBattery(percent);
				break;
			case DEVICES_FRAG:
				currentFragment = DEVICES_FRAG;
				break;
			case MONITOR_FRAG:
				MonitorFragment monitorFrag = (MonitorFragment)
						getSupportFragmentManager().findFragmentByTag("monitor");
				monitorFrag.updateBattery(percent);
				break;
			case MAIN_FRAG_EMPTY:
				currentFragment = MAIN_FRAG_EMPTY;
				break;
		}
	}

	@Override
	public void onChangeCurrentDevice(LSDevice dev) {

		try {
			// Only a bound service is disconnected and unbound; the fields are cleared either way.
			if (mService != null) {
				mService.disconnect();
				updateGUI(DISCONNECT);
				unbindService(mServiceConnection);
			}
			mService = null;
			mBluetoothDevice = null;
			mLogSession = null;

		} catch (final IllegalArgumentException e) {
			// do nothing, we were not connected to the sensor
		}

		// Re-shows the controls hidden when the device list was empty.
		if (mConnectSwitch.getVisibility() == View.GONE) {
			mConnectSwitch.setVisibility(View.VISIBLE);
			mInfoSwitch.setVisibility(View.VISIBLE);
		}
		mCurrentDevice = dev;
	}

	@Override
	public void onButtonChange() {
		// Switches to the next saved device through the same teardown path.
		onChangeCurrentDevice(mPrefManager.getMyNextDev());
	}

	public int getBatteryLevel() {
		return mBatteryLevel;
	}

	public void notifyUser(boolean b) {
		if (b) {
			Snackbar.make(findViewById(R.id.drawer_layout), "Connected", Snackbar.LENGTH_SHORT).show();
		} else {
			final Snackbar spinningNotification =
					Snackbar.make(findViewById(R.id.drawer_layout), getString(R.string.spinnig_crank_notification), 7000);
			spinningNotification.show();
		}
	}

	//updateGUI is called when device connects or disconnect
	public void updateGUI(int ACTION) {
		// Either fragment may be absent, so both are null-checked below.
		MonitorFragment monitorFrag = (MonitorFragment)
				getSupportFragmentManager().findFragmentByTag("monitor");
		MyDeviceFragment myDevFrag = (MyDeviceFragment)
				getSupportFragmentManager().findFragmentByTag("home");

		switch (ACTION) {
			case DISCONNECT:
				// The monitor fragment is told only while it is visible.
				if (monitorFrag != null && monitorFrag.isVisible()) {
					monitorFrag.onDeviceDisconnect();
				}
				if (myDevFrag != null) myDevFrag.setGUI(DISCONNECT);
				switchOff();
				mInfoSwitch.setText(getString(R.string.connect));
				// Shows 0 in the current fragment without changing mBatteryLevel.
				updateBatteryState(0);
				break;

			case CONNECT:
				if (myDevFrag != null) myDevFrag.setGUI(CONNECT);
				mInfoSwitch.setText(getString(R.string.disconnect));
				switchOn();
				break;
		}
	}


	public void setIsGoingToDFU(boolean bool) {
		isGoingToDFU = bool;
	}

	public void notifyDeviceDeleted() {
		if (mPrefManager.myDevsCount() == 0) {
			mConnectSwitch.setVisibility(View.GONE);
			mInfoSwitch.setVisibility(View.GONE);
		}
	}

	/**
	 * The listener is detached so setting the switch in code does not run onConnectSwitch and
	 * start a scan.
	 */
	private void switchOn() {
		mConnectSwitch.setOnCheckedChangeListener(null);
		mConnectSwitch.setChecked(true);
		mConnectSwitch.setOnCheckedChangeListener(mSwitchListener);
	}

	private void switchOff() {
		mConnectSwitch.setOnCheckedChangeListener(null);
		mConnectSwitch.setChecked(false);
		mConnectSwitch.setOnCheckedChangeListener(mSwitchListener);
	}

	private void signIn() {
		// A signed-out user is signed in anonymously; the result is not awaited.
		mAuth = FirebaseAuth.getInstance();
		FirebaseUser user = mAuth.getCurrentUser();
		if (user == null) {
			mAuth.signInAnonymously();
		}
	}

	private ScanCallback scanCallback;
	private CompoundButton.OnCheckedChangeListener mSwitchListener;

	private void repairUsingScanner() {
		isScanning = true;
		final BluetoothLeScannerCompat scanner =
				BluetoothLeScannerCompat.getScanner();
		// Low-latency scanning with a 100 ms report delay sends results to onBatchScanResults;
		// hardware batching is turned off.
		final ScanSettings settings = new ScanSettings.Builder()
				.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
				.setReportDelay(100)
				.setUseHardwareBatchingIfSupported(false)
				.build();
		final List<ScanFilter> filters = new ArrayList<>();
		// Only devices advertising the POWER_CRANK service UUID are reported.
		filters.add(new ScanFilter.Builder()
				.setServiceUuid(new ParcelUuid(DevicesFragment.POWER_CRANK))
				.build());

		scanner.startScan(filters, settings, scanCallback);
		// After 5000 ms a scan still running is stopped with force false, so switchConnect starts
		// the service with the saved address even if no match was seen.
		new Handler().postDelayed(() -> {
			if (isScanning) {
				stopScaning(false);
			}
		}, 5000);
	}

	private void stopScaning(boolean force) {
		final BluetoothLeScannerCompat scanner =
				BluetoothLeScannerCompat.getScanner();
		scanner.stopScan(scanCallback);
		// force true cancels without connecting; force false goes on to start and bind the
		// service.
		if (!force) {
			switchConnect();
		}
		// Cleared after switchConnect, so the scan counts as running until the service has been
		// started.
		isScanning = false;
	}

}
