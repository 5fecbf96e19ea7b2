/*
 * Return status codes; FINISH is stored as "D".
 */
package kd.scm.common.enums;

public enum ReturnStatusEnum {
    FINISH("D");

    private final String val;

    ReturnStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
