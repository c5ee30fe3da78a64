package com.telnoria.inpeakmanager.fragments;

import android.os.Bundle;

/**
 * Info dialog with the result of the firmware update.
 */
public class InfoDfuDialog extends InfoDialog {

    public static InfoDfuDialog getInstance(String message) {
        InfoDfuDialog dialog = new InfoDfuDialog();
        Bundle args = new Bundle();
        args.putString(MESSAGE, message);
        dialog.setArguments(args);
        return dialog;
    }
}
