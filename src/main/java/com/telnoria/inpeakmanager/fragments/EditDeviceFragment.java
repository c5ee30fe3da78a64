/*
 * A dialog for renaming or deleting one saved device. getInstance serializes the device to JSON
 * with Gson and puts it in the arguments, and onCreate restores a copy from them. The Save and
 * Delete buttons send the result to the target fragment, which must be a DevicesFragment.
 */
package com.telnoria.inpeakmanager.fragments;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.telnoria.inpeakmanager.R;
import com.telnoria.inpeakmanager.utility.LSDevice;
import com.google.gson.Gson;

public class EditDeviceFragment extends DialogFragment {
    public static String DEV = "dev";
    private Button mClosingButton;
    private TextView mDefInfoName;
    private Button mSaveButton;
    private Button mDeleteButton;
    private EditText mDevEditCustName;
    private LSDevice mDevice;
    private int mDevPosition;

    /**
     * A null device leaves the DEV key out, so onCreate leaves mDevice unset.
     */
    public static EditDeviceFragment getInstance(LSDevice dev){
        EditDeviceFragment fragment = new EditDeviceFragment();
        Gson gson = new Gson();
        String json = gson.toJson(dev);
        Bundle args = new Bundle();
        if(dev != null){
            args.putString(DEV, json);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The restored device is a fresh copy made from JSON, so edits reach preferences only
        // through the target's save callback.
        if(args.containsKey(DEV)){
            Gson gson = new Gson();
            String sdev = args.getString(DEV);
            mDevice = gson.fromJson(sdev, LSDevice.class);
            mDevPosition = args.getInt("POSITION");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_edit_device,null);
        mSaveButton = dialogView.findViewById(R.id.edit_btn_save);
        mDeleteButton = dialogView.findViewById(R.id.edit_btn_delete);
        mDefInfoName = dialogView.findViewById(R.id.adding_info_device_name);
        mDevEditCustName = dialogView.findViewById(R.id.edit_edit_cust_name);
        mClosingButton = dialogView.findViewById(R.id.closing_button);

        // The input field starts with the current custom name, and the label shows the device's
        // own name.
        mDevEditCustName.setText(mDevice.getCustomName());

        mDefInfoName.setText(mDevice.getName());
        AlertDialog dialog = builder.setView(dialogView).create();

        mSaveButton.setOnClickListener(view -> {
            // An empty field keeps the dialog open and turns the name label into a red error
            // message instead of saving. Any non-empty text is accepted, including text that is
            // only spaces.
            if(mDevEditCustName.getText().length() > 0){
                dialog.dismiss();
                mDevice.setCustomName(mDevEditCustName.getText().toString());
                DevicesFragment devFrag = (DevicesFragment) getTargetFragment();
                devFrag.onButtonSaveClicked(mDevice);
            }
            else {
                mDefInfoName.setTextColor(Color.RED);
                mDefInfoName.setText(getString(R.string.input_name_empty_error));
            }
        });

        // Delete acts at once with no confirmation and passes the device to the target's
        // onDeleteDevice.
        mDeleteButton.setOnClickListener(view -> {
                dialog.dismiss();
                DevicesFragment devFrag = (DevicesFragment) getTargetFragment();
                devFrag.onDeleteDevice(mDevice);

        });

        // Closing discards any typed name, because nothing is sent to the target.
        mClosingButton.setOnClickListener(view->{
            dialog.dismiss();
        });

        return dialog;
    }
}
