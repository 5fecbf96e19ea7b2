/*
 * Each constant carries the lower-case entity number, e.g. PUR_REQUISITION maps to
 * pur_requisition.
 */
package kd.scm.mal.common.enums;

/**
 * ERP source bill types of mall order rows (entity numbers).
 */
public enum SrcBillTypeEnum {
    PM_PURAPPLYBILL("pm_purapplybill"),
    PUR_REQUISITION("pur_requisition");

    private final String val;

    SrcBillTypeEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
