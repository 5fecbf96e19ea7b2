/*
 * Mall order status codes with English names; EmalStatusUtil only ever returns CANCEL "0" or
 * CREATE "1", and CONFIRM "2" is left to other code.
 */
package kd.scm.common.enums;

public enum JDOrderStatusEnum {
    CANCEL("0", "cancel"), CREATE("1", "create"), CONFIRM("2", "confirm");

    private final String val;
    private final String name;

    JDOrderStatusEnum(String val, String name) {
        this.val = val;
        this.name = name;
    }

    public String getVal() {
        return val;
    }

    public String getName() {
        return name;
    }
}
