/*
 * Feeds hand-built Cycling Power Measurement values to the parser and checks the fields it reads
 * and the cadence it derives.
 */
package com.telnoria.inpeakmanager.parser;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothGattCharacteristic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class MainParserTest {

    /**
     * The 2A63 UUID is the Cycling Power Measurement characteristic. Bytes are given as ints so
     * that values above 127 need no casts, and each cast keeps the low eight bits.
     */
    private static ParsedPowerData parse(int... bytes) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(
                UUID.fromString("00002A63-0000-1000-8000-00805f9b34fb"), 0, 0);
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++)
            value[i] = (byte) bytes[i];
        c.setValue(value);
        return MainParser.parse(c);
    }

    @Test
    public void optionalFieldsBeforeTheCrankDataShiftIt() {
        // flags: balance, torque, wheel and crank data; power -2 W
        ParsedPowerData data = parse(0x35, 0x00, 0xFE, 0xFF, 50, 0x40, 0x01,
                1, 2, 3, 4, 5, 6, 0x10, 0x00, 0x00, 0x04);
        // The fields are little-endian: power FE FF is -2, balance takes one byte, and torque 40
        // 01 is 320. The six wheel bytes are skipped, then crank revolutions 10 00 is 16 and the
        // last event 00 04 is 1024.
        assertEquals(-2, data.getInstantPower());
        assertEquals(320, data.getAccumulatedTorque());
        assertEquals(16, data.getCrankRevolution());
        assertEquals(1024, data.getLastCrankEvent());

        // crank data alone follows the power directly; absent torque reads 0
        data = parse(0x20, 0x00, 0xFA, 0x00, 0x07, 0x00, 0x00, 0x08);
        // 0x20 sets only the crank-data flag: FA 00 is 250 W, followed by 7 revolutions and a last
        // event of 00 08, which is 2048.
        assertEquals(250, data.getInstantPower());
        assertEquals(0, data.getAccumulatedTorque());
        assertEquals(7, data.getCrankRevolution());
        assertEquals(2048, data.getLastCrankEvent());
    }

    @Test
    public void cadenceCountsAcrossTheRollOverAndIsZeroWithoutTime() {
        ParsedPowerData data = parse(0x00, 0x00, 0x00, 0x00);
        // Event times tick in 1/1024 s, so 3 revolutions over 2048 ticks, which is 2 s, give 90
        // rpm.
        assertEquals(90, data.calculateRPM(10, 13, 1024, 3072));
        // Both 16-bit counters wrap: 65535 to 1 is 2 revolutions, and 65024 to 1536 is 2048 ticks,
        // so the cadence is 60 rpm.
        assertEquals(60, data.calculateRPM(65535, 1, 65024, 1536));
        // A zero time span gives 0.
        assertEquals(0, data.calculateRPM(10, 10, 500, 500));
    }
}
