/*
 * Immutable record of one call (number, time, duration and a type code), set once in the
 * constructor and only read back through getters.
 */
package com.dravilix.calltalk.location;

public class CallData {
    private long callDuration;
    private long callTime;
    private int callType;
    private String number;

    public CallData(String number, long callTime, long callDuration, int callType) {
        this.number = number;
        this.callTime = callTime;
        this.callDuration = callDuration;
        this.callType = callType;
    }

    public long getCallDuration() {
        return callDuration;
    }

    public long getCallTime() {
        return callTime;
    }

    public int getCallType() {
        return callType;
    }

    public String getNumber() {
        return number;
    }

    @Override
    public String toString() {
        // Used for logging; the fields appear in constructor order, with the number first.
        return "CallData{number='" + number + '\'' + ", callTime=" + callTime + ", callDurtion=" + callDuration + ", callType=" + callType + '}';
    }
}
