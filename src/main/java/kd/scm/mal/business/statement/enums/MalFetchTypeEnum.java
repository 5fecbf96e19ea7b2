/*
 * Fetch modes for statement data; the single mode, BY_MALORDER, carries the value malorder.
 */
package kd.scm.mal.business.statement.enums;

/**
 * 对账数据抓取方式
 */
public enum MalFetchTypeEnum {
    BY_MALORDER("malorder");

    private final String val;

    MalFetchTypeEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
