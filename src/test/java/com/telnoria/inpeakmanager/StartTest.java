/*
 * Drives the app through its start-up and main screen on Robolectric. Each test opens activities
 * through the shared host, advances the main looper by fixed milliseconds, and then checks which
 * activity is on top, which fragment tag is present or which intent left the app. The pumped times
 * bound the splash delays, so a changed delay in the app means changed waits here. Intents sent
 * outside the app are read back through lastOutside, which takes the newest one.
 */
package com.telnoria.inpeakmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends HostedCase {

    @Test
    public void splashLeadsToWelcomeOnTheFirstRunAndToMainLater() {
        Activity splash = host.launch();
        // Back is pressed at once, and the checks after 2100 ms show that it neither finishes the
        // splash nor cuts its wait short.
        splash.onBackPressed();
        // The first-run wait lies between 2100 and 2300 ms: the splash is still on top here, and
        // the welcome screen is up only after 200 ms more.
        host.pump(2100);
        assertSame(splash, host.top());
        assertFalse(splash.isFinishing());
        host.pump(200);
        assertTrue(host.top() instanceof WelcomeScreen);
        click(host.top().findViewById(R.id.welcome_btn_start));
        // On the first run the start button leads straight into the main screen.
        assertTrue(host.top() instanceof MainActivity);

        // A second launch no longer takes the first-run path, and its wait lies between 1100 and
        // 1300 ms, which is why openMain pumps 1300.
        host.leave();
        host.launch();
        host.pump(1100);
        assertTrue(host.top() instanceof SplashscreenActivity);
        host.pump(200);
        assertTrue(host.top() instanceof MainActivity);
    }

    @Test
    public void helpReturnsToTheOpenMainScreen() {
        MainActivity main = openMain(false);
        navigate(R.id.nav_help);
        assertTrue(host.top() instanceof WelcomeScreen);
        click(host.top().findViewById(R.id.welcome_btn_start));
        // assertSame shows that closing the welcome screen uncovers the existing main activity
        // rather than starting another one.
        assertSame(main, host.top());
    }

    @Test
    public void drawerSwitchesSectionsAndBackReturnsHome() {
        MainActivity main = openMain(true);
        // The drawer header shows the app version as v.1.0.
        assertEquals("v.1.0", text(main.findViewById(R.id.drawer_layout), R.id.appVersionText));
        assertNotNull(main.getSupportActionBar());
        navigate(R.id.nav_devices);
        assertNotNull(fragment("devices"));
        // Back from a section returns to the home fragment, and back from home finishes the
        // activity.
        main.onBackPressed();
        host.pump(100);
        assertNotNull(fragment("home"));
        navigate(R.id.nav_monitor);
        assertNotNull(fragment("monitor"));
        main.onBackPressed();
        host.pump(100);
        assertNotNull(fragment("home"));
        main.onBackPressed();
        host.pump(100);
        assertTrue(main.isFinishing());
    }

    @Test
    public void sectionSurvivesRecreation() {
        // Marks the first run as done, as openMain does, but the activity is built through a
        // controller because only the controller can recreate it.
        host.app.getSharedPreferences(SplashscreenActivity.FIRST_RUN, 0).edit()
                .putBoolean(SplashscreenActivity.FIRST, false).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        NavigationView nav = controller.get().findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_devices, 0);
        host.pump(100);
        // After recreation the devices fragment is found again by its tag, and back still leads
        // home.
        controller.recreate();
        host.pump(100);
        assertNotNull(controller.get().getSupportFragmentManager().findFragmentByTag("devices"));
        controller.get().onBackPressed();
        host.pump(100);
        assertNotNull(controller.get().getSupportFragmentManager().findFragmentByTag("home"));
    }

    @Test
    public void linksOpenTheVendorPageAndFacebook() {
        openMain(false);
        navigate(R.id.nav_www);
        // Without the social app installed, both drawer links open as plain web addresses.
        assertEquals("https://vendor.example/", lastOutside().getDataString());
        navigate(R.id.nav_fb);
        assertEquals(MainActivity.FACEBOOK_URL, lastOutside().getDataString());

        // Once a package of that name is installed, with this version code, the second link
        // switches to the app's own URI scheme and carries the web address as its href.
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        facebook.versionCode = 3002850;
        facebook.applicationInfo = new ApplicationInfo();
        facebook.applicationInfo.packageName = facebook.packageName;
        shadowOf(host.app.getPackageManager()).installPackage(facebook);
        navigate(R.id.nav_fb);
        assertEquals("fb://facewebmodal/f?href=" + MainActivity.FACEBOOK_URL, lastOutside().getDataString());
    }

    @Test
    public void locationOffAsksToOpenItsSettings() {
        LocationManager location = host.app.getSystemService(LocationManager.class);
        // With both location providers off, opening the main screen shows an alert whose positive
        // button opens the location settings.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        openMain(false);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, lastOutside().getAction());
    }

    @Test
    public void bluetoothLeMissingClosesAndBluetoothOffAsksToTurnItOn() {
        // A disabled adapter makes the main screen ask for Bluetooth to be turned on, and the
        // screen keeps running.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity main = openMain(false);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, lastOutside().getAction());
        assertFalse(main.isFinishing());

        host.leave();
        // Without the Bluetooth LE feature, the relaunch shows the no_ble toast and never reaches
        // the main screen.
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        host.launch();
        host.pump(1300);
        assertEquals(host.app.getString(R.string.no_ble), ShadowToast.getTextOfLatestToast());
        assertFalse(host.top() instanceof MainActivity);
    }

    /**
     * The host collects intents sent outside the app in order; this returns the newest one and
     * throws if none was sent.
     */
    private Intent lastOutside() {
        List<Intent> outside = host.outside;
        return outside.get(outside.size() - 1);
    }
}
