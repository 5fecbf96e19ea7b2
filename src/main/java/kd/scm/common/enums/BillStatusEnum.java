/*
 * Maps bill lifecycle states to the single-letter codes stored on bills; getVal returns that code.
 */
package kd.scm.common.enums;

public enum BillStatusEnum {
    SAVE("A"), SUBMIT("B"), AUDIT("C"), CLOSED("D"), CHANGED("E"), CANCELED("Z");

    private final String val;

    BillStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
