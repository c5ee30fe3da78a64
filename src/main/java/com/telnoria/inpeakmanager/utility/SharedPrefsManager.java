/*
 * Persists devices in two SharedPreferences files: one holds every saved device as Gson JSON keyed
 * by device name, the other holds at most one device under the CURRENT key. Saved-list entries are
 * matched by name, while the current slot is matched by address. editDevice and saveSoftNumber
 * refresh the current slot too when addresses match. getMyNextDev rotates which saved device is
 * current. Writes use commit, except in editDevice, which uses apply.
 */
package com.telnoria.inpeakmanager.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Map;

public class SharedPrefsManager {
    /**
     * File name of the store that holds only the current device.
     */
    public static String CURRENT_DEVICE = "com.telnoria.inpeakmanager.current_device";
    public static String MY_DEVICES = "com.telnoria.inpeakmanager.my_devs";
    /**
     * The single key used inside the current-device store.
     */
    public static String CURRENT = "com.telnoria.inpeakmanager.current";

    private final Context mContext;
    SharedPreferences mCurrentDevice;
    /**
     * One entry per device keyed by getName, so a second device with the same name replaces the
     * first.
     */
    SharedPreferences mMyDevicesPrefs;

    public SharedPrefsManager(Context context) {
        this.mContext = context;
        this.mCurrentDevice = mContext.getSharedPreferences(CURRENT_DEVICE, Context.MODE_PRIVATE);
        this.mMyDevicesPrefs = mContext.getSharedPreferences(MY_DEVICES, Context.MODE_PRIVATE);
    }

    public void maketest() {
        // Empties the saved list but leaves the current slot as it was.
        mMyDevicesPrefs.edit().clear().commit();
    }

    public void putDevice (LSDevice dev, Boolean isCurrent) {
        // A null isCurrent throws on unboxing.
        if (isCurrent) changeCurrentDevice(dev);
        SharedPreferences.Editor prefsEditor = mMyDevicesPrefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(dev);
        prefsEditor.putString(dev.getName(), json);
        prefsEditor.commit();
    }

    public void changeCurrentDevice (LSDevice dev) {
        // Clearing first keeps the slot to one entry; passing null leaves it empty.
        SharedPreferences.Editor prefsEditor = mCurrentDevice.edit().clear();
        if (dev != null) {
            Gson gson = new Gson();
            String json = gson.toJson(dev);
            prefsEditor.putString(CURRENT, json);
        }
        prefsEditor.commit();
    }

    public LSDevice getCurrentDevice () {
        Gson gson = new Gson();
        // With nothing stored, getString yields null and Gson returns null, so callers get null
        // when no current device exists.
        return gson.fromJson(mCurrentDevice.getString(CURRENT, null), LSDevice.class);
    }

    public ArrayList<LSDevice> getMyDevices() {
        // getAll gives no defined order, so list order may vary.
        Map<String, ?> devMap = mMyDevicesPrefs.getAll();
        final ArrayList<LSDevice> mydevs = new ArrayList<>();
        Gson gson = new Gson();
        for (Map.Entry<String, ?> entry : devMap.entrySet()) {
            // The cast assumes every value in this file is a JSON string.
            LSDevice dev = gson.fromJson((String)entry.getValue(), LSDevice.class);
            mydevs.add(dev);
        }
        return mydevs;
    }

    public void editDevice (LSDevice dev) {
        String s = mCurrentDevice.getString(CURRENT, null);
        Gson gson = new Gson();
        LSDevice currDev = gson.fromJson(s, LSDevice.class);
        // Matching by address keeps the current slot in step when the same device is edited, even
        // if its name changed.
        if (currDev != null && currDev.getAddress().equals(dev.getAddress())) {
            SharedPreferences.Editor currEditor = mCurrentDevice.edit();
            String json = gson.toJson(dev);
            currEditor.putString(CURRENT, json).apply();
        }
        SharedPreferences.Editor prefsEditor = mMyDevicesPrefs.edit();
        String json = gson.toJson(dev);
        // apply updates memory at once and writes to disk in the background.
        prefsEditor.putString(dev.getName(), json).apply();
    }

    public void removeMyDevice (LSDevice dev) {
        SharedPreferences.Editor prefsEditor = mMyDevicesPrefs.edit();
        // Removal is by name only; a matching current slot is not cleared.
        prefsEditor.remove(dev.getName());
        prefsEditor.commit();
    }

    /**
     * Walks the saved entries in getAll order: if the current device is found before the last
     * entry, the next entry becomes current; if it is the last, the previous one does. With A,B,C,
     * current B gives C and current C gives B. If the current device is absent, returns null
     * without changes.
     */
    public LSDevice getMyNextDev() {
        LSDevice dev = null;
        boolean setAsCurrent = false;
        Gson gson = new Gson();
        LSDevice current = gson.fromJson(mCurrentDevice.getString(CURRENT, null), LSDevice.class);
        Map<String, ?> devMap = mMyDevicesPrefs.getAll();
        LSDevice lastDev = null;
        int size = devMap.size();
        for (Map.Entry<String, ?> entry : devMap.entrySet()) {
            // Counting down means size reaches 0 exactly on the last entry.
            size --;
            dev = gson.fromJson((String)entry.getValue(), LSDevice.class);
            if (setAsCurrent) {
                changeCurrentDevice(dev);
                return dev;
            }
            if (dev.isCurrent(current) && size == 0) {
                // With a single saved device lastDev is still null, so this clears the current
                // slot and returns null.
                changeCurrentDevice(lastDev);
                return lastDev;
            }
            if (dev.isCurrent(current)) {
                setAsCurrent = true;
            }
            lastDev = dev;
        }
        return null;
    }

    public int myDevsCount () {
        return mMyDevicesPrefs.getAll().size();
    }

    public void read() {
        mMyDevicesPrefs.getAll();
    }

    public void saveSoftNumber (String devName, String softNumber) {
        Gson gson = new Gson();
        // An unknown devName yields a null dev, and the next line throws.
        LSDevice dev = gson.fromJson(mMyDevicesPrefs.getString(devName, null), LSDevice.class);
        dev.setSoftNumber(softNumber);
        editDevice(dev);
    }
}
