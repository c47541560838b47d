package com.facebook.oxygen.appmanager.configuration.sim;

import com.google.common.base.Objects;

/** Contains information about a {@link android.telephony.TelephonyManager#SIM_STATE_READY} SIM card. */
public class SimInfo {
    /**
     * The numeric code of the {@link android.telephony.TelephonyManager#getSimOperator SIM operator}.
     *
     * <p>Will be {@code null} if the SIM operator is {@code null}.
     */
    public final String operator;

    /**
     * The alphabetic name of the {@link android.telephony.TelephonyManager#getSimOperatorName SIM operator}.
     *
     * <p>Will be {@code null} if the operator name is {@code null}.
     */
    public final String operatorName;

    /**
     * Either field may be null. Guava's Objects.equal and hashCode treat two nulls as equal, so
     * SimInfo(null, null) equals another SimInfo(null, null).
     */
    public SimInfo(String operator, String operatorName) {
        this.operator = operator;
        this.operatorName = operatorName;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;
        SimInfo simInfo = (SimInfo) other;
        // Both fields must match. SimTracker uses this to detect a new SIM, so a change in
        // operator name alone counts as a new SIM.
        return Objects.equal(operator, simInfo.operator) && Objects.equal(operatorName, simInfo.operatorName);
    }

    @Override
    public int hashCode() { return Objects.hashCode(operator, operatorName); }

    @Override
    public String toString() {
        return "SimInfo{" +
                "operator='" + operator + '\'' +
                ", operatorName='" + operatorName + '\'' +
                '}';
    }
}
