/*
 * Displays live power, torque and RPM readings and the battery level for the current device.
 * Readings come from MainService as local broadcasts, which are received only between onResume and
 * onPause, and are written straight into text views. The host activity supplies the device's
 * custom name and must implement OnFragmentSetsViewListener, which onStart tells that the monitor
 * is showing. onDeviceDisconnect and updateBattery let the host reset or update the display.
 */
package com.telnoria.inpeakmanager.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telnoria.inpeakmanager.MainActivity;
import com.telnoria.inpeakmanager.R;
import com.telnoria.inpeakmanager.base.MainService;
import com.telnoria.inpeakmanager.profile.BleProfileServiceReadyActivity;

public class MonitorFragment extends Fragment {
    private static final String DEV_CUSTOM_NAME = "dev_custom_name";
    private String mDevName;
    private OnFragmentSetsViewListener mViewLis;
    private TextView mPowerInfo;
    private TextView mTorqueInfo;
    private TextView mRpmInfo;
    private TextView mCustName;
    private ProgressBar mBattery;


    /**
     * Stores param under DEV_CUSTOM_NAME for onCreate to read.
     */
    public static MonitorFragment newInstance(String param, String param2) {
        MonitorFragment fragment = new MonitorFragment();
        Bundle args = new Bundle();
        args.putString(DEV_CUSTOM_NAME, param);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mDevName = getArguments().getString(DEV_CUSTOM_NAME);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_monitor, container, false);
        mPowerInfo = view.findViewById(R.id.monitor_info_power);
        mTorqueInfo = view.findViewById(R.id.monitor_info_torque);
        mRpmInfo = view.findViewById(R.id.monitor_info_rpm);
        mCustName = view.findViewById(R.id.info_dev_cust_name);
        // The displayed name comes from MainActivity when the view is created, not from the
        // argument read in onCreate.
        mCustName.setText(((MainActivity)getActivity()).getCurrentDeviceCustName());
        mBattery = view.findViewById(R.id.progress_battery);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // tells the host that the monitor view is showing
        mViewLis.onFragmentSetsView(BleProfileServiceReadyActivity.MONITOR_FRAG);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause pairs each registration with one removal,
        // so measurements update the views only while the fragment is resumed.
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
        // Fails with a RuntimeException unless the host implements the listener that onStart uses.
        if (context instanceof OnFragmentSetsViewListener) {
            mViewLis = (OnFragmentSetsViewListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // A missing extra reads as 0, so a broadcast without a value shows 0 for that reading.
            if (MainService.BROADCAST_POWER_MEASUREMENT.equals(action)) {

                int powerValue = intent.getIntExtra(MainService.EXTRA_INSTANT_POWER, 0);
                int rpmValue = intent.getIntExtra(MainService.EXTRA_RPM, 0);
                int torqueValue = intent.getIntExtra(MainService.EXTRA_TORQUE, 0);
                // Arguments are passed in the order power, torque, RPM, which matches
                // updateMonitor's parameters.
                updateMonitor(powerValue, torqueValue, rpmValue);
            }
        }
    };

    /**
     * The filter accepts only the power measurement action, so onReceive sees no other broadcasts.
     */
    private static IntentFilter makeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MainService.BROADCAST_POWER_MEASUREMENT);
        return intentFilter;
    }


    /**
     * Resets all three readings to 0 and leaves the battery bar as it was.
     */
    public void onDeviceDisconnect(){
        mRpmInfo.setText("0");
        mTorqueInfo.setText("0");
        mPowerInfo.setText("0");
    }


    private void updateMonitor(int value, int tValue, int rValue) {
        mPowerInfo.setText(Integer.toString(value));
        mTorqueInfo.setText(Integer.toString(tValue));
        mRpmInfo.setText(Integer.toString(rValue));


    }
    /**
     * ProgressBar clamps the value to its range of 0 to max.
     */
    public void updateBattery(int value){
        mBattery.setProgress(value);

    }

    public interface OnFragmentSetsViewListener {
        void onFragmentSetsView(int resID);
    }
}
