package com.telnoria.inpeakmanager.utility;

import android.bluetooth.BluetoothDevice;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

/**
 * A scanned device with the name and rssi of its latest scan result.
 */
public class ExtendedBluetoothDevice {

    public final BluetoothDevice device;
    public String name;
    public int rssi;

    public ExtendedBluetoothDevice(ScanResult scanResult) {
        this.device = scanResult.getDevice();
        // A result without a scan record has no name.
        this.name = scanResult.getScanRecord() != null ? scanResult.getScanRecord().getDeviceName() : null;
        this.rssi = scanResult.getRssi();
    }

    /**
     * Tells the same device by its address.
     */
    public boolean matches(ScanResult scanResult) {
        return device.getAddress().equals(scanResult.getDevice().getAddress());
    }
}
