/*
 * A bound BLE service that creates MainManager, passes binder commands to it, and turns its
 * callbacks into local broadcasts. The three broadcasts carry power data, calibration results and
 * the software number. While no screen is bound, it posts a notification that can open
 * MainActivity or send a disconnect broadcast. The disconnect broadcast is caught by a receiver
 * that is registered in onCreate and unregistered in onDestroy. That receiver disconnects the
 * device, or stops the service if nothing is connected.
 */
package com.telnoria.inpeakmanager.base;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.telnoria.inpeakmanager.MainActivity;
import com.telnoria.inpeakmanager.R;
import com.telnoria.inpeakmanager.parser.ParsedPowerData;
import com.telnoria.inpeakmanager.profile.BleProfileService;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.log.Logger;

/**
 * Service that sends measurements, calibration results and software revision number
 * as local broadcasts.
 */

public class MainService extends BleProfileService implements MainManagerCallbacks{

    /**
     * The disconnect notification action sends this string, and the receiver filter in onCreate
     * listens for the same string.
     */
    private static final String ACTION_DISCONNECT = "no.nordicsemi.android.nrftoolbox.template.ACTION_DISCONNECT";
    /**
     * The same id is used to post and to cancel, so there is at most one such notification, and a
     * new one replaces the old.
     */
    private static final int NOTIFICATION_ID = 864;
    private static final int OPEN_ACTIVITY_REQ = 0;
    private static final int DISCONNECT_REQ =1;
    private static final String CHANNEL_ID = "connection";

    /**
     * These are sent through LocalBroadcastManager, so receivers must register with it to get
     * them.
     */
    public static final String BROADCAST_POWER_MEASUREMENT = "com.telnoria.inpeakmanager.BROADCAST_MEASUREMENT";
    public static final String BROADCAST_SOFT_NUMBER = "com.telnoria.inpeakmanager.SOFT_NUMBER";
    public static final String BROADCAST_CALIBRATE = "com.telnoria.inpeakmanager.CALIBRATE";
    /**
     * The three extras of BROADCAST_POWER_MEASUREMENT.
     */
    public static final String EXTRA_INSTANT_POWER = "com.telnoria.inpeakmanager.EXTRA_INSTANT_POWER";
    public static final String EXTRA_RPM = "com.telnoria.inpeakmanager.EXTRA_RPM";
    public static final String EXTRA_TORQUE = "com.telnoria.inpeakmanager.EXTRA_TORQUE";
    /**
     * EXTRA_VALUE and EXTRA_OK go with BROADCAST_CALIBRATE, and EXTRA_NUMBER goes with
     * BROADCAST_SOFT_NUMBER.
     */
    public static final String EXTRA_VALUE = "com.telnoria.inpeakmanager.EXTRA_VALUE";
    public static final String EXTRA_OK = "com.telnoria.inpeakmanager.EXTRA_OK";
    public static final String EXTRA_NUMBER = "com.telnoria.inpeakmanager.SOFT";

    /**
     * Main manager reference - controls whole lifecycle of services
     */
    private MainManager mManager;

    /**
     * Binder returned to bound clients
     */
    private final LocalBinder mBinder = new TemplateBinder();

    /**
     * Binder exposing the device commands
     */
    public class TemplateBinder extends LocalBinder
    {

        /**
         * That 'metod' provide IN Peak calibration request by uses manager service
         */
        public void performCalibration()
        {
            // mManager is assigned only in initializeManager, so these commands depend on it
            // having run. Calibration enables control point indications and writes the command 500
            // ms later. Its result comes back through onCalibrateValueReceived.
            mManager.calibrate();
        }

        /**
         * Ask for software revision number
         */
        public void askForSoft()
        {
            // Reads the software revision. The text comes back through onSoftNumberReceive as
            // BROADCAST_SOFT_NUMBER.
            mManager.askForSoftNumber();
        }

        /**
         * Performs adaptation of various revolutions data
         */
        public void performAdaptation()
        {
            // Writes to the custom characteristic, and does nothing if the device has none.
            mManager.adopt();
        }

        /**
         * Performs rebooting to bootloader mode, so that device can be updated
         */
        public void toBootloader()
        {
            // Uses the same custom characteristic as adoption, but writes a different command.
            mManager.toBootloader();
        }
    }


    @Override
    protected LocalBinder getBinder() {
        // Always returns the one TemplateBinder, so bound clients can cast to it to reach the
        // device commands.
        return mBinder;
    }

    @Override
    protected BleManager<MainManagerCallbacks> initializeManager() {
        // Kept here so the binder commands can reach the manager.
        mManager = new MainManager(this);
        return mManager;
    }

    /**
     * Broadcast receiver that listen on actions - if disconnect action is received
     * the device is disconnected or the service is stopped.
     */
    private final BroadcastReceiver mDisconnectActionBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            Logger.i(getLogSession(), "[Notification] Disconnect action pressed");
            // When connected, the device is disconnected. Otherwise there is no link to close, so
            // the service stops itself.
            if (isConnected())
                getBinder().disconnect();
            else
                stopSelf();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        final IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_DISCONNECT);
        registerReceiver(mDisconnectActionBroadcastReceiver, filter);

    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate. The notification is removed as well, so it does
        // not outlive the service.
        unregisterReceiver(mDisconnectActionBroadcastReceiver);
        cancelNotification();

        super.onDestroy();
    }


    /**
     * A screen is bound again, so the notification is removed.
     */
    @Override
    protected void onRebind() {
        // A screen is bound again, so the notification is removed.
        cancelNotification();
    }

    /**
     * No screen is bound, so the notification offers to open the app or to disconnect.
     */
    @Override
    protected void onUnbind() {
        // No screen is bound, so the notification offers to open the app or to disconnect.
        createNotification();
    }

    private void createNotification() {
        final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O, so the channel is created only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.service_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }

        final Intent openIntent = new Intent(this, MainActivity.class);
        final PendingIntent openAction = PendingIntent.getActivity(this, OPEN_ACTIVITY_REQ, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // setPackage limits the disconnect broadcast to this app, which matches the receiver
        // registered in onCreate.
        final Intent disconnectIntent = new Intent(ACTION_DISCONNECT);
        disconnectIntent.setPackage(getPackageName());
        final PendingIntent disconnectAction = PendingIntent.getBroadcast(this, DISCONNECT_REQ, disconnectIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The text names the connected device through the binder. The action button fires
        // disconnectAction.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.service_notification_text, getBinder().getDeviceName()))
                .setContentIntent(openAction)
                .addAction(R.drawable.ic_launcher, getString(R.string.service_notification_disconnect), disconnectAction);
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    private void cancelNotification() {
        final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(NOTIFICATION_ID);
    }


    @Override
    public void onSampleValueReceived(ParsedPowerData data) {

        final Intent intent = new Intent(BROADCAST_POWER_MEASUREMENT);
        // RPM has already been held at zero or above by the manager before this callback.
        intent.putExtra(EXTRA_INSTANT_POWER, data.getInstantPower());
        intent.putExtra(EXTRA_RPM, data.getmRPM());
        intent.putExtra(EXTRA_TORQUE, data.getAccumulatedTorque());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        if(!mBinded)
        {

        }


    }

    @Override
    public void onCalibrateValueReceived(boolean ok, int value) {
        final Intent intent = new Intent(BROADCAST_CALIBRATE);
        intent.putExtra(EXTRA_OK, ok);
        // value is the signed calibration number decoded by the manager, and ok is true only when
        // the device's result code is 1.
        intent.putExtra(EXTRA_VALUE, value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        if(!mBinded)
        {

        }



    }

    @Override
    public void onSoftNumberReceive(String number) {
        final Intent intent = new Intent(BROADCAST_SOFT_NUMBER);
        intent.putExtra(EXTRA_NUMBER, number);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        if(!mBinded)
        {

        }
    }
}
