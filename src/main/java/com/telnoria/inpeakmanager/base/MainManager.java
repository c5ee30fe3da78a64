package com.telnoria.inpeakmanager.base;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.telnoria.inpeakmanager.parser.MainParser;
import com.telnoria.inpeakmanager.parser.ParsedPowerData;

import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.Request;

/**
 * This is the main MainService manager class, that controls
 * lifecycle of a services. Also there is UUID of interest services and
 * characteristics defined
 */

public class MainManager extends BleManager<MainManagerCallbacks> {
    private static final String TAG  ="TemplateManager";

    /** Cycling power measurements service UUID */
    public static final UUID CYCLING_POWER_SERVICE_UUID = UUID.fromString("00001818-0000-1000-8000-00805f9b34fb");
    /** Device info service UUID */
    public static final UUID DEVICE_INFO_SERVICE_UUID = UUID.fromString("0000180A-0000-1000-8000-00805f9b34fb");
    /** Custom IN Peak service UUID*/
    public static final UUID CUSTOM_INPEAK_SERVICE_UUID = UUID.fromString("6e40ff00-b5a3-f393-e0a9-e50e24dcca9e");
    /** Cycling power measurement characteristic UUID */
    private static final UUID CYCLING_POWER_CHARACTERISTIC_UUID = UUID.fromString("00002A63-0000-1000-8000-00805f9b34fb");
    /** Cycling power control point UUID */
    private static final UUID CYCLING_POWER_CONTROL_POINT_UUID = UUID.fromString("00002A66-0000-1000-8000-00805f9b34fb");
    /** Software revision string UUID */
    private static final UUID SOFTWARE_REVISION_STRING_UUID = UUID.fromString("00002A28-0000-1000-8000-00805f9b34fb");
    /** Custom IN Peak characteristic UUID, written with device commands */
    private static final UUID CUSTOM_INPEAK_CHARACTERISTIC_STRING_UUID = UUID.fromString("6e40007b-b5a3-f393-e0a9-e50e24dcca9e");



    /** Main characteristic which represents measurements */
    private BluetoothGattCharacteristic mCharacteristic;
    /** Cycling power control point */
    private BluetoothGattCharacteristic mCharacteristicCP;
    /** RPM custom characteristic */
    private BluetoothGattCharacteristic mCharacteristicRPM;
    /** Software revision string (like number)*/
    private BluetoothGattCharacteristic mCharacteristicSoft;

    /** Number of consecutive notifications with unchanged crank revolution value, used for custom RPM calculation algorithm*/
    private int mCounterZeros;

    /** Crank revolution reference - new value */
    private int mCrankRevNew = 0;
    /** Crank revolution reference - old value, temporarily used for comparing */
    private int mCrankRevOld = 0;


    private int mEventOld_skip = 0; /** temporarily used */
    /** Last crank event recent value */
    private int mEventNew = 0;
    /** Last crank event old value, temporarily used for comparison */
    private int mEventOld = 0;
    /** RPM calculations reference */
    private int mRPM = 0;


    public MainManager(Context context) {
        super(context);

    }

    @Override
    protected BleManagerGattCallback getGattCallback() {
        return mGattCallback;
    }

    /**
     * Executes calibration by enabling indications on Cycling Power Control Point characteristic
     * and sending write request to it after 500ms
     */
    void calibrate()
    {
        if (mCharacteristicCP != null)
        {
            // Indications are enabled first because the calibration result comes back as an
            // indication, handled in onCharacteristicIndicated. The 500 ms delay puts the write
            // after that request.
            enqueue(enableIndications(mCharacteristicCP));

            Timer t = new Timer();

            t.schedule(new TimerTask() {
                @Override
                public void run() {
                    // This runs on the Timer thread, not on the caller's thread.
                    enqueue(writeCharacteristic(mCharacteristicCP, hexStringToByteArray("0c000000")));
                    t.cancel();

                }
            }, 500);
        }
    }

    /**
     * Adopt (aka configure) crank revolutions to Custom Characteristic
     */
    void adopt()
    {
        if (mCharacteristicRPM != null)
        {
            // adopt and toBootloader write to the same custom characteristic and differ only in
            // the first byte. Both do nothing when the custom service was not found.
            enqueue(writeCharacteristic(mCharacteristicRPM, hexStringToByteArray("0c000000")));
        }
    }

    /**
     * Ask for soft number by reading software revision string.
     */
    void askForSoftNumber()
    {
        if (mCharacteristicSoft != null)
        {
            enqueue(readCharacteristic(mCharacteristicSoft));
        }
    }

    /**
     * Sends the command that places the device in bootloader mode, so that it can be updated
     */
    void toBootloader()
    {

        if (mCharacteristicRPM != null)
        {
            enqueue(writeCharacteristic(mCharacteristicRPM, hexStringToByteArray("0A000000")));
        }
    }

    /** String To Byte Array conversion */
    private static byte[] hexStringToByteArray(String s) {
        // Expects an even-length string of hex digits; "0c000000" becomes {0x0C, 0, 0, 0}. An odd
        // length throws. A non-hex character gives -1 from Character.digit, which goes into the
        // byte unchecked.
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Returns a new reversed array and a null input gives null, e.g. {0x34, 0x12} becomes {0x12,
     * 0x34}.
     */
    private byte[] invertEndianness(byte[] bytes) {
        if(bytes == null){
            return null;
        }else{
            byte[] invertedBytes = new byte[bytes.length];

            for(int i = 0; i < invertedBytes.length; i++){
                invertedBytes[i] = bytes[bytes.length - i - 1];
            }
            return invertedBytes;
        }
    }

    /**
     * Byte array to string conversion
     */
    final private static char[] hexArray = "0123456789ABCDEF".toCharArray();
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking with 0xFF stops a negative byte from sign-extending, so (byte)0xAB becomes
            // "AB" rather than an out-of-range index.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }



    /**
     * This is the main gatt callback class, which controls all from service discovering,
     * measurements, calibration responses and software revision receiving.
     */
    private final BleManagerGattCallback mGattCallback = new BleManagerGattCallback() {

        @Override
        protected Deque<Request> initGatt(BluetoothGatt gatt) {

            LinkedList<Request> requests = new LinkedList<>();
            // Measurement notifications are enabled before the software revision is read. Requests
            // run in the order they were added.
            requests.add(enableNotifications(mCharacteristic));
            requests.add(readCharacteristic(mCharacteristicSoft));
            return requests;
        }

        @Override
        protected boolean isRequiredServiceSupported(BluetoothGatt gatt) {

            final BluetoothGattService service = gatt.getService(CYCLING_POWER_SERVICE_UUID);
            final BluetoothGattService serviceInfo = gatt.getService(DEVICE_INFO_SERVICE_UUID);
            final BluetoothGattService serviceCustom = gatt.getService(CUSTOM_INPEAK_SERVICE_UUID);
            if (service != null)
            {
                mCharacteristic = service.getCharacteristic(CYCLING_POWER_CHARACTERISTIC_UUID);
                mCharacteristicCP = service.getCharacteristic(CYCLING_POWER_CONTROL_POINT_UUID);
            }

            if (serviceInfo != null)
            {
                mCharacteristicSoft = serviceInfo.getCharacteristic(SOFTWARE_REVISION_STRING_UUID);
            }

            if (serviceCustom != null)
            {
                mCharacteristicRPM = serviceCustom.getCharacteristic(CUSTOM_INPEAK_CHARACTERISTIC_STRING_UUID);
            }



            // Only the power measurement characteristic is required. The other characteristics may
            // stay null, and the commands that use them are then skipped.
            return mCharacteristic != null;

        }

        @Override
        protected void onDeviceDisconnected() {
            // The characteristics and the crank counters belong to this connection.
            mCharacteristic = null;
            mCharacteristicCP = null;
            mCharacteristicRPM = null;
            mCharacteristicSoft = null;
            mCounterZeros = mCrankRevNew = mEventNew = mRPM = 0;
        }

        @Override
        protected void onDeviceReady() {
            super.onDeviceReady();
        }

        @Override
        protected void onCharacteristicNotified(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            if (characteristic.getUuid().equals(mCharacteristic.getUuid()))
            {
                final ParsedPowerData data = MainParser.parse(characteristic);

                // Repeated crank revolution values are skipped up to three times before RPM is recalculated
                if (data.getCrankRevolution() == mCrankRevNew && mCounterZeros <= 2)
                    mCounterZeros++;
                else
                    {
                        mCounterZeros = 0;
                        mCrankRevOld = mCrankRevNew;
                        mEventOld = mEventNew;
                        mEventOld_skip = mEventOld;
                        mCrankRevNew = data.getCrankRevolution();
                        mEventNew = data.getLastCrankEvent();

                        mRPM = data.calculateRPM(mCrankRevOld, mCrankRevNew, mEventOld, mEventNew);
                }



                // A negative RPM is reported as 0, while mRPM itself keeps the negative value for
                // the next notification.
                if (mRPM >= 0)
                    data.setmRPM(mRPM);
                else
                    data.setmRPM(0);


                callbacks.onSampleValueReceived(data);
            }
        }

        @Override
        protected void onCharacteristicIndicated(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (characteristic.getUuid().equals(mCharacteristicCP.getUuid()))
            {
                byte[] val = characteristic.getValue();
                // Bytes 3 and 4 are little-endian. Reversing them gives big-endian hex, e.g. 0x10,
                // 0x00 becomes "0010", which is 16. Fewer than three bytes throws; with three or
                // four bytes, the missing bytes read as zero.
                byte[] tmp = Arrays.copyOfRange(val, 3,5);
                tmp = invertEndianness(tmp);
                String num = bytesToHex(tmp);
                int value = Integer.parseInt(num, 16);

                // Large values are turned negative, e.g. 65534 becomes -2 and 65535 becomes -1.
                if (value > 30000)
                    value -=65536;

                // Byte 2 is read as a signed byte. Only the value 1 counts as success.
                int returnedCP = val[2];
                boolean ok;

                switch (returnedCP)
                {
                    case 0:
                        ok = false;
                        break;
                    case 1:
                        ok = true;
                        break;
                    default:
                        ok = false;

                }
                callbacks.onCalibrateValueReceived(ok, value);

            }
        }

        @Override
        protected void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            if (characteristic.getUuid().equals(mCharacteristicSoft.getUuid()))
            {
                byte[] val = characteristic.getValue();
                // Decoded with the platform default charset.
                String soft = new String(val);
                callbacks.onSoftNumberReceive(soft);

            }


        }

        @Override
        protected void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

        }
    };
}
