/*
 * Organization type codes as used in bos_org_biz's fromtype and totype fields.
 */
package kd.scm.common.enums;

public enum OrgTypeEnum {
    PURCHASE("02"), INVENTORY("05"), ACCOUNTING("10");

    private final String val;

    OrgTypeEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
