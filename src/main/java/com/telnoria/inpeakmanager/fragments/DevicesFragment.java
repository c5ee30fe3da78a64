/*
 * Shows the user's saved devices next to a Bluetooth LE scan for new ones, and lets the user add,
 * rename, delete or select a current device. Saved devices and the current one are read from
 * SharedPrefsManager. The dialog fragments report edits back through onButtonSaveClicked,
 * onDeleteDevice and onCurrentDeviceChanged; each change is written to preferences and then reread
 * into the adapter. A scan starts from the scan button, or in onStart when the fragment was
 * created with startScan true, and keeps only advertisements with the POWER_CRANK service. It
 * stops after SCAN_DURATION, on a second tap, on a list tap, or when the fragment pauses or stops.
 */
package com.telnoria.inpeakmanager.fragments;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Animatable;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.support.transition.TransitionManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.telnoria.inpeakmanager.MainActivity;
import com.telnoria.inpeakmanager.R;
import com.telnoria.inpeakmanager.adapters.MyDevicesAdapter;
import com.telnoria.inpeakmanager.adapters.ScannedDevicesAdapter;
import com.telnoria.inpeakmanager.profile.BleProfileServiceReadyActivity;
import com.telnoria.inpeakmanager.utility.ExtendedBluetoothDevice;
import com.telnoria.inpeakmanager.utility.LSDevice;
import com.telnoria.inpeakmanager.utility.SharedPrefsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

public class DevicesFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final int REQUEST_PERMISSION_REQ_CODE = 34;
    /**
     * Milliseconds passed to Handler.postDelayed, so each scan runs for at most 5 seconds unless
     * it is stopped earlier.
     */
    public static final long SCAN_DURATION = 5000;

    private static final String PARAM_UUID = "param_uuid";
    /**
     * Service UUID that every scan filter requires; onStart wraps it into mUuid.
     */
    public static final UUID POWER_CRANK = UUID.fromString("00001818-0000-1000-8000-00805f9b34fb");
    /**
     * Read from the arguments in onCreate; when true, onStart begins a scan every time the
     * fragment starts.
     */
    private boolean mStartScan;
    private BluetoothAdapter mBluetoothAdapter;
    private ListView mMyDevicesList;
    private ListView mScanResultList;
    private LinearLayout mListsContainer;
    private Button mScanButton;
    private View mPermissionRationale;

    private ParcelUuid mUuid;
    private MyDevicesAdapter mMyDevAdapter;
    private ScannedDevicesAdapter mScannedAdapter;
    private SharedPrefsManager mPrefsManager;
    private LSDevice mCurrentDev;
    private OnFragmentInteractionListener mFragLis;
    /**
     * Local copy of the saved devices, reread from preferences after each add, edit or delete, so
     * checkDevice compares scan results against the current list.
     */
    private ArrayList<LSDevice> mMyDevices = new ArrayList<>();
    /**
     * Carries the delayed auto-stop that startScan posts.
     */
    private final Handler mHandler = new Handler();
    /**
     * Request code used for the target-fragment link of both the adding dialog and the editing
     * dialog.
     */
    public static final int ADDING_FRAGMENT = 1;

    /**
     * True from the point where startScan actually starts the scanner until stopScan runs;
     * stopScan checks it so the scanner is stopped and the button text reset once per scan.
     */
    private boolean mIsScanning = false;

    public static DevicesFragment newInstance(boolean startScan) {
        DevicesFragment fragment = new DevicesFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_PARAM1, startScan);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mStartScan = getArguments().getBoolean(ARG_PARAM1);
        }
        // The current device is read once here; later changes arrive through onButtonSaveClicked,
        // onCurrentDeviceChanged and onDeleteDevice.
        mPrefsManager = new SharedPrefsManager(getContext());
        mCurrentDev = mPrefsManager.getCurrentDevice();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The adapters are rebuilt every time the view is created, so a returning fragment shows
        // the preferences as they are now.
        mMyDevices = mPrefsManager.getMyDevices();
        mMyDevAdapter = new MyDevicesAdapter(getContext(), this, mMyDevices, mCurrentDev);
        mScannedAdapter = new ScannedDevicesAdapter(getContext());
        View view = inflater.inflate(R.layout.fragment_devices, container, false);

        mListsContainer = view.findViewById(R.id.lists_container);
        mMyDevicesList = view.findViewById(R.id.list_my_devices);
        mScanResultList = view.findViewById(R.id.list_scan_result);
        mScanButton = view.findViewById(R.id.devs_btn_scan);

        mMyDevicesList.setAdapter(mMyDevAdapter);
        mMyDevicesList.setEmptyView(view.findViewById(R.id.row_empty_element));
        mScanResultList.setAdapter(mScannedAdapter);
        // Tapping a scan result stops the scan and the button animation. It opens the adding
        // dialog for that device only when MainActivity reports it is online, and otherwise shows
        // an info dialog. The row is disabled only while this handler runs.
        mScanResultList.setOnItemClickListener((adapterView, clickedView, position, id) -> {
            stopScan();
            clickedView.setEnabled(false);
            ((Animatable) mScanButton.getBackground()).stop();
            if(((MainActivity) getActivity()).isOnline()){
                AddingDeviceFragment dialog = AddingDeviceFragment.getInstance((ExtendedBluetoothDevice) mScannedAdapter.getItem(position), position);
                // The target link lets the dialog call back into this fragment.
                dialog.setTargetFragment(this, ADDING_FRAGMENT);
                dialog.show(getActivity().getSupportFragmentManager(), "test");
            }else{
                InfoDialog dialog = InfoDialog.getInstance(getString(R.string.connection_required));
                dialog.show(getActivity().getSupportFragmentManager(), "info");
            }
            clickedView.setEnabled(true);
        });
        mScanButton.setOnClickListener(v -> onButtonScanClick());
        setGUI();
        return view;
    }

    public void setGUI(){
    }

    @Override
    public void onStart() {
        super.onStart();
        // tells the host that the devices view is showing
        mFragLis.onFragmentSetsView(BleProfileServiceReadyActivity.DEVICES_FRAG);
        // startScan builds its filter from mUuid, so mUuid is assigned before the auto-start
        // below.
        mUuid = new ParcelUuid(POWER_CRANK);
        if (mStartScan) {
            ((Animatable) mScanButton.getBackground()).start();
            startScan();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        ((Animatable) mScanButton.getBackground()).stop();
        stopScan();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Acts only while the button animation is running; onStop then stops the scan without this
        // check.
        if (((Animatable) mScanButton.getBackground()).isRunning()) {
            ((Animatable) mScanButton.getBackground()).stop();
            stopScan();
        }
    }



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching fails with a RuntimeException unless the host implements the listener, which
        // onStart and the save and delete paths call.
        if (context instanceof OnFragmentInteractionListener) {
            mFragLis = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mFragLis = null;
    }

    /**
     * Stores a newly added scanned device under the given custom name. The second argument to
     * putDevice is true only when no device was saved yet, as for the first device added. If there
     * was no current device, the stored current device is read back and reported to the host
     * before the list is refreshed.
     */
    public void onButtonSaveClicked( BluetoothDevice device, String customName) {
        LSDevice newDev = LSDevice.convert(device, customName);
        mPrefsManager.putDevice(newDev, mMyDevices.size() == 0);
        //refresh MY DEVICES
        mMyDevices = mPrefsManager.getMyDevices();
        if (mCurrentDev == null) {
            mCurrentDev = mPrefsManager.getCurrentDevice();
            mFragLis.onChangeCurrentDevice(mCurrentDev);
        }
        mMyDevAdapter.update(mPrefsManager.getMyDevices(), mCurrentDev);
    }

    /**
     * Saves changes to an existing device from EditDeviceFragment. The current device is not
     * changed, and the list update is animated inside mListsContainer.
     */
    public void onButtonSaveClicked( LSDevice dev) {
        mPrefsManager.editDevice(dev);
        mMyDevices = mPrefsManager.getMyDevices();
        TransitionManager.beginDelayedTransition(mListsContainer);
        mMyDevAdapter.update(mPrefsManager.getMyDevices(), mCurrentDev);

    }

    private void onButtonScanClick() {
        // The button toggles: a tap while scanning cancels the scan, otherwise it starts one, and
        // the background animation follows the same state.
        if (mIsScanning) {
            ((Animatable) mScanButton.getBackground()).stop();
            stopScan();
        } else {
            ((Animatable) mScanButton.getBackground()).start();
            startScan();
        }
    }

    private void startScan() {

        // Three outcomes. Without coarse location permission it shows a rationale dialog or
        // requests the permission, and does not scan. With Bluetooth off it asks MainActivity to
        // show its enable dialog and stops the animation. Only otherwise does the scan start.
        if (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)) {
                DialogFragment dialog = PermissionRationaleFragment.getInstance(
                        R.string.permission_sd_text, Manifest.permission.ACCESS_COARSE_LOCATION);

                dialog.show(getActivity().getSupportFragmentManager(), null);
            } else {
                requestPermissions(
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        REQUEST_PERMISSION_REQ_CODE);
            }
        } else if(!((MainActivity)getActivity()).isBLEEnabled()){
            ((MainActivity)getActivity()).showBLEDialog();
            ((Animatable) mScanButton.getBackground()).stop();
        } else {
            if (mPermissionRationale != null)
                mPermissionRationale.setVisibility(View.GONE);
            mScanButton.setText("anuluj");
            BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
            // With a 1000 ms report delay, results arrive in batches about once a second through
            // onBatchScanResults, not one at a time through onScanResult.
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setReportDelay(1000)
                    .setUseHardwareBatchingIfSupported(false)
                    .build();
            List<ScanFilter> filters = new ArrayList<>();
            // Only advertisements that carry the mUuid service pass this filter.
            filters.add(new ScanFilter.Builder().setServiceUuid(mUuid).build());
            scanner.startScan(filters, settings, scanCallback);
            mIsScanning = true;


            // stop the scan automatically after SCAN_DURATION; an earlier scan's stop is dropped
            mHandler.removeCallbacksAndMessages(null);
            mHandler.postDelayed(() -> {
                // Skips the stop if the user already cancelled the scan or the fragment is no
                // longer added.
                if (mIsScanning && isAdded()) {
                    stopScan();
                    if (((Animatable) mScanButton.getBackground()).isRunning()) {
                        ((Animatable) mScanButton.getBackground()).stop();
                    }
                }
            }, SCAN_DURATION);
        }
    }

    private void stopScan() {
        if (mIsScanning) {
            mScanButton.setText(getString(R.string.btn_search_scanner));
            BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
            scanner.stopScan(scanCallback);
            mIsScanning = false;
        }
    }

    public void refreshScannedList(int position) {
        mScannedAdapter.smallUpadte(position);
    }

    public void onCurrentDeviceChanged(LSDevice dev) {
        mCurrentDev = dev;
        mPrefsManager.changeCurrentDevice(dev);
        mMyDevAdapter.notifyDataSetChanged();
        mFragLis.onChangeCurrentDevice(dev);
    }

    public void onDeleteDevice(LSDevice dev) {
        mPrefsManager.removeMyDevice(dev);
        mMyDevices = mPrefsManager.getMyDevices();
        // When the deleted device was the current one, the first remaining device becomes current,
        // or null when none remain. For example, deleting the current device A from [A, B] leaves
        // B as current.
        if (mCurrentDev.getAddress().equals(dev.getAddress())) {
            mCurrentDev = mMyDevices.size() != 0 ? mMyDevices.get(0) : null;
            this.onCurrentDeviceChanged(mCurrentDev);
        }
        mMyDevAdapter.update(mPrefsManager.getMyDevices(), mCurrentDev);
        ((MainActivity) getActivity()).notifyDeviceDeleted();
    }

    /**
     * Returns true when no saved device has the same advertised name as the result, which hides
     * devices that are already saved. The match uses the name, not the address, and a result with
     * no name passes.
     */
    private boolean checkDevice(ScanResult result) {
        String name = result.getDevice().getName();
        boolean isMyDev = true;
        for (LSDevice device : mMyDevices) {

            if (device.getName().equals(name)) {

                isMyDev = false;
                break;
            }
        }
        return isMyDev;
    }

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Keeps results that are not saved yet and that LSDevice.isLSDevice accepts by name,
            // then hands the filtered batch to the adapter.
            List<ScanResult> filtred = new ArrayList<>();
            for (ScanResult result : results) {
                if (checkDevice(result)) {
                    if (LSDevice.isLSDevice(result.getDevice().getName())) {
                        filtred.add(result);
                    }
                }
            }
            mScannedAdapter.update(filtred);
        }

        @Override
        public void onScanFailed(int errorCode) {

        }
    };

    /**
     * Opens the edit dialog with this fragment as its target, so Save and Delete reach
     * onButtonSaveClicked(LSDevice) and onDeleteDevice.
     */
    public void openDevEditor(LSDevice dev){
        EditDeviceFragment dialog = EditDeviceFragment.getInstance(dev);
        dialog.setTargetFragment(this, ADDING_FRAGMENT);
        dialog.show(getActivity().getSupportFragmentManager(), "test");
    }

    /**
     * onFragmentSetsView receives the id of the view now showing, one of the host's *_FRAG values.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the new current device, which can be null after the last saved device is
         * deleted.
         */
        void onChangeCurrentDevice(LSDevice dev);
        void onFragmentSetsView(int resID);

    }
}
