/*
 * Plain holder for a Bluetooth device: reported name, hardware address, user label, soft number
 * and a current flag; SharedPrefsManager stores instances as Gson JSON.
 */
package com.telnoria.inpeakmanager.utility;

import android.bluetooth.BluetoothDevice;

public class LSDevice {

    private String name;
    private String address;
    private String customName;
    private Boolean current;
    private String softNumber;

    public String getSoftNumber() {
        return softNumber;
    }

    public void setSoftNumber(String softNumber) {
        this.softNumber = softNumber;
    }

    public LSDevice(String name, String address, String customName) {
        this.name = name;
        this.address = address;
        this.customName = customName;
        // Only this constructor sets current; the four-argument one leaves it null.
        this.current = false;
    }

    public LSDevice(String name, String address, String customName, String softNumber) {
        this.name = name;
        this.address = address;
        this.customName = customName;
        this.softNumber = softNumber;
    }

    /**
     * Identity is by address alone, ignoring the current flag and names; a null argument gives
     * false, while a null address on this object throws.
     */
    public Boolean isCurrent (LSDevice dev) {
        if (dev == null) return false;
        return (this.getAddress().equals(dev.getAddress()));
    }

    public void setAsCurrent (Boolean current) {
        this.current = current;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCustomName() {
        return customName;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }

    public static LSDevice convert(BluetoothDevice device, String customName) {
        // The soft number starts null and is filled in later.
        return new LSDevice(device.getName(), device.getAddress(), customName, null);
    }

    public static boolean isLSDevice(String name) {
        // Only the first space-separated token counts, so "POWERCRANK 12" matches and
        // "POWERCRANK-12" does not; a null name throws.
        return name.split(" ")[0].equals("POWERCRANK");
    }
}
