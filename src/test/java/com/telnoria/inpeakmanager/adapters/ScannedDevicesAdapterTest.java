/*
 * Checks how the scan list adapter merges batches of BLE scan results into rows keyed by device
 * address. Each result is built with the scanner library's own record parser, reached by
 * reflection, from a minimal advertising record that holds only a name.
 */
package com.telnoria.inpeakmanager.adapters;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.telnoria.inpeakmanager.R;
import com.telnoria.inpeakmanager.utility.ExtendedBluetoothDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.Arrays;

import no.nordicsemi.android.support.v18.scanner.ScanRecord;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

@RunWith(RobolectricTestRunner.class)
public class ScannedDevicesAdapterTest {

    private static ScanResult result(String address, String name, int rssi) throws Exception {
        ScanRecord record = null;
        if (name != null) {
            // The record is one AD structure: a length byte counting the type byte and the name,
            // type 0x09 for the complete local name, then the name. For POWERCRANK 1 that makes 14
            // bytes, the first being 13.
            byte[] bytes = new byte[name.length() + 2];
            bytes[0] = (byte) (name.length() + 1);
            bytes[1] = 0x09;
            System.arraycopy(name.getBytes(), 0, bytes, 2, name.length());
            // parseFromBytes is not public, so it is called through reflection with the raw bytes
            // as its one argument.
            Method parse = ScanRecord.class.getDeclaredMethod("parseFromBytes", byte[].class);
            parse.setAccessible(true);
            record = (ScanRecord) parse.invoke(null, (Object) bytes);
        }
        // A null name leaves the record null, giving a result with no advertising data.
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address), record, rssi, 0);
    }

    @Test
    public void batchesMergeByAddressInOrderOfFirstSight() throws Exception {
        ScannedDevicesAdapter adapter = new ScannedDevicesAdapter(RuntimeEnvironment.getApplication());
        // Address 01 comes first, then a batch with 02 and with 01 again, this time without a name
        // and at -50.
        adapter.update(Arrays.asList(result("00:00:00:00:00:01", "POWERCRANK 1", -60)));
        adapter.update(Arrays.asList(result("00:00:00:00:00:02", "POWERCRANK 2", -70),
                result("00:00:00:00:00:01", null, -50)));

        // The repeat sighting updates the existing row instead of adding one. The row keeps index
        // 0 and takes the new RSSI, and its missing name replaces the old one, so the row reads
        // n/a.
        assertEquals(2, adapter.getCount());
        ExtendedBluetoothDevice first = (ExtendedBluetoothDevice) adapter.getItem(0);
        assertEquals("00:00:00:00:00:01", first.device.getAddress());
        assertEquals(-50, first.rssi);
        View row = adapter.getView(0, null, new FrameLayout(RuntimeEnvironment.getApplication()));
        assertEquals("n/a", ((TextView) row.findViewById(R.id.row_scan_device_name)).getText().toString());

        // After smallUpadte(0), the entry for 02 is the one at index 0.
        adapter.smallUpadte(0);
        assertEquals("POWERCRANK 2", ((ExtendedBluetoothDevice) adapter.getItem(0)).name);
    }
}
