/*
 * Shows a dialog where the user gives a custom name and PIN for a scanned Bluetooth device, then
 * checks the PIN against a value stored in the Firebase Realtime Database. getInstance packs the
 * device and list position into arguments, and onCreate unpacks them and derives the device number
 * from the device name. The save button runs checkInputs, then checkPIN; checkPIN's one-shot
 * listener calls verify, which passes the device and name to the target DevicesFragment. The
 * database callbacks and a 10-second timer share the checkedIn flag, so the timer reports an error
 * only when no answer has arrived.
 */
package com.telnoria.inpeakmanager.fragments;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telnoria.inpeakmanager.R;
import com.telnoria.inpeakmanager.utility.ExtendedBluetoothDevice;
import com.telnoria.inpeakmanager.utility.LSCrypt;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;

public class AddingDeviceFragment extends DialogFragment {

    public static String DEV = "dev";

    private Button mSaveButton;
    private TextView mDefInfoName;
    private TextView mInfoPin;
    private EditText mDevEditCustName;
    private EditText mEditPin;
    private ProgressBar mWaitingBar;
    private Button mButtonClose;

    /**
     * List position from the arguments; it is handed to refreshScannedList after a successful PIN
     * check.
     */
    private int mDevPosition;
    private BluetoothDevice mDevice;
    /**
     * Key of the child under "auth" that holds the stored PIN value for this device.
     */
    private String mDeviceNumber;
    private DatabaseReference mDatabase;
    /**
     * Set to false when a check starts and to true when either database callback runs while the
     * dialog exists; the delayed timeout reads it.
     */
    private boolean checkedIn;

    /**
     * The BluetoothDevice is stored in the arguments as a Parcelable under DEV, and its list position
     * under "POSITION". onCreate reads both back.
     */
    public static AddingDeviceFragment getInstance(ExtendedBluetoothDevice dev,
                                                   int position) {

        AddingDeviceFragment fragment = new AddingDeviceFragment();

        Bundle args = new Bundle();
        if (dev != null) {
            args.putParcelable(DEV, dev.device);
        }
        args.putInt("POSITION", position);
        fragment.setArguments(args);
        return fragment;
    }

    public AddingDeviceFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // The position is read only when a device was supplied, because getInstance stores the
        // device only when it is non-null.
        if (args.containsKey(DEV)) {
            mDevice = getArguments().getParcelable(DEV);
            mDevPosition = args.getInt("POSITION");
        }
        setDeviceNumber();
    }

    // The device number is the second word of the device name
    private void setDeviceNumber(){
        String [] devName = mDevice.getName().split(" ");
        mDeviceNumber = devName[1];
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View dialogView = LayoutInflater.from(getActivity())
                .inflate(R.layout.fragment_add_device, null);

        mSaveButton = dialogView.findViewById(R.id.adding_btn_save);
        mDefInfoName = dialogView.findViewById(R.id.adding_info_device_name);
        mDevEditCustName = dialogView.findViewById(R.id.edit_edit_cust_name);
        mEditPin = dialogView.findViewById(R.id.adding_edit_pin);
        mInfoPin = dialogView.findViewById(R.id.adding_info_pin);
        mWaitingBar = dialogView.findViewById(R.id.adding_waitingbar);
        mButtonClose = dialogView.findViewById(R.id.adding_btn_close);

        mDefInfoName.setText(mDevice.getName());

        AlertDialog dialog = builder.setView(dialogView).create();

        // The button is disabled only after a lookup has started, so repeated taps cannot start
        // overlapping checks; showConnectionError or a wrong PIN enables it again.
        mSaveButton.setOnClickListener(view -> {
            if (checkInputs()) {
                checkPIN(mEditPin.getText().toString());
                mSaveButton.setEnabled(false);
            }
        });

        mButtonClose.setOnClickListener(view -> dialog.dismiss());

        return dialog;
    }

    /**
     * The name is checked first and the PIN only when a name is present, so at most one error
     * shows at a time; the result is true only when both fields are non-empty.
     */
    private boolean checkInputs() {
        boolean input_OK = false;
        if (mDevEditCustName.getText().toString().length() == 0) {
            mDefInfoName.setTextColor(Color.RED);
            mDefInfoName.setText(getString(R.string.input_name_empty_error));
        } else {
            // Clears the label that showed the device name, which also held the empty-name error.
            mDefInfoName.setText("");
            if (mEditPin.getText().toString().length() == 0) {
                mInfoPin.setTextColor(Color.RED);
                mInfoPin.setText(getString(R.string.input_pin_error));
            } else {
                mInfoPin.setText("");
                input_OK = true;
            }
        }
        return input_OK;
    }

    private void checkPIN(final String edit) {
        checkedIn = false;
        mDatabase = FirebaseDatabase.getInstance().getReference();
        // Reads auth/<deviceNumber> once; the listener is not kept after the first answer.
        DatabaseReference pinRef = mDatabase.child("auth").child(mDeviceNumber);
        mWaitingBar.setIndeterminate(true);
        pinRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Skips all UI work when the answer arrives after the dialog is gone.
                if (getDialog() != null) {
                    checkedIn = true;
                    // The stored value is used as a string and compared with the entered PIN in
                    // verify.
                    final String base = (String) dataSnapshot.getValue();
                    verify(edit, base);
                    mWaitingBar.setIndeterminate(false);
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                if (getDialog() != null) {
                    checkedIn = true;
                    showConnectionError();
                }
            }
        });
        // Report a connection error if no answer arrived in time
        new Handler().postDelayed(() -> {
            if (!checkedIn && isAdded()) {
                showConnectionError();
            }
        }, 10000);

    }

    private void showConnectionError() {
        mInfoPin.setText(getString(R.string.content_error_connection_add_frag));
        mWaitingBar.setIndeterminate(false);
        mSaveButton.setEnabled(true);
    }

    /**
     * On a match, the target fragment must be a DevicesFragment set before showing, because it is
     * cast without a check. It saves the device under the typed name and refreshes the scanned row
     * at mDevPosition.
     */
    private void verify(String edit, String base) {
        if (LSCrypt.checkPassed(edit, base)) {
            DevicesFragment devFrag = (DevicesFragment) getTargetFragment();
            devFrag.onButtonSaveClicked(mDevice,
                    mDevEditCustName.getText().toString());
            devFrag.refreshScannedList(mDevPosition);
            dismiss();
        } else {
            mSaveButton.setEnabled(true);
            showWrongPin();
        }
    }

    /**
     * Clears the PIN field so the next attempt starts empty.
     */
    private void showWrongPin() {
        mInfoPin.setTextColor(Color.RED);
        mInfoPin.setText(getString(R.string.input_pin_error));
        mEditPin.setText("");
    }

    /**
     * Holds a number and hash pair as public fields with matching accessors; as a non-static inner
     * class each instance is tied to a fragment instance.
     */
    public class Pin {
        public String number;
        public String hash;

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public String getHash() {
            return hash;
        }

        public void setHash(String hash) {
            this.hash = hash;
        }
    }

}
