package com.telnoria.inpeakmanager.parser;

/**
 * One Cycling Power Measurement, as read by {@link MainParser}, and the cadence that
 * MainManager works out from two of them.
 */

public class ParsedPowerData {
    /** Instantaneous power in W */
    private final int mInstantPower;
    /** Accumulated torque as sent, in 1/32 Nm */
    private final int mAccumulatedTorque;
    /** Cumulative crank revolutions, uint16 */
    private final int mCrankRevolution;
    /** Last crank event time in 1/1024 s, uint16 */
    private final int mLastCrankEvent;
    /** Cadence in rpm */
    private int mRPM;

    public ParsedPowerData(int instantPower, int accumulatedTorque, int crankRevolution, int lastCrankEvent) {
        mInstantPower = instantPower;
        mAccumulatedTorque = accumulatedTorque;
        mCrankRevolution = crankRevolution;
        mLastCrankEvent = lastCrankEvent;
    }

    public int getInstantPower() {
        return mInstantPower;
    }

    public int getAccumulatedTorque() {
        return mAccumulatedTorque;
    }

    public int getCrankRevolution() {
        return mCrankRevolution;
    }

    public int getLastCrankEvent() {
        return mLastCrankEvent;
    }

    /**
     * Cadence in rpm from two crank samples. Both deltas are taken modulo 65536, as the uint16
     * counters roll over; a time delta of 0 gives 0.
     */
    public int calculateRPM(int revOld, int revNew, int eventOld, int eventNew) {
        final int revolutions = (revNew - revOld) & 0xFFFF;
        final int time = (eventNew - eventOld) & 0xFFFF;
        if (time == 0)
            return 0;
        // long, as 65535 revolutions * 60 * 1024 would overflow an int
        return (int) ((long) revolutions * 60 * 1024 / time);
    }

    public void setmRPM(int rpm) {
        mRPM = rpm;
    }

    public int getmRPM() {
        return mRPM;
    }
}
