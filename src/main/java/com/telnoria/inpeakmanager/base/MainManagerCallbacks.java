package com.telnoria.inpeakmanager.base;

import com.telnoria.inpeakmanager.parser.ParsedPowerData;

import no.nordicsemi.android.ble.BleManagerCallbacks;

/**
 * Additional callbacks needed for managing callbacks by {@link MainService}
 */

public interface MainManagerCallbacks extends BleManagerCallbacks {

    void onSampleValueReceived(ParsedPowerData data);
    /**
     * ok is true only when indication byte 2 is 1. value is the signed number from bytes 3 and 4.
     */
    void onCalibrateValueReceived(boolean ok, int value);
    void onSoftNumberReceive(String number);
}
