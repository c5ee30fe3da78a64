/*
 * Shows a dialog that starts adoption on the connected device and counts down while it runs. The
 * start button works only when MainActivity reports a connection; it then calls the host's
 * adoptRPM and posts clockThread on a main-looper handler. Each tick lowers mClockTime, calls
 * MainActivity.onConnectSwitch two seconds in and again at zero, then stops. The host must
 * implement OnDeviceInteractionListener, and onDetach removes pending ticks.
 */
package com.telnoria.inpeakmanager.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telnoria.inpeakmanager.MainActivity;
import com.telnoria.inpeakmanager.R;

public class AdoptRPMFragment extends DialogFragment {

    public static String DEV = "dev";
    /**
     * Countdown length in seconds; the first connection switch happens when the count reaches this
     * value minus 2.
     */
    public static int ADOPTIING_TIME = 10;

    private OnDeviceInteractionListener mListener;
    private Button mStartAdoptButton;
    private ImageView mCrankAvd;
    private Button mCloseButton;
    private ProgressBar mProgressBar;
    private TextView mAdoptingInfo;
    private TextView mClock;

    /**
     * Seconds left in the countdown; it is reset to ADOPTIING_TIME only when the dialog is
     * created.
     */
    private int mClockTime;
    private Handler mHandler;

    public static AdoptRPMFragment getInstance() {
        AdoptRPMFragment fragment = new AdoptRPMFragment();
        return fragment;
    }

    public AdoptRPMFragment() {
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
                .inflate(R.layout.fragment_adoptrpm, null);

        mStartAdoptButton = dialogView.findViewById(R.id.adopt_rpm_btn);
        mCloseButton = dialogView.findViewById(R.id.rpm_close);
        mAdoptingInfo = dialogView.findViewById(R.id.rpm_info);
        mClock = dialogView.findViewById(R.id.rpm_clock);
        mProgressBar = dialogView.findViewById(R.id.rpm_progressbar);
        mCrankAvd = dialogView.findViewById(R.id.rpm_img_crank);

        mClockTime = ADOPTIING_TIME;
        // Uses the main looper so ticks run on the UI thread and may update views.
        mHandler = new Handler(Looper.getMainLooper());

        AlertDialog dialog = builder.setView(dialogView).create();

        mStartAdoptButton.setOnClickListener(view -> {

            ((Animatable) mStartAdoptButton.getBackground()).start();

            // The host activity must be a MainActivity, because it is cast without a check.
            if (((MainActivity) getActivity()).isDeviceConnected()) {
                mProgressBar.setIndeterminate(true);
                mStartAdoptButton.setEnabled(false);
                mClock.setVisibility(View.VISIBLE);
                ((Animatable) mCrankAvd.getDrawable()).start();
                mListener.adoptRPM();
                mAdoptingInfo.setText(getResources().getString(R.string.info3_rpm_frag));
                mClock.setText(""+ADOPTIING_TIME);
                // The first tick runs one second after the start, so the shown count goes 10, 9, 8
                // and so on.
                mHandler.postDelayed(clockThread, 1000);
            } else {
                mClock.setTextColor(Color.RED);
                mClock.setText(getString(R.string.content_result_error_calibrate_frag));
            }
        });

        mCloseButton.setOnClickListener(view -> {
            view.setEnabled(false);
            ((Animatable) mCloseButton.getBackground()).start();
            dialog.dismiss();
        });

        return dialog;
    }

    // Counts down once per second; toggles the connection two seconds in and again at the end
    public Runnable clockThread = new Runnable() {
        @Override
        public void run() {
            mClockTime --;
            if(mClock != null) {
                mClock.setText(""+mClockTime);
            }
            if(mClockTime == ADOPTIING_TIME - 2){
                if(getActivity() != null){
                    ((MainActivity) getActivity()).onConnectSwitch();
                }
            }
            // It reposts itself only while time is left, so the chain ends by itself at zero.
            if(mClockTime > 0) {
                mHandler.postDelayed(this, 1000);
            }else{
                if(getActivity() != null){
                    ((MainActivity) getActivity()).onConnectSwitch();
                }
                mAdoptingInfo.setText(getResources().getString(R.string.info4_rpm_frag));
                mProgressBar.setIndeterminate(false);
            }
        }
    };


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the listener throws, so mListener is
        // non-null while attached.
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
        // Removing pending ticks stops the runnable from running after the fragment leaves its
        // activity.
        mHandler.removeCallbacks(clockThread);
    }

    public interface OnDeviceInteractionListener {
        void adoptRPM();
    }
}
