/*
 * Runs a firmware update on the connected crank and reports the outcome to its caller. onCreate
 * registers the DFU progress listener and binds the already running MainService. Once bound, the
 * connection callback switches the crank to its bootloader and starts DfuService with the firmware
 * zip. Progress callbacks then drive the bar and the percentage text, and completion, abort or
 * error each end the screen through finishWithResult. onDestroy undoes both the registration and
 * the binding.
 */
package com.telnoria.inpeakmanager;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telnoria.inpeakmanager.base.MainService;

import java.io.File;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

/**
 * Firmware update screen. It binds the running MainService, sends the crank to its bootloader and
 * updates it with the downloaded file through DfuService. It finishes with RESULT_OK and the
 * boolean extra "dfu_result".
 */
public class DfuActivity extends AppCompatActivity
{
    private ProgressBar mProgressBar;
    private TextView mInfoProgress;

    /**
     * The device address and name come from the binder, so MainService must still hold the crank
     * when this activity binds. The bootloader command is sent before DfuService is started.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            MainService.TemplateBinder binder = (MainService.TemplateBinder) service;
            binder.toBootloader();

            // UpdateFragment downloads the firmware to this file.
            File file = new File(getFilesDir(), "powercrank_newsoft");
            new DfuServiceInitiator(binder.getBluetoothDevice().getAddress())
                    .setDeviceName(binder.getDeviceName())
                    .setZip(file.getPath())
                    .start(DfuActivity.this, DfuService.class);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {

        }
    };

    /**
     * DfuServiceListenerHelper delivers DfuService's reports here. Completion, abort and error
     * each close the screen with a result.
     */
    private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter()
    {
        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal)
        {
            mProgressBar.setProgress(percent);
            mInfoProgress.setText(getString(R.string.dfu_info_progress, percent));
        }

        @Override
        public void onDfuCompleted(String deviceAddress)
        {
            finishWithResult(true);
        }

        @Override
        public void onDfuAborted(String deviceAddress)
        {
            finishWithResult(false);
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message)
        {
            finishWithResult(false);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dfu);

        mProgressBar = findViewById(R.id.dfu_progressbar);
        mInfoProgress = findViewById(R.id.dfu_info_progress);

        // The library's notification needs its channel from Android 8 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            DfuServiceInitiator.createDfuNotificationChannel(this);
        // The listener is registered before binding, so it is in place before the connection
        // callback starts DfuService.
        DfuServiceListenerHelper.registerProgressListener(this, mDfuProgressListener);
        // The caller kept MainService running, so flag 0 binds to it without creating one.
        bindService(new Intent(this, MainService.class), mServiceConnection, 0);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        DfuServiceListenerHelper.unregisterProgressListener(this, mDfuProgressListener);
        // Matches the bindService call in onCreate. The listener is dropped just before it, so
        // later reports no longer reach this destroyed screen.
        unbindService(mServiceConnection);
    }

    /**
     * RESULT_OK is set in every case. Callers tell success from failure only by dfu_result, which
     * is true after onDfuCompleted and false after an abort or an error.
     */
    private void finishWithResult(boolean success)
    {
        Intent intent = new Intent();
        intent.putExtra("dfu_result", success);
        setResult(RESULT_OK, intent);
        finish();
    }
}
