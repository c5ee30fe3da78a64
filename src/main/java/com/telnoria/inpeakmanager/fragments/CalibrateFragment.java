/*
 * Shows a dialog that starts a calibration of the connected device and shows the result that
 * MainService sends back as a local broadcast. The calibrate button asks the host through
 * OnDeviceInteractionListener.calibrate, and starts a 17-second timeout. mBroadcastReceiver is
 * registered in onResume and unregistered in onPause, so results that arrive while the fragment is
 * paused are not received. The receiver and the timeout share mCalibrated, and a successful result
 * dismisses the dialog four seconds later.
 */
package com.telnoria.inpeakmanager.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telnoria.inpeakmanager.MainActivity;
import com.telnoria.inpeakmanager.R;
import com.telnoria.inpeakmanager.base.MainService;
import com.telnoria.inpeakmanager.utility.LSDevice;

public class CalibrateFragment extends DialogFragment {

    public static String DEV = "dev";

    private OnDeviceInteractionListener mListener;

    private Button mCalibrateButton;
    private ImageView mCrankAvd;
    private Button mCloseButton;
    private TextView mDefInfoName;
    private ProgressBar mProgressBar;
    private TextView mInfoCalibrateValue;

    private int mDevPosition;
    private LSDevice mDevice;

    /**
     * Set to true by the receiver on any calibrate broadcast, success or failure; the timeout
     * shows its error only while this is still false.
     */
    private boolean mCalibrated;

    public static CalibrateFragment getInstance() {
        CalibrateFragment fragment = new CalibrateFragment();
        return fragment;
    }

    public CalibrateFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View dialogView = LayoutInflater.from(getActivity())
                .inflate(R.layout.fragment_calibrate, null);

        mCalibrateButton = dialogView.findViewById(R.id.calibrate_btn);
        mCloseButton = dialogView.findViewById(R.id.calibrate_close);
        mDefInfoName = dialogView.findViewById(R.id.calibrate_info);
        mInfoCalibrateValue = dialogView.findViewById(R.id.calibrate_info_value);
        mProgressBar = dialogView.findViewById(R.id.calibrate_progressbar);
        mCrankAvd = dialogView.findViewById(R.id.calibrate_img_crank);

        AlertDialog dialog = builder.setView(dialogView).create();

        mCalibrateButton.setOnClickListener(view -> {

            ((Animatable) mCalibrateButton.getBackground()).start();

            // The host must be a MainActivity, because it is cast without a check.
            if (((MainActivity) getActivity()).isDeviceConnected()) {
                mProgressBar.setIndeterminate(true);
                mListener.calibrate();
                mCalibrateButton.setEnabled(false);

                // Show an error if no calibration result arrived in time
                new Handler().postDelayed(() -> {
                    if (isAdded() && !mCalibrated) {
                        mProgressBar.setIndeterminate(false);
                        mInfoCalibrateValue.setText(getString(R.string.content_error_update_frag));
                        // After a timeout the button stays disabled, so calibration cannot be
                        // retried within this dialog.
                        mCalibrateButton.setEnabled(false);
                    }
                }, 17000);

            } else {
                mInfoCalibrateValue.setTextColor(Color.RED);
                mInfoCalibrateValue.setText(getString(R.string.content_result_error_calibrate_frag));
            }
        });

        mCloseButton.setOnClickListener(view -> {
            view.setEnabled(false);
            ((Animatable) mCloseButton.getBackground()).start();
            dialog.dismiss();
        });

        ((Animatable) mCrankAvd.getDrawable()).start();

        return dialog;
    }

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @SuppressLint("StringFormatInvalid")
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Only the calibrate action changes anything; the filter from makeIntentFilter admits
            // no other action.
            if (MainService.BROADCAST_CALIBRATE.equals(action)) {
                mCalibrated = true;
                // A missing EXTRA_OK reads as false, so such a broadcast is shown as a failure; a
                // missing value reads as 0.
                boolean ok = intent.getBooleanExtra(MainService.EXTRA_OK, false);
                int value = intent.getIntExtra(MainService.EXTRA_VALUE, 0);
                if (ok) {
                    mDefInfoName.setText(getString(R.string.content_result_ok_calibrate_frag));
                    mDefInfoName.setTextColor(getResources().getColor(R.color.colorAccent));
                    // The reported value is inserted into the formatted result string.
                    mInfoCalibrateValue.setText(getString(R.string.content_result_value_calibrate_frag, value));
                    // Dismisses the dialog 4000 ms after a success; the getDialog check skips this
                    // if the dialog has already gone.
                    new Handler().postDelayed(() -> {
                        if (getDialog() != null) {
                            getDialog().dismiss();
                        }
                    }, 4000);
                } else {
                    mDefInfoName.setText(getString(R.string.content_result_fail_calibrate_frag));
                }
                // The progress bar is hidden on both success and failure.
                mProgressBar.setVisibility(View.INVISIBLE);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause limits result handling to the time the
        // fragment is resumed.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mBroadcastReceiver, makeIntentFilter());
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that lacks the listener throws, so calibrate() always has a target
        // while attached.
        if (context instanceof OnDeviceInteractionListener) {
            mListener = (OnDeviceInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Matches only the CALIBRATE action that onReceive handles.
     */
    private static IntentFilter makeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MainService.BROADCAST_CALIBRATE);
        return intentFilter;
    }

    public interface OnDeviceInteractionListener {
        void calibrate();
    }
}
