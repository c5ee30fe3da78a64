/*
 * Robolectric tests that drive MainActivity against host.crank through connecting, the home and
 * monitor values, calibration, cadence adoption, revision reading and the notification's
 * disconnect action. Each test opens MainActivity with or without a saved crank through openMain
 * and acts through clicks on real views. It advances time with host.pump, then checks view texts,
 * visibilities, drawable levels, stored preferences and the crank's own state.
 */
package com.telnoria.inpeakmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.telnoria.inpeakmanager.base.MainService;
import com.telnoria.inpeakmanager.crank.PowerCrank;
import com.telnoria.inpeakmanager.fragments.CalibrateFragment;
import com.telnoria.inpeakmanager.utility.SharedPrefsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest extends HostedCase {

    @Test
    public void homeWithoutACrankLeadsToTheDevicesSection() {
        MainActivity main = openMain(false);
        click(main.findViewById(R.id.main_btn_empty));
        assertNotNull(fragment("devices"));
    }

    @Test
    public void switchConnectsThroughTheServiceAndHomeShowsTheCrankAndItsBattery() {
        MainActivity main = openMain(true);
        View home = main.findViewById(R.id.my_dev_frag);
        assertEquals("My crank", text(home, R.id.info_dev_cust_name));
        assertEquals(PowerCrank.NAME, text(home, R.id.info_device_name));
        assertEquals(View.GONE, main.findViewById(R.id.main_btn_calibrate).getVisibility());

        main.findViewById(R.id.switch_connect).performClick();
        assertEquals(main.getString(R.string.connecting), text(main.findViewById(R.id.toolbar), R.id.info_connect_switch));
        // The switch first shows the connecting text. After 1.5 s of pumping, the link is up, the
        // calibrate button is visible, and the battery shows 80% both as text and as the battery
        // drawable's level.
        host.pump(1500);
        assertTrue(host.crank.isConnected());
        assertEquals(main.getString(R.string.disconnect), text(main.findViewById(R.id.toolbar), R.id.info_connect_switch));
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_btn_calibrate).getVisibility());
        assertEquals("80%", text(home, R.id.info_battery_percent));
        assertEquals(80, ((ImageView) main.findViewById(R.id.img_battery)).getDrawable().getLevel());

        toggleConnection();
        assertFalse(host.crank.isConnected());
        // Switching off must also end MainService itself, not only the link, and hide the
        // calibrate button again.
        assertNull(host.service(MainService.class));
        assertEquals(main.getString(R.string.connect), text(main.findViewById(R.id.toolbar), R.id.info_connect_switch));
        assertEquals(View.GONE, main.findViewById(R.id.main_btn_calibrate).getVisibility());
    }

    @Test
    public void failedAttemptShowsTheCrankHint() {
        MainActivity main = openMain(true);
        host.crank.setInRange(false);
        toggleConnection();
        // With the crank out of range, 36 s of pumping lets the attempt fail and the hint text
        // appear somewhere in the window.
        host.pump(36000);
        assertTrue(shows(main.getWindow().getDecorView(), main.getString(R.string.spinnig_crank_notification)));
    }

    @Test
    public void monitorShowsLiveValuesAndBatteryAndZerosOnDisconnect() {
        MainActivity main = openMain(true);
        // pedal(90, 250) is set before connecting, so the monitor receives 250 W and about 90 rpm.
        // The cadence check allows a difference of 1.
        host.crank.pedal(90, 250);
        toggleConnection();
        navigate(R.id.nav_monitor);
        host.pump(3000);
        View monitor = fragment("monitor").getView();
        assertEquals("250", text(monitor, R.id.monitor_info_power));
        assertEquals(90, Integer.parseInt(text(monitor, R.id.monitor_info_rpm)), 1);
        assertNotEquals("0", text(monitor, R.id.monitor_info_torque));
        assertEquals(80, ((ProgressBar) monitor.findViewById(R.id.progress_battery)).getProgress());
        // A battery change while connected must reach the monitor's bar within 100 ms of pumping.
        host.crank.setBattery(55);
        host.pump(100);
        assertEquals(55, ((ProgressBar) monitor.findViewById(R.id.progress_battery)).getProgress());

        toggleConnection();
        // Disconnecting resets the live power and cadence to 0 rather than leaving the last
        // values.
        assertEquals("0", text(monitor, R.id.monitor_info_power));
        assertEquals("0", text(monitor, R.id.monitor_info_rpm));
    }

    @Test
    public void calibrationNeedsTheConnectionAndShowsTheSignedResult() throws Exception {
        MainActivity main = openMain(true);
        CalibrateFragment.getInstance().show(main.getSupportFragmentManager(), "test");
        host.pump(100);
        // This first tap happens without a connection and must give the error text. The dialog is
        // then dismissed before the connected run.
        click(dialog("test").findViewById(R.id.calibrate_btn));
        assertEquals(main.getString(R.string.content_result_error_calibrate_frag), text(dialog("test"), R.id.calibrate_info_value));
        dialog("test").dismiss();

        host.crank.setCalibrationOffset(-2);
        Dialog dialog = calibrate(main);
        Thread.sleep(700);
        host.pump(300);
        assertEquals(main.getString(R.string.content_result_ok_calibrate_frag), text(dialog, R.id.calibrate_info));
        // The crank's offset of -2 must come back with its sign in the formatted value. After a
        // further 4 s the dialog closes by itself.
        assertEquals(main.getString(R.string.content_result_value_calibrate_frag, -2), text(dialog, R.id.calibrate_info_value));
        host.pump(4000);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void calibrationWithoutAnAnswerReportsAnErrorAfterSeventeenSeconds() {
        MainActivity main = openMain(true);
        Dialog dialog = calibrate(main);
        host.crank.setInRange(false);
        // At 16 s the value is still empty, and at 17 s the error is shown, which pins the timeout
        // between those two points.
        host.pump(16000);
        assertEquals("", text(dialog, R.id.calibrate_info_value));
        host.pump(1000);
        assertEquals(main.getString(R.string.content_error_update_frag), text(dialog, R.id.calibrate_info_value));
    }

    @Test
    public void adoptionSendsItsCommandAndSwitchesTheConnectionDuringTheCountdown() {
        MainActivity main = openMain(true);
        toggleConnection();
        click(main.findViewById(R.id.main_btn_rpm));
        Dialog dialog = dialog("rpm");
        click(dialog.findViewById(R.id.adopt_rpm_btn));
        // The adopt button's command is checked as the last entry in host.crank.commands, so it
        // must be sent after any other command.
        assertArrayEquals(new byte[]{0x0C, 0, 0, 0}, host.crank.commands.get(host.crank.commands.size() - 1));
        // The countdown starts at 10 and drops by one per second: 8 after 2 s, 0 after 10 s. The
        // link is down during the countdown and is back 1.5 s after it ends.
        assertEquals("10", text(dialog, R.id.rpm_clock));
        host.pump(2000);
        assertEquals("8", text(dialog, R.id.rpm_clock));
        assertFalse(host.crank.isConnected());
        host.pump(8000);
        assertEquals("0", text(dialog, R.id.rpm_clock));
        assertEquals(main.getString(R.string.info4_rpm_frag), text(dialog, R.id.rpm_info));
        host.pump(1500);
        assertTrue(host.crank.isConnected());

        // a countdown whose dialog is closed ends with it
        click(dialog.findViewById(R.id.rpm_close));
        click(main.findViewById(R.id.main_btn_rpm));
        click(dialog("rpm").findViewById(R.id.adopt_rpm_btn));
        click(dialog("rpm").findViewById(R.id.rpm_close));
        host.pump(10000);
        assertNull(fragment("rpm"));
    }

    @Test
    public void revisionIsReadOnConnectingAndSavedWithTheCrank() {
        MainActivity main = openMain(true);
        toggleConnection();
        // Connecting alone stores the crank's revision 1.28 in the current saved device, and the
        // devices list shows it.
        assertEquals("1.28", new SharedPrefsManager(host.app).getCurrentDevice().getSoftNumber());
        navigate(R.id.nav_devices);
        assertEquals("1.28", text(fragment("devices").getView(), R.id.row_my_dev_soft));
    }

    @Test
    public void notificationDisconnectsWhileNoScreenIsBound() throws Exception {
        MainActivity main = openMain(true);
        toggleConnection();
        // Flagging the DFU move before host.leave keeps the connection alive while no screen is
        // bound. The first notification action then disconnects, ends MainService and removes
        // every notification.
        main.setIsGoingToDFU(true);
        host.leave();
        assertTrue(host.crank.isConnected());
        NotificationManager manager = host.app.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        notification.actions[0].actionIntent.send();
        host.pump(500);
        assertFalse(host.crank.isConnected());
        assertNull(host.service(MainService.class));
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    /** Connects, opens home's calibration dialog and taps its button. */
    private Dialog calibrate(MainActivity main) {
        toggleConnection();
        click(main.findViewById(R.id.main_btn_calibrate));
        // The calibration dialog opened from home is looked up under the tag test.
        Dialog dialog = dialog("test");
        click(dialog.findViewById(R.id.calibrate_btn));
        return dialog;
    }
}
