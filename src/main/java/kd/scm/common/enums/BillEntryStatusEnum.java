/*
 * Holds the status code for bill entries; COMMON is stored as "A".
 */
package kd.scm.common.enums;

public enum BillEntryStatusEnum {
    COMMON("A");

    private final String val;

    BillEntryStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
