/*
 * Logistics confirmation status codes: awaiting confirmation A, confirmed B, rejected C.
 */
package kd.scm.common.enums;

public enum LogisticsStatusEnum {
    BECONFIRMING("A"), CONFIRMED("B"), REJECT("C");

    private final String val;

    LogisticsStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
