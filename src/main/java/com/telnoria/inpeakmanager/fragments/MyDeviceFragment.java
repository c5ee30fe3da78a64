/*
 * Shows the main device screen in one of two layouts, chosen by the arguments from newInstance: a
 * null custom name gives an empty layout whose only button asks the host to open the device list,
 * and any other name gives a full layout with the names, the battery level and the calibrate, RPM
 * and firmware update buttons. The host activity is cast to MainActivity and to both listener
 * interfaces, and onStart tells it which layout is showing. The host calls setGUI to show or hide
 * the buttons on connect and disconnect. A local broadcast receiver, registered from onResume to
 * onPause, stores a newly reported soft number and then may reveal the RPM button.
 */
package com.telnoria.inpeakmanager.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Animatable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.support.transition.TransitionManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnoria.inpeakmanager.MainActivity;
import com.telnoria.inpeakmanager.R;
import com.telnoria.inpeakmanager.base.MainService;
import com.telnoria.inpeakmanager.profile.BleProfileServiceReadyActivity;
import com.telnoria.inpeakmanager.utility.LSDevice;
import com.telnoria.inpeakmanager.utility.Soft;

public class MyDeviceFragment extends Fragment {
	/**
	 * Bundle keys that newInstance writes and onCreate reads back.
	 */
	private static final String DEV_CUSTOM_NAME = "dev_custom_name";
	private static final String DEVICES_COUNT = "devs_count";


	/**
	 * Values for setGUI; any other value matches no case and changes nothing.
	 */
	public static final int CONNECT = 1;
	public static final int DISCONNECT = 0;

	private String mDevName;

	private ConstraintLayout mContainer;
	private OnFragmentInteractionListener mListener;
	private OnFragmentSetsViewListener mViewLis;
	private Button mButtonChange;
	private Button mButtonCalibrate;
	private Button mButtonEmpty;
	private TextView mInfoDeviceName;
	private TextView mInfoBattery;
	private TextView mInfoDeviceCustName;
	private MainActivity mainActivity;
	private ImageView mBattery;
	private Button mDfuButton;
	private Button mRPMButton;
	/**
	 * True when no custom name was passed; set once in onCreate and used to pick the layout, so in
	 * empty mode every view field except mButtonEmpty stays null.
	 */
	private boolean mEmpty;
	private LinearLayout mDiv;
	private ImageView mMyPowercrank;
	/**
	 * The change button is wired only when this is above 1, so newInstance("Bike", 1) builds the
	 * full layout with that button hidden.
	 */
	private int mDevsCount;
	private ImageView mShiny;

	//===========================================================================================//
	//========= LifeCycle =======================================================================//
	//===========================================================================================//

	public MyDeviceFragment() {
	}

	public static MyDeviceFragment newInstance(String devCustomName, int devsCount) {
		MyDeviceFragment myDeviceFragment = new MyDeviceFragment();

		Bundle args = new Bundle();
		args.putString(DEV_CUSTOM_NAME, devCustomName);
		args.putInt(DEVICES_COUNT, devsCount);
		myDeviceFragment.setArguments(args);

		return myDeviceFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments, mEmpty stays false and mDevsCount stays 0, so the full layout is
		// built with a null name and no change button.
		if (getArguments() != null) {
			mDevName = getArguments().getString(DEV_CUSTOM_NAME);
			mEmpty = mDevName == null;
			mDevsCount = getArguments().getInt(DEVICES_COUNT);
		}
		mainActivity = (MainActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View view;
		// This branch sets up only mButtonEmpty, which is why setGUI checks mEmpty before it hides
		// buttons.
		if (mEmpty) {
			// inflate the layout
			view = inflater.inflate(R.layout.fragment_my_device_empty, container, false);
			mButtonEmpty = view.findViewById(R.id.main_btn_empty);
			mButtonEmpty.setOnClickListener(clickedView -> mListener.onNavToDevsRequest());

		}
		else {
			view = inflater.inflate(R.layout.fragment_my_device, container, false);
			mContainer = view.findViewById(R.id.my_dev_frag);

			mButtonCalibrate = view.findViewById(R.id.main_btn_calibrate);
			// The button's background must be an Animatable drawable, or the cast throws. show
			// only schedules the dialog, so the button is disabled just while this handler runs.
			mButtonCalibrate.setOnClickListener(view1 -> {
				view1.setEnabled(false);
				((Animatable) mButtonCalibrate.getBackground()).start();
				CalibrateFragment dialog = CalibrateFragment.getInstance();
				dialog.show(getActivity().getSupportFragmentManager(), "test");
				view1.setEnabled(true);
			});

			mRPMButton = view.findViewById(R.id.main_btn_rpm);
			mRPMButton.setOnClickListener(view1 -> {
				view1.setEnabled(false);
				((Animatable) mRPMButton.getBackground()).start();
				AdoptRPMFragment dialog = AdoptRPMFragment.getInstance();
				dialog.show(getActivity().getSupportFragmentManager(), "rpm");
				view1.setEnabled(true);
			});


			mDfuButton = view.findViewById(R.id.main_btn_dfu);
			mDfuButton.setOnClickListener(view1 -> {
				view1.setEnabled(false);
				// Offline, only an info dialog is shown; online, the current device goes to
				// UpdateFragment with its battery flag set to true, so that dialog starts checking
				// for updates as soon as it starts.
				if (mainActivity.isOnline()) {
					LSDevice dev = mainActivity.getCurrentDevice();
					UpdateFragment dialog = UpdateFragment.getInstance(dev, true);
					dialog.show(mainActivity.getSupportFragmentManager(), "test");
				}
				else {
					InfoDialog dialog = InfoDialog.getInstance(getString(R.string.connection_required));
					dialog.show(mainActivity.getSupportFragmentManager(), "info");

				}
				view1.setEnabled(true);
			});

			mInfoBattery = view.findViewById(R.id.info_battery_percent);

			mButtonChange = view.findViewById(R.id.main_img_btn_change);
			if (mDevsCount > 1) {
				// The host handles onButtonChange before refreshView runs, so that refreshView
				// reads the names of the newly chosen current device.
				mButtonChange.setOnClickListener(view1 -> {
					view1.setEnabled(false);
					mListener.onButtonChange();
					((Animatable) mButtonChange.getBackground()).start();
					refreshView();
					view1.setEnabled(true);
				});
			}
			else {
				mButtonChange.setVisibility(View.GONE);
			}

			mInfoDeviceCustName = view.findViewById(R.id.info_dev_cust_name);
			mInfoDeviceCustName.setText(mDevName);
			mInfoDeviceName = view.findViewById(R.id.info_device_name);
			mInfoDeviceName.setText(mainActivity.getDeviceName());

			mBattery = view.findViewById(R.id.img_battery);
			mDiv = view.findViewById(R.id.main_divide);

			mMyPowercrank = view.findViewById(R.id.my_power_crank);

			mShiny = view.findViewById(R.id.shiny_img);
		}

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		if (mEmpty) {
			// Lets the host adjust its own views to the layout that was inflated.
			mViewLis.onFragmentSetsView(BleProfileServiceReadyActivity.MAIN_FRAG_EMPTY);
		}
		else {
			mViewLis.onFragmentSetsView(BleProfileServiceReadyActivity.MAIN_FRAG);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof OnFragmentInteractionListener) {
			mListener = (OnFragmentInteractionListener) context;
			mViewLis = (OnFragmentSetsViewListener) context;
		}
		else {
			throw new RuntimeException(context.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();

		mListener = null;
		mViewLis = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered only while resumed and removed in onPause, so soft-number broadcasts sent
		// while the fragment is paused are not seen.
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(mBroadcastReceiver, makeIntentFilter());
	}

	@Override
	public void onPause() {
		super.onPause();

		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mBroadcastReceiver);
	}

	//===========================================================================================//
	//===========================================================================================//
	//===========================================================================================//

	public void devNeedUpdates() {
		Snackbar snackBar = Snackbar
				.make(getActivity().findViewById(R.id.drawer_layout),
						getString(R.string.update_notification, (mDevName)),
						Snackbar.LENGTH_INDEFINITE);
		snackBar.setAction(getString(R.string.close), view -> snackBar.dismiss())
				.show();
	}

	/**
	 * The same value is shown as text and set as the battery image's drawable level; the views
	 * exist only in the full layout.
	 */
	public void updateBattery(int battery) {
		mInfoBattery.setText(getString(R.string.battery, battery));
		mBattery.setImageLevel(battery);
	}

	/**
	 * On CONNECT, the buttons are shown whether or not the layout is empty. On DISCONNECT, an
	 * empty layout is left unchanged. Both cases refresh the battery from the activity.
	 */
	public void setGUI(int connection) {
		switch (connection) {
			case CONNECT:
				showButtons();
				updateBattery(mainActivity.getBatteryLevel());
				break;
			case DISCONNECT:
				if (!mEmpty) {
					hideButtons();
					updateBattery(mainActivity.getBatteryLevel());
				}
				break;
		}
	}

	private void showButtons() {


		// A bias of 0.0 moves the crank image to the left edge of its constraints, making room for
		// the buttons; the delayed transitions animate these layout changes.
		TransitionManager.beginDelayedTransition(mContainer);
		ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) mMyPowercrank.getLayoutParams();
		params.horizontalBias = 0.0f;
		mMyPowercrank.setLayoutParams(params);

		mDfuButton.setVisibility(View.VISIBLE);
		mButtonCalibrate.setVisibility(View.VISIBLE);
		// Until a soft number that allows adopting is known, the RPM button stays hidden;
		// showRPMButton reveals it later.
		if (isAdoptingAvailible()) mRPMButton.setVisibility(View.VISIBLE);

		TransitionManager.beginDelayedTransition(mContainer);
		mDiv.setVisibility(View.VISIBLE);

		mShiny.setVisibility(View.VISIBLE);
		TransitionManager.endTransitions(mContainer);

	}

	private void hideButtons() {

		TransitionManager.beginDelayedTransition(mContainer);
		ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) mMyPowercrank.getLayoutParams();
		// A bias of 0.5 centres the crank image again. The RPM button is hidden here even though
		// showing it depends on the soft number.
		params.horizontalBias = 0.5f;
		mMyPowercrank.setLayoutParams(params);

		mDfuButton.setVisibility(View.GONE);
		mRPMButton.setVisibility(View.GONE);
		mButtonCalibrate.setVisibility(View.GONE);

		mDiv.setVisibility(View.GONE);

		mShiny.setVisibility(View.GONE);
		TransitionManager.endTransitions(mContainer);

	}


	private void refreshView() {
		// mDevName is updated too, so a later devNeedUpdates snackbar names the newly chosen
		// device.
		mDevName = mainActivity.getCurrentDeviceCustName();
		mInfoDeviceCustName.setText(mainActivity.getCurrentDeviceCustName());
		mInfoDeviceName.setText(mainActivity.getDeviceName());
	}

	/**
	 * Stores the number in shared preferences under the current device's name and also updates the
	 * activity's in-memory current device, so isAdoptingAvailible sees it at once.
	 */
	private void saveNewSoftNumber(String softNumber) {
		mainActivity.getSharedPrefManager()
				.saveSoftNumber(mainActivity.getCurrentDevice().getName(), softNumber);
		mainActivity.updateCurrentDeviceSoftNumber(softNumber);
	}

	/**
	 * Returns false while there is no current device or it has no soft number yet; only then is
	 * Soft.isAdoptingAvailble asked.
	 */
	private boolean isAdoptingAvailible() {
		LSDevice dev = mainActivity.getCurrentDevice();
		String softNum = dev != null ? dev.getSoftNumber() : null;
		if (dev != null && softNum != null)
			return Soft.isAdoptingAvailble(softNum);
		else return false;
	}

	/**
	 * The DFU button is visible only after showButtons, so this check keeps the RPM button hidden
	 * while the device is disconnected.
	 */
	public void showRPMButton() {
		if (isAdoptingAvailible())
			if (mDfuButton.getVisibility() == View.VISIBLE) {
				mRPMButton.setVisibility(View.VISIBLE);
			}
	}

	//===========================================================================================//
	//============ BroadCastReceiver ============================================================//
	//===========================================================================================//

	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (MainService.BROADCAST_SOFT_NUMBER.equals(action)) {
				String softNumber = intent.getStringExtra(MainService.EXTRA_NUMBER);
				if (softNumber != null) {
					saveNewSoftNumber(softNumber);
					showRPMButton();
				}
			}
		}
	};

	private static IntentFilter makeIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(MainService.BROADCAST_SOFT_NUMBER);
		return intentFilter;
	}

	/**
	 * Callbacks the host activity must implement; onAttach throws if it doesn't implement this
	 * one.
	 */
	public interface OnFragmentInteractionListener {
		void onNavToDevsRequest();

		void onButtonChange();

		void onConnectSwitch();

	}

	public interface OnFragmentSetsViewListener {
		/**
		 * Receives BleProfileServiceReadyActivity.MAIN_FRAG or MAIN_FRAG_EMPTY from onStart.
		 */
		void onFragmentSetsView(int FragsGUI);
	}

}
