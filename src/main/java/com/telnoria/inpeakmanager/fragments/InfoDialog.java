/*
 * Builds a one-message dialog whose text is kept in the fragment arguments under MESSAGE. The
 * factories fill the arguments through withMessage, and onCreateDialog reads them back.
 */
package com.telnoria.inpeakmanager.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * Dialog that shows one message with a button that closes it.
 */
public class InfoDialog extends DialogFragment {

    public static String MESSAGE = "message";

    public static InfoDialog getInstance(String message) {
        return withMessage(new InfoDialog(), message);
    }

    /**
     * Generic, so subclasses such as InfoDfuDialog can reuse it and still get their own type back.
     */
    static <T extends InfoDialog> T withMessage(T dialog, String message) {
        Bundle args = new Bundle();
        args.putString(MESSAGE, message);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Fragments need a public no-argument constructor so they can be recreated; the message
     * survives in the arguments.
     */
    public InfoDialog() {
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getString(MESSAGE))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
