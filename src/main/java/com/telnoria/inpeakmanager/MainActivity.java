/*
 * Hosts the app's main screen: a toolbar and navigation drawer around one content area whose
 * fragment is swapped by replace transactions tagged "home", "devices" or "monitor". The index in
 * mCurrentFragment is saved across recreation and restored in onCreateView. That index also
 * decides whether Back leaves the activity or returns home. Device commands such as calibration,
 * adaptation, software queries and bootloader entry are forwarded to the service binder received
 * in onServiceBinded, so they depend on that binding. When the current device already reports a
 * software number, a one-shot Firebase read compares it with the published one and tells the home
 * fragment if an update exists.
 */
package com.telnoria.inpeakmanager;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.telnoria.inpeakmanager.base.MainManager;
import com.telnoria.inpeakmanager.base.MainService;
import com.telnoria.inpeakmanager.fragments.DevicesFragment;
import com.telnoria.inpeakmanager.fragments.InfoDfuDialog;
import com.telnoria.inpeakmanager.fragments.MonitorFragment;
import com.telnoria.inpeakmanager.fragments.MyDeviceFragment;
import com.telnoria.inpeakmanager.fragments.PermissionRationaleFragment;
import com.telnoria.inpeakmanager.profile.BleProfileService;
import com.telnoria.inpeakmanager.profile.BleProfileServiceReadyActivity;
import com.telnoria.inpeakmanager.utility.LSDevice;
import com.telnoria.inpeakmanager.utility.SharedPrefsManager;
import com.telnoria.inpeakmanager.utility.Soft;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.UUID;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.BleManagerCallbacks;
import no.nordicsemi.android.log.ILogSession;

/**
 * The type argument ties the base activity to MainService's binder, which onServiceBinded stores
 * for the device commands below.
 */
public class MainActivity extends BleProfileServiceReadyActivity<MainService.TemplateBinder> implements NavigationView.OnNavigationItemSelectedListener, PermissionRationaleFragment.PermissionDialogListener
{

    /**
     * CURRENT_FRAG is the Bundle key under which onSaveInstanceState stores the fragment index and
     * onCreateView reads it back.
     */
    public static final String MY_DEVICE = "my_device", CURRENT_FRAG = "current_fragment";
    private static final String DEV_CUSTOM_NAME = "dev_custom_name", NEW_SOFT = "newsoft", DEVICES_COUNT = "devs_count", UPDATES = "updates";
    /**
     * Request code attached to the coarse location permission request made in onRequestPermission.
     */
    private static final int REQUEST_PERMISSION_REQ_CODE = 34;
    /**
     * FACEBOOK_URL serves both as the plain web fallback and inside the newer deep link built by
     * getFacebookPageURL; FACEBOOK_PAGE_ID is used only in the older page link.
     */
    public static String FACEBOOK_URL = "https://www.facebook.com/example.page";
    public static String FACEBOOK_PAGE_ID = "example.page";
    /**
     * Index of the shown content fragment, compared against the base class's fragment constants;
     * it is the value saved on recreation and checked by onBackPressed.
     */
    private int mCurrentFragment;
    private BleManager<BleManagerCallbacks> mManager;
    private ILogSession mLogSession;
    /**
     * Assigned only in onServiceBinded; calibrate, askForSoftNumber, adoptRPM and toBootloader all
     * call through it.
     */
    private MainService.TemplateBinder mBinder;
    private NavigationView mNavigationView;

    public Context getActivity()
    {
        return this;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState, @Nullable PersistableBundle persistentState)
    {
        super.onCreate(savedInstanceState, persistentState);
    }

    @Override
    protected void onCreateView(Bundle savedInstanceState)
    {
        // Because setContentView is overridden, this call also builds the toolbar and drawer
        // before setAppVersion looks up views in the same layout.
        setContentView(R.layout.activity_main);
        setAppVersion();
        // The update check runs only if a current device with a known software number exists when
        // the view is created; its result goes to the fragment tagged "home".
        if (mCurrentDevice != null && mCurrentDevice.getSoftNumber() != null)
            checkForUpdates(mCurrentDevice.getSoftNumber());

        Fragment fr;
        String tag;
        // The saved index picks the fragment and its tag.
        if (savedInstanceState != null)
            fr = getFragment(mCurrentFragment = savedInstanceState.getInt(CURRENT_FRAG));
        else
            fr = getFragment(DEFAULT_FRAG);
        // With no saved state mCurrentFragment is still 0, its field default, so the tag follows
        // that value rather than DEFAULT_FRAG; every index other than DEVICES_FRAG and
        // MONITOR_FRAG, CALIBRATION_FRAG included, is tagged "home".
        tag = mCurrentFragment == DEVICES_FRAG ? "devices" : mCurrentFragment == MONITOR_FRAG ? "monitor" : "home";
        fragmentTransaction(fr, tag);
    }

    private void setAppVersion()
    {
        try
        {
            // Flag 0 requests no extra package details; only versionName is needed, so version
            // "1.4" is shown as "v.1.4".
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;

            TextView appVerTextView = findViewById(R.id.appVersionText);
            appVerTextView.setText("v." + version);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // On failure the version text view keeps whatever the layout gives it.
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Runs on every resume, so the prompt reappears each time the user comes back while both
        // location providers are still off.
        checkCoarseLocationEnabled();
    }

    private void checkCoarseLocationEnabled()
    {
        LocationManager lm = (LocationManager)
                getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        // Each provider is queried in its own try so an exception from one still lets the other be
        // checked; a failed query counts as disabled.
        try
        {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex)
        {
        }
        try
        {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex)
        {
        }

        // The dialog appears only when neither GPS nor network location is on; its single button
        // opens the system location settings screen.
        if (!gps_enabled && !network_enabled)
        {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage(getResources().getString(R.string.location_enable));
            dialog.setPositiveButton(getResources().getString(R.string.open_settings), (dialogInterface, which) ->
            {
                Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(myIntent);
            });
            dialog.show();
        }
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState)
    {

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        // Back exits only from the home fragment; from any other index it first returns home
        // through onNavToMain, so leaving from the devices list takes two presses.
        if (mCurrentFragment == MAIN_FRAG)
            super.onBackPressed();
        else
            onNavToMain();
    }

    /**
     * Called from setContentView, so it runs for every layout set and needs toolbar, drawer_layout
     * and nav_view in that layout.
     */
    protected void onCreateDrawer()
    {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        // Kept so onNavToDevsRequest and onNavToMain can check menu items 1 and 0 when they switch
        // fragments without a menu tap.
        mNavigationView = findViewById(R.id.nav_view);
        mNavigationView.setNavigationItemSelectedListener(this);
        mNavigationView.getMenu().getItem(0).setChecked(true); // default is on first which is home
    }

    @Override
    public void setContentView(int layoutResID)
    {
        super.setContentView(layoutResID);
        // Drawer setup looks up views that exist only after the layout is inflated, so it must
        // follow super.setContentView.
        onCreateDrawer();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Read back in onCreateView so the same fragment is rebuilt after recreation.
        outState.putInt(CURRENT_FRAG, mCurrentFragment);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item)
    {
        int id = item.getItemId();


        Fragment frag = null;
        // Refreshes the cached device from preferences before any fragment is built, so the home
        // screen shows the latest custom name.
        mCurrentDevice = mPrefManager.getCurrentDevice();

        if (id == R.id.nav_home)
        {
            String name = mCurrentDevice == null ? null : mCurrentDevice.getCustomName();
            frag = MyDeviceFragment.newInstance(name, mPrefManager.myDevsCount());
            // onBackPressed treats anything but MAIN_FRAG as away from home. The web, Facebook and
            // help items start other activities and leave the index unchanged.
            mCurrentFragment = MAIN_FRAG;
            fragmentTransaction(frag, "home");
            closeDrawer();
        }
        else if (id == R.id.nav_devices)
        {
            frag = DevicesFragment.newInstance(true);
            mCurrentFragment = DEVICES_FRAG;
            fragmentTransaction(frag, "devices");
            closeDrawer();

        }
        else if (id == R.id.nav_monitor)
        {
            Class fragmentClass = MonitorFragment.class;
            try
            {
                frag = (MonitorFragment) fragmentClass.newInstance();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            mCurrentFragment = MONITOR_FRAG;
            fragmentTransaction(frag, "monitor");
            closeDrawer();

        }
        else if (id == R.id.nav_www)
        {

            String url = "https://vendor.example/";
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);


        }
        else if (id == R.id.nav_fb)
        {

            Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
            // getFacebookPageURL returns an app deep link or the plain web address, depending on
            // whether the Facebook app is installed.
            String facebookUrl = getFacebookPageURL(this);
            facebookIntent.setData(Uri.parse(facebookUrl));
            startActivity(facebookIntent);
        }
        else if (id == R.id.nav_help)
        {

            Intent newIntent = new Intent(this, WelcomeScreen.class);
            startActivity(newIntent);
        }

        // Returning true tells the NavigationView to show the tapped item as selected, for the
        // link and help items as well as the fragment items.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only request code 1 with RESULT_OK is handled; the boolean "dfu_result" extra, false
        // when absent, picks the success or failure message.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK)
        {
            boolean success = data.getBooleanExtra("dfu_result", false);


            if (success)
            {
                // Both outcomes show an InfoDfuDialog under the same "info" tag and differ only in
                // the message string.
                InfoDfuDialog dialog = InfoDfuDialog.getInstance(getString(R.string.dfu_success_dialog));
                dialog.show(getSupportFragmentManager(), "info");
            }
            else
            {
                InfoDfuDialog dialog = InfoDfuDialog.getInstance(getString(R.string.dfu_fail_dialog));
                dialog.show(getSupportFragmentManager(), "info");
            }

        }
    }

    /**
     * Closes the drawer that slides in from the start edge; each in-app fragment choice in the
     * menu calls it after the transaction.
     */
    public void closeDrawer()
    {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
    }

    private void fragmentTransaction(Fragment frag, String tag)
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // replace drops whatever fragment occupies frag_content and no back stack entry is added,
        // so Back is handled only by the index logic in onBackPressed.
        fragmentManager.beginTransaction()
                .replace(R.id.frag_content, frag, tag)
                .commit();
    }

    /**
     * The default branch (DEFAULT_FRAG) re-reads the current device from prefs; the numbered cases use the
     * cached mCurrentDevice.
     */
    private Fragment getFragment(int position)
    {

        Fragment frag;
        String currentName = mCurrentDevice == null ? null : mCurrentDevice.getCustomName();

        switch (position)
        {
            case MAIN_FRAG:
                frag = MyDeviceFragment.newInstance(currentName, mPrefManager.myDevsCount());
                break;
            case DEVICES_FRAG:
                frag = DevicesFragment.newInstance(true);
                break;
            // CALIBRATION_FRAG builds the same home fragment as MAIN_FRAG.
            case CALIBRATION_FRAG:
                frag = MyDeviceFragment.newInstance(currentName, mPrefManager.myDevsCount());
                break;
            case MONITOR_FRAG:
                frag = new MonitorFragment();
                break;
            default:
                //default in this case is home screen
                String name = getCurrentDeviceCustName();
                frag = MyDeviceFragment.newInstance(name, mPrefManager.myDevsCount());
                break;
        }

        return frag;
    }

    @Override
    public void calibrate()
    {
        // mBinder exists only after onServiceBinded, so this and the other forwarded commands rely
        // on the service binding being complete.
        mBinder.performCalibration();
    }

    @Override
    public void askForSoftNumber()
    {
        mBinder.askForSoft();
    }

    @Override
    public void adoptRPM()
    {
        mBinder.performAdaptation();
    }


    @Override
    protected void setDefaultUI()
    {

    }

    @Override
    protected void onServiceBinded(MainService.TemplateBinder binder)
    {
        mBinder = binder;
    }

    @Override
    protected void onServiceUnbinded()
    {

    }

    @Override
    protected int getLoggerProfileTitle()
    {
        return R.string.about;
    }

    @Override
    protected int getAboutTextId()
    {
        return R.string.about;
    }

    @Override
    protected int getDefaultDeviceName()
    {
        return R.string.default_name;
    }

    @Override
    protected UUID getFilterUUID()
    {
        return MainManager.CYCLING_POWER_SERVICE_UUID;
    }

    @Override
    protected void checkSoft()
    {
        // The base class's software check is answered by asking the bound service for the device's
        // software number.
        askForSoftNumber();
    }

    @Override
    protected Class<? extends BleProfileService> getServiceClass()
    {
        return MainService.class;
    }

    @Override
    public void onServicesDiscovered(BluetoothDevice device, boolean optionalServicesFound)
    {

    }

    public LSDevice getCurrentDevice()
    {
        return mCurrentDevice;
    }


    @Override
    public void onNavToDevsRequest()
    {
        Fragment frag = DevicesFragment.newInstance(true);
        mCurrentFragment = DEVICES_FRAG;
        fragmentTransaction(frag, "devices");
        // Item 1 is checked so the drawer highlight matches the devices fragment opened from code
        // rather than from the menu.
        mNavigationView.getMenu().getItem(1).setChecked(true);
    }

    public void onNavToMain()
    {
        // getCurrentDeviceCustName reloads the device from preferences, so the home screen gets
        // the latest name and device count.
        Fragment frag = MyDeviceFragment.newInstance(getCurrentDeviceCustName(), mPrefManager.myDevsCount());
        mCurrentFragment = MAIN_FRAG;
        fragmentTransaction(frag, "home");
        mNavigationView.getMenu().getItem(0).setChecked(true);

    }

    public String getCurrentDeviceCustName()
    {
        // Side effect: replaces the cached mCurrentDevice with the one in preferences, which
        // getCurrentDevice and updateCurrentDeviceSoftNumber then see.
        mCurrentDevice = mPrefManager.getCurrentDevice();
        return mCurrentDevice == null ? null : mCurrentDevice.getCustomName();
    }

    public SharedPrefsManager getSharedPrefManager()
    {
        return mPrefManager;
    }


    private void checkForUpdates(String softNumber)
    {

        if (softNumber != null)
        {
            // Reads the single published record at updates/newsoft from the default Firebase
            // database.
            DatabaseReference ref = FirebaseDatabase.getInstance().getReference()
                    .child("updates")
                    .child("newsoft");


            // A single-value listener fires once with the current data and then detaches; later
            // changes are not received.
            ref.addListenerForSingleValueEvent(new ValueEventListener()
            {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot)
                {

                    Soft newSoft = dataSnapshot.getValue(Soft.class);


                    if (newSoft != null)
                    {

                        // Only when isNewVersion reports the published number as newer than the
                        // device's is the home fragment told.
                        if (Soft.isNewVersion(softNumber, newSoft.getNumber()))
                        {
                            // Every fragment this class adds under "home" is a MyDeviceFragment,
                            // so the cast holds; if another fragment is showing the lookup returns
                            // null and the result is dropped.
                            MyDeviceFragment frag = (MyDeviceFragment)
                                    getSupportFragmentManager().findFragmentByTag("home");
                            if (frag != null)
                                frag.devNeedUpdates();

                        }
                    }


                }

                // A cancelled or denied read is ignored, so no update notice is raised.
                @Override
                public void onCancelled(DatabaseError databaseError)
                {

                }
            });
        }

    }

    public void updateCurrentDeviceSoftNumber(String softNum)
    {
        // Changes the cached device object; getCurrentDeviceCustName and onNavigationItemSelected
        // later reload mCurrentDevice from preferences, replacing this object.
        mCurrentDevice.setSoftNumber(softNum);
    }

    public boolean isOnline()
    {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // No active network gives null and counts as offline, as does a network that is present
        // but not connected.
        return netInfo != null && netInfo.isConnected();
    }


    public FirebaseAuth getAuth()
    {
        return mAuth;
    }


    public String getFacebookPageURL(Context context)
    {
        PackageManager packageManager = context.getPackageManager();
        try
        {
            // Throws NameNotFoundException when the Facebook app is not installed, which selects
            // the plain web address below.
            int versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;
            // Installed versions at or above this version code get the facewebmodal link wrapping
            // the full page URL; lower ones get the page-id link.
            if (versionCode >= 3002850)
            { //newer versions of fb app
                return "fb://facewebmodal/f?href=" + FACEBOOK_URL;
            }
            else
            { //older versions of fb app
                return "fb://page/" + FACEBOOK_PAGE_ID;
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return FACEBOOK_URL; //normal web url
        }
    }

    @Override
    protected void toBootloader()
    {
        // Forwarded to the bound service, like the other device commands.
        mBinder.toBootloader();
    }

    @Override
    public void onRequestPermission(String permission)
    {
        // Runtime permission requests exist only from API 23; on earlier versions the install-time
        // grant applies and nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            requestPermissions(new String[]{
                    android.Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_PERMISSION_REQ_CODE);
    }


}
