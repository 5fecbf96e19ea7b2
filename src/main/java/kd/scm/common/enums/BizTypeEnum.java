/*
 * Business type numbers; PUR_STANDARD is compared against bd_biztype's number field.
 */
package kd.scm.common.enums;

public enum BizTypeEnum {
    PUR_STANDARD("110");

    private final String val;

    BizTypeEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
