/*
 * Dialog that checks for, downloads and hands off a firmware update for one device. getInstance
 * puts the device into the arguments as JSON together with a battery flag. With the flag set, the
 * dialog shows a progress layout, and onStart signs in to Firebase (anonymously if no user exists)
 * before checkForUpdates reads the updates/newsoft record. When that version is newer than the
 * device's soft number, the file is downloaded from Firebase Storage and the DFU button, which
 * starts DfuActivity, is enabled. If the device's soft number is unknown, the host is asked for it
 * and a local broadcast later calls checkForUpdates again. Delayed handlers report errors when no
 * answer arrives in time.
 */
package com.telnoria.inpeakmanager.fragments;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telnoria.inpeakmanager.DfuActivity;
import com.telnoria.inpeakmanager.MainActivity;
import com.telnoria.inpeakmanager.R;
import com.telnoria.inpeakmanager.base.MainService;
import com.telnoria.inpeakmanager.utility.LSDevice;
import com.telnoria.inpeakmanager.utility.Soft;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.gson.Gson;

import java.io.File;

/**
 * Update Fragment.
 *
 */
public class UpdateFragment extends DialogFragment {
	/**
	 * Argument keys; the device is stored under DEVICE and the battery flag under IF_BATTERY_OK.
	 */
	public static String DEV = "dev";
	public static String DEVICE = "lsdevice";
	private static final String NEW_SOFT = "newsoft";
	private static final String UPDATES = "updates";
	public static String IF_BATTERY_OK = "if_bat_ok";
	private OnDeviceInteractionListener mListener;

	private LSDevice mDevice;
	private TextView mInfoDownload;
	private TextView mDevInfoCustomName;
	private Button mDfuButton;
	private ProgressBar mProgressBar;
	private Button mCloseButton;
	/**
	 * Set once the database answers while the dialog exists; the 10-second timeout reads it to
	 * decide whether to show a connection error.
	 */
	private boolean checkedIn;
	/**
	 * Holds the last soft number broadcast; null means none has arrived yet, and the receiver and
	 * the 7-second timeout both depend on that.
	 */
	private String mSoftNumber;
	private boolean isBatteryOk;
	private FirebaseStorage mStorage;
	private TextView mInfoBattery;

	public UpdateFragment() {
	}


	/**
	 * The device goes into the arguments as Gson JSON, and onCreate parses it into a new object,
	 * so changes made to mDevice here never reach the caller's instance.
	 */
	public static UpdateFragment getInstance(LSDevice dev, boolean isBatteryOk) {
		UpdateFragment frag = new UpdateFragment();
		Gson gson = new Gson();
		String jdev = gson.toJson(dev);
		Bundle args = new Bundle();
		args.putString(DEVICE, jdev);
		args.putBoolean(IF_BATTERY_OK, isBatteryOk);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Gson gson = new Gson();
		if (getArguments() != null) {
			String jdev = getArguments().getString(DEVICE);
			mDevice = gson.fromJson(jdev, LSDevice.class);
			isBatteryOk = getArguments().getBoolean(IF_BATTERY_OK);
		}

		mStorage = FirebaseStorage.getInstance();
	}


	@Override
	public void onResume() {
		super.onResume();
		// A broadcast that arrives while the dialog is paused is missed, and then the 7-second
		// timeout reports the error.
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(mBroadcastReceiver,
				makeIntentFilter());
	}


	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mBroadcastReceiver);
	}

	@Override
	public void onStart() {
		super.onStart();
		// onStart runs again each time the dialog becomes visible, so sign-in, the check and its
		// timers can run more than once.
		if (isBatteryOk)
			signIn();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof OnDeviceInteractionListener) {
			mListener = (OnDeviceInteractionListener) context;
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
	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		final AlertDialog dialog;

		// Only this branch creates mDfuButton, mProgressBar and mInfoDownload; the update path
		// uses them but starts only from onStart when isBatteryOk is true.
		if (isBatteryOk) {
			View view = LayoutInflater.from(getActivity())
					.inflate(R.layout.fragment_update_ready, null);

			mDfuButton = view.findViewById(R.id.info_btn_ok);
			mCloseButton = view.findViewById(R.id.update_btn_cancel);
			mProgressBar = view.findViewById(R.id.update_progress_download);
			mProgressBar.setIndeterminate(true);
			mInfoDownload = view.findViewById(R.id.info_message);
			dialog = builder.setView(view).create();
			// Stays disabled until downloadUpdate succeeds.
			mDfuButton.setEnabled(false);

			mDfuButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View button) {
					((MainActivity) getActivity()).setIsGoingToDFU(true);
					Intent intent = new Intent(getContext(), DfuActivity.class);
					getActivity().startActivityForResult(intent, 1);
					dialog.dismiss();
				}
			});
			mCloseButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View button) {
					dialog.dismiss();
				}
			});
			mInfoDownload.setText(getActivity().getResources()
					.getString(R.string.content_checking_update_frag));
		}
		else {
			View view = LayoutInflater.from(getActivity())
					.inflate(R.layout.fragment_update_not_ready, null);

			mCloseButton = view.findViewById(R.id.update_btn_cancel);
			mInfoBattery = view.findViewById(R.id.update_info_battery);
			dialog = builder.setView(view).create();
			mCloseButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View button) {
					dialog.dismiss();
				}
			});
		}
		return dialog;
	}


	/**
	 * With a known soft number, this compares it with the database record. With none, it asks the
	 * host and waits for the receiver to call back with a non-null number.
	 */
	private void checkForUpdates(String softNumber) {
		if (softNumber != null) {
			DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child(UPDATES).child(NEW_SOFT);
			ref.addListenerForSingleValueEvent(new ValueEventListener() {
				@Override
				public void onDataChange(DataSnapshot dataSnapshot) {
					// A dismissed dialog ignores the answer; checkedIn is set before parsing, so
					// the timeout stays quiet even when this path fails later.
					if (getDialog() != null) {
						checkedIn = true;
						Soft newSoft = dataSnapshot.getValue(Soft.class);
						if (Soft.isNewVersion(softNumber, newSoft.getNumber())) {
							downloadUpdate(newSoft.getUrl());
							mInfoDownload.setText(getActivity().getResources()
									.getString(R.string.content_downloading_update_frag));

						}
						else {
							mInfoDownload.setText(getActivity().getResources()
									.getString(R.string.content_up2date_update_frag));
							mProgressBar.setIndeterminate(false);
						}
					}
				}

				// A cancelled read leaves checkedIn false, so after 10 seconds the timeout shows
				// the connection error.
				@Override
				public void onCancelled(DatabaseError databaseError) {
				}
			});

			// report a connection error if the database did not answer in time
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!checkedIn)
						if (isAdded()) {
							mInfoDownload.setText(getActivity().getResources()
									.getString(R.string.content_error_connection_update_frag));
							mDfuButton.setEnabled(false);
							mProgressBar.setIndeterminate(false);
						}
				}
			}, 10000);
		}
		else {

			// report an error if the device did not send its soft number in time
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (mSoftNumber == null)
						if (isAdded()) {
							mInfoDownload.setText(getActivity().getResources()
									.getString(R.string.content_error_update_frag));
							mDfuButton.setEnabled(false);
							mProgressBar.setIndeterminate(false);
						}
				}
			}, 7000);

			mListener.askForSoftNumber();
		}
	}


	private void downloadUpdate(String newSoftPath) {
		StorageReference storageRef = mStorage.getReference();
		// The file is saved under one fixed name in the app's files directory, so each successful
		// download overwrites the previous one.
		StorageReference pathReference = storageRef.child(NEW_SOFT + "/" + newSoftPath);
		final File localSoft = new File(getContext().getFilesDir(), "powercrank_newsoft");
		// Success updates the views only while the dialog is still added; enabling the DFU button
		// here is the only way it becomes usable.
		pathReference.getFile(localSoft).addOnSuccessListener(taskSnapshot -> {
			if (isAdded()) {
				mInfoDownload.setText(getActivity().getResources()
						.getString(R.string.content_ready_update_frag));
				mProgressBar.setIndeterminate(false);
				mDfuButton.setEnabled(true);
			}
		}).addOnFailureListener(exception -> {
			mProgressBar.setProgress(30);
			showConnectionError();
		});
	}

	/**
	 * Shows the connection error and stops the bar, while the dialog is still added.
	 */
	private void showConnectionError() {
		if (isAdded()) {
			mInfoDownload.setText(getActivity().getResources()
					.getString(R.string.content_error_connection_update_frag));
			mProgressBar.setIndeterminate(false);
		}
	}


	/**
	 * An existing Firebase user is reused. Both listeners are bound to the activity, so they are
	 * removed when it stops, and a sign-in that finishes after that does nothing.
	 */
	private void signIn() {
		FirebaseAuth auth = ((MainActivity) getActivity()).getAuth();
		FirebaseUser firebaseUser = auth.getCurrentUser();
		if (firebaseUser != null) {
			// The device's soft number can be null here, which sends checkForUpdates down its
			// ask-the-host path.
			checkForUpdates(mDevice.getSoftNumber());
		}
		else {
			auth.signInAnonymously()
					.addOnSuccessListener(getActivity(), authResult -> {
						checkForUpdates(mDevice.getSoftNumber());
					})
					.addOnFailureListener(getActivity(), exception -> {

						Log.e("MainActivity", "signFailed****** ", exception);
						showConnectionError();
					});
		}
	}

	/**
	 * Persists the number under the current device's name and updates the activity's in-memory
	 * device.
	 */
	private void saveNewSoftNumber(String softNumber) {
		((MainActivity) getActivity()).getSharedPrefManager()
				.saveSoftNumber(((MainActivity) getActivity()).getCurrentDevice().getName(), softNumber);
		((MainActivity) getActivity()).updateCurrentDeviceSoftNumber(softNumber);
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
				// Only the first non-null number saves and starts a check; for example, a first
				// "A" triggers both, and a later "B" just replaces mSoftNumber. The assignment
				// comes after the check, so the check runs while mSoftNumber is still null.
				if (softNumber != null){
					if (mSoftNumber == null) {
						saveNewSoftNumber(softNumber);
						 checkForUpdates(softNumber);
					}
					mSoftNumber = softNumber;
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
	 * Implemented by the host; the answer is expected back as a BROADCAST_SOFT_NUMBER broadcast.
	 */
	public interface OnDeviceInteractionListener {
		void askForSoftNumber();
	}
}
