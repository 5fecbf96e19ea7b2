/*
 * Check outcomes: A when every statement line matched its mall order row, B otherwise.
 */
package kd.scm.mal.business.statement.enums;

/**
 * 对账结果
 */
public enum MalCheckResultEnum {
    NO_DIFF("A"), WITH_DIFF("B");

    private final String val;

    MalCheckResultEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
