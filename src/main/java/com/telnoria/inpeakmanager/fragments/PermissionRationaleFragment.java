/*
 * Keeps a string resource id and a permission name in the fragment arguments. onCreateDialog shows
 * the text and, when OK is tapped, passes the permission to the host activity through
 * PermissionDialogListener.
 */
package com.telnoria.inpeakmanager.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * Dialog that tells why a permission is needed. Its button hands the permission to the host
 * activity, which must implement PermissionDialogListener.
 */
public class PermissionRationaleFragment extends DialogFragment {

    private static final String ARG_TEXT = "text";
    private static final String ARG_PERMISSION = "permission";

    public interface PermissionDialogListener {
        void onRequestPermission(String permission);
    }

    /**
     * textResId must name a string resource, since setMessage reads it as a resource id.
     */
    public static PermissionRationaleFragment getInstance(int textResId, String permission) {
        PermissionRationaleFragment fragment = new PermissionRationaleFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TEXT, textResId);
        args.putString(ARG_PERMISSION, permission);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The host is cast only when the button is tapped, so an activity lacking
        // PermissionDialogListener fails with a ClassCastException at that moment.
        return new AlertDialog.Builder(getActivity())
                .setMessage(args.getInt(ARG_TEXT))
                .setPositiveButton(android.R.string.ok, (dialog, which) ->
                        ((PermissionDialogListener) getActivity()).onRequestPermission(args.getString(ARG_PERMISSION)))
                .create();
    }
}
