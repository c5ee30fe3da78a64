package com.telnoria.inpeakmanager.parser;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Parses the Cycling Power Measurement characteristic (0x2A63): 16-bit flags, instantaneous
 * power, then the optional fields that the flags announce, in their order.
 */

public class MainParser {
    private static final int PEDAL_POWER_BALANCE_PRESENT = 0x01;
    private static final int ACCUMULATED_TORQUE_PRESENT = 0x04;
    private static final int WHEEL_REVOLUTION_DATA_PRESENT = 0x10;
    private static final int CRANK_REVOLUTION_DATA_PRESENT = 0x20;

    /**
     * Fields that the flags do not announce read as 0.
     */
    public static ParsedPowerData parse(final BluetoothGattCharacteristic characteristic) {
        int offset = 0;
        final int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
        offset += 2;
        final int instantPower = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, offset);
        offset += 2;

        // Pedal power balance, uint8
        if ((flags & PEDAL_POWER_BALANCE_PRESENT) != 0)
            offset += 1;

        // Accumulated torque, uint16 in 1/32 Nm
        int accumulatedTorque = 0;
        if ((flags & ACCUMULATED_TORQUE_PRESENT) != 0) {
            accumulatedTorque = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
            offset += 2;
        }

        // Cumulative wheel revolutions uint32 and last wheel event time uint16
        if ((flags & WHEEL_REVOLUTION_DATA_PRESENT) != 0)
            offset += 6;

        // Cumulative crank revolutions uint16 and last crank event time uint16 in 1/1024 s
        int crankRevolution = 0;
        int lastCrankEvent = 0;
        if ((flags & CRANK_REVOLUTION_DATA_PRESENT) != 0) {
            crankRevolution = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
            lastCrankEvent = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset + 2);
        }

        return new ParsedPowerData(instantPower, accumulatedTorque, crankRevolution, lastCrankEvent);
    }
}
