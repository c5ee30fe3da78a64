package com.telnoria.inpeakmanager.crank;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in power crank (not the product): "POWERCRANK 101", PIN 4321, on Robolectric's Bluetooth
 * shadows. While in range it advertises the Cycling Power service 0x1818 to the platform scanner,
 * accepts the GATT connection and serves Cycling Power (measurement 0x2A63 about once a second from
 * the cadence and power it is given; control point 0x2A66, calibration 0x0C), Device Information
 * (software revision 0x2A28), the custom service (keeps the commands written to it) and Battery
 * 0x180F. Every answer comes back later through the main looper, as over a real link. It has no DFU
 * bootloader.
 */
public class PowerCrank {
    public static final String NAME = "POWERCRANK 101";
    public static final String PIN = "4321";
    public static final String ADDRESS = "C0:FF:EE:00:01:01";

    public static final UUID CYCLING_POWER = uuid16(0x1818);
    public static final UUID MEASUREMENT = uuid16(0x2A63);
    public static final UUID CONTROL_POINT = uuid16(0x2A66);
    public static final UUID DEVICE_INFO = uuid16(0x180A);
    public static final UUID SOFTWARE_REVISION = uuid16(0x2A28);
    public static final UUID BATTERY = uuid16(0x180F);
    public static final UUID BATTERY_LEVEL = uuid16(0x2A19);
    public static final UUID CCCD = uuid16(0x2902);
    public static final UUID CUSTOM = UUID.fromString("6e40ff00-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID CUSTOM_COMMAND = UUID.fromString("6e40007b-b5a3-f393-e0a9-e50e24dcca9e");

    private static final int LATENCY = 10;        // ms from a request to its answer
    private static final int ADVERTISING = 200;   // ms between advertisements
    private static final int CONNECT_TIMEOUT = 30000;
    private static final int GATT_ERROR = 133;

    public final BluetoothDevice device;
    /** What was written to the custom characteristic: the adopt (0x0C..) and bootloader (0x0A..) commands. */
    public final List<byte[]> commands = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String softwareRevision = "1.28";
    private int cadence, power, battery = 80, calibrationOffset = 12;
    private boolean inRange = true;

    private BluetoothGatt gatt;   // the connected link, or null
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic measurement, revision, batteryLevel;
    private int seconds;
    private double turns, lastEvent, torque;

    public PowerCrank() {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        handler.post(this::advertise);
    }

    public void setSoftwareRevision(String revision) { softwareRevision = revision; }
    public void setCalibrationOffset(int offset) { calibrationOffset = offset; }
    /** Pedalling: cadence in rpm and power in W, measured from the next second on. */
    public void pedal(int rpm, int watts) { cadence = rpm; power = watts; }

    public boolean isConnected() {
        if (gatt != null && shadowOf(gatt).isClosed()) gatt = null;   // closing the client drops the link
        return gatt != null;
    }

    public void setBattery(int level) {
        battery = level;
        if (isConnected()) send(batteryLevel, new byte[]{(byte) level});
    }

    /** Out of range it neither advertises nor answers a connection; a link it has is lost. */
    public void setInRange(boolean in) {
        inRange = in;
        if (!in && isConnected()) shadowOf(gatt).notifyDisconnection(ADDRESS);
    }

    private void advertise() {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (inRange && !isConnected() && scanner != null) {
            byte[] name = NAME.getBytes(StandardCharsets.US_ASCII);
            byte[] adv = new byte[3 + 2 + name.length + 4];
            int i = 0;
            adv[i++] = 2; adv[i++] = 0x01; adv[i++] = 0x06;                       // flags
            adv[i++] = (byte) (name.length + 1); adv[i++] = 0x09;                  // complete local name
            System.arraycopy(name, 0, adv, i, name.length);
            i += name.length;
            adv[i++] = 3; adv[i++] = 0x03; adv[i++] = 0x18; adv[i] = 0x18;        // 16-bit service UUID 0x1818
            ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(adv), -58,
                    SystemClock.elapsedRealtimeNanos());
            ShadowBluetoothLeScanner shadow = Shadow.extract(scanner);
            for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadow.getActiveScans())) {
                ScanCallback callback = scan.scanCallback();
                if (callback != null && (scan.scanFilters().isEmpty()
                        || scan.scanFilters().stream().anyMatch(f -> f.matches(result))))
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
        handler.postDelayed(this::advertise, ADVERTISING);
    }

    /** device.connectGatt(...): the library's callback is in the new BluetoothGatt. */
    private void accept(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattCallback callback = shadow.getGattCallback();
        shadow.setGattCallback(new Link(callback));
        if (!inRange || isConnected()) {
            handler.postDelayed(() -> {
                if (!shadow.isClosed())
                    callback.onConnectionStateChange(newGatt, GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED);
            }, CONNECT_TIMEOUT);
            return;
        }
        BluetoothGattService cp = service(shadow, CYCLING_POWER);
        measurement = characteristic(shadow, cp, MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        characteristic(shadow, cp, CONTROL_POINT,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE);
        revision = characteristic(shadow, service(shadow, DEVICE_INFO), SOFTWARE_REVISION,
                BluetoothGattCharacteristic.PROPERTY_READ);
        characteristic(shadow, service(shadow, CUSTOM), CUSTOM_COMMAND, BluetoothGattCharacteristic.PROPERTY_WRITE);
        batteryLevel = characteristic(shadow, service(shadow, BATTERY), BATTERY_LEVEL,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        handler.postDelayed(() -> shadow.notifyConnection(ADDRESS), LATENCY);
    }

    private static BluetoothGattService service(ShadowBluetoothGatt shadow, UUID uuid) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        shadow.addDiscoverableService(service);
        return service;
    }

    private static BluetoothGattCharacteristic characteristic(ShadowBluetoothGatt shadow,
            BluetoothGattService service, UUID uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            shadow.allowCharacteristicNotification(c);
        }
        service.addCharacteristic(c);
        return c;
    }

    /** Notifies or indicates, if the app has enabled it in the characteristic's CCCD. */
    private void send(BluetoothGattCharacteristic c, byte[] value) {
        byte[] cccd = c.getDescriptor(CCCD).getValue();
        if (cccd == null || cccd.length == 0 || (cccd[0] & 0x03) == 0) return;
        BluetoothGatt link = gatt;
        handler.postDelayed(() -> {
            if (gatt != link) return;
            c.setValue(value);
            app.onCharacteristicChanged(link, c);
        }, LATENCY);
    }

    /** Once a second while connected: crank revolutions and torque from the cadence and power. */
    private void measure(BluetoothGatt link) {
        if (!isConnected() || gatt != link) return;
        seconds++;
        if (cadence > 0) {
            double perSecond = cadence / 60.0, before = turns;
            turns += perSecond;
            if ((int) turns > (int) before) lastEvent = seconds - (turns - (int) turns) / perSecond;
            torque += power / (2 * Math.PI);   // the torque (P / angular speed) times this second's turns
        }
        int t = (int) (torque * 32), revs = (int) turns, event = (int) Math.round(lastEvent * 1024);
        send(measurement, new byte[]{0x24, 0x00, (byte) power, (byte) (power >> 8), (byte) t, (byte) (t >> 8),
                (byte) revs, (byte) (revs >> 8), (byte) event, (byte) (event >> 8)});
        handler.postDelayed(() -> measure(link), 1000);
    }

    /**
     * Stands between ShadowBluetoothGatt, which answers inside each call, and the library's
     * callback: every answer is posted on through the main looper. It also acts as the crank.
     */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback callback;

        Link(BluetoothGattCallback callback) { this.callback = callback; }

        private void later(Runnable answer) { handler.postDelayed(answer, LATENCY); }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            if (state == BluetoothProfile.STATE_CONNECTED) {
                gatt = g;
                app = callback;
                revision.setValue(softwareRevision.getBytes(StandardCharsets.US_ASCII));
                batteryLevel.setValue(new byte[]{(byte) battery});
                handler.postDelayed(() -> measure(g), 1000);
            } else if (gatt == g) {
                gatt = null;
            }
            later(() -> callback.onConnectionStateChange(g, status, state));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            later(() -> callback.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            later(() -> callback.onCharacteristicRead(g, c, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            later(() -> callback.onDescriptorWrite(g, d, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue().clone();
            later(() -> callback.onCharacteristicWrite(g, c, status));
            if (c.getUuid().equals(CUSTOM_COMMAND)) {
                commands.add(value);
            } else if (c.getUuid().equals(CONTROL_POINT) && value.length > 0 && value[0] == 0x0C) {
                later(() -> send(c, new byte[]{0x20, 0x0C, 0x01, (byte) calibrationOffset, (byte) (calibrationOffset >> 8)}));
            }
        }
    }

    private static UUID uuid16(int uuid) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", uuid));
    }
}
