/*
 * Product source codes; "self" is compared against a mall order's platform.
 */
package kd.scm.common.enums;

public enum ProductSourceEnum {
    PRODUCTSOURCE_SELF("self");

    private final String val;

    ProductSourceEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
