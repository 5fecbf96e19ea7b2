/*
 * Each constant's value string equals its own name, e.g. ERP_PURORDER has the value ERP_PURORDER.
 */
package kd.scm.mal.common.enums;

/**
 * Business flow after a mall order is audited (app parameter mal_param.bizflow).
 */
public enum MalBizflowParamEnum {
    MALORDER("MALORDER"),
    ERP_PURREQUEST("ERP_PURREQUEST"),
    ERP_PURORDER("ERP_PURORDER");

    private final String val;

    MalBizflowParamEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
