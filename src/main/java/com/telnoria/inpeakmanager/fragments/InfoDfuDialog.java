package com.telnoria.inpeakmanager.fragments;

/**
 * Info dialog with the result of the firmware update.
 */
public class InfoDfuDialog extends InfoDialog {

    public static InfoDfuDialog getInstance(String message) {
        return withMessage(new InfoDfuDialog(), message);
    }
}
