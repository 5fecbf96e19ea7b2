/*
 * Confirmation status codes; UNCONFIRM is stored as "A".
 */
package kd.scm.common.enums;

public enum ConfirmStatusEnum {
    UNCONFIRM("A");

    private final String val;

    ConfirmStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
