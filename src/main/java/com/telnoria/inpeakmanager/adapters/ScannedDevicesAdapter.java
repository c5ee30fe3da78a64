package com.telnoria.inpeakmanager.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnoria.inpeakmanager.R;
import com.telnoria.inpeakmanager.utility.ExtendedBluetoothDevice;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

/**
 * This is the custom scanned device adapter for baseAdapter with list of devices.
 * Each row contains device name (ble) and rssi strenght indicator.
 */

public class ScannedDevicesAdapter extends BaseAdapter {

    /** Hold scanned devices references */
    private final ArrayList<ExtendedBluetoothDevice> mScannedDevices = new ArrayList<>();
    /** Activity context for inflater */
    private final Context mContext;


    public ScannedDevicesAdapter(Context context)
    {
        mContext = context;
    }

    /**
     * This is updating scanned list method. Adds new device to list or just actualize known one.
     * Called on every postcallback from scan
     * @param results List with scan result
     */
    public void update(List<ScanResult> results)
    {
        // Each result is matched against the stored devices by a linear search. Unmatched results
        // are appended, so rows keep their order of first appearance.
        for (ScanResult result : results) {
            ExtendedBluetoothDevice device = findDevice(result);
            if (device == null) {
                mScannedDevices.add(new ExtendedBluetoothDevice(result));
            }
            else
            {
                // The name is overwritten on every update. A result without a scan record sets it
                // to null, and the row then shows "n/a".
                device.name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
                device.rssi = result.getRssi();
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Searches the scanned devices for the one matching the scan result.
     * @param result scan result to look for
     * @return matching device, or null if not found
     */
    private ExtendedBluetoothDevice findDevice(ScanResult result)
    {
        Iterator<ExtendedBluetoothDevice> iterator = mScannedDevices.iterator();
        while (iterator.hasNext())
        {
            ExtendedBluetoothDevice device = iterator.next();
            if (device.matches(result))
                return device;
        }

        return null;
    }

    /**
     * Clear current scanned devices
     */
    public void clearDevices()
    {
        mScannedDevices.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mScannedDevices.size();
    }

    @Override
    public Object getItem(int i) {
        return mScannedDevices.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the position, so it shifts after clearDevices or smallUpadte.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final ViewHolder holder;
        final LayoutInflater inflater = LayoutInflater.from(mContext);


        if (view == null)
        {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.row_scanned_device, viewGroup, false);

            holder.name = view.findViewById(R.id.row_scan_device_name);
            holder.rssi = view.findViewById(R.id.row_scan_rssi);

            view.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) view.getTag();
        }

        // This cast holds because the list only ever receives ExtendedBluetoothDevice objects.
        final ExtendedBluetoothDevice device = (ExtendedBluetoothDevice)getItem(i);
        final String deviceName = device.name;

        holder.name.setText(deviceName != null ? deviceName : "n/a");
        // -1000 marks a device without rssi value
        if (device.rssi != -1000) {
            // rssi values are usually from -127 (worst) to 20 (best)
            final int percent = (int) (100.0f * (127.0f + device.rssi) / (127.0f + 20.0f));
            holder.rssi.setImageLevel(percent);
            holder.rssi.setVisibility(View.VISIBLE);
        } else {
            holder.rssi.setVisibility(View.GONE);
        }

        return view;
    }

    public void smallUpadte(int pos)
    {

        // pos must be a valid index, or remove throws.
        mScannedDevices.remove(pos);
        notifyDataSetChanged();
    }


    /**
     * Hold views for easy access (like findById, etc.)
     */
    private class ViewHolder
    {
        private ImageView rssi;/** Indicator of rssi strenght */
        private TextView name;/** Name reference */
    }
}
