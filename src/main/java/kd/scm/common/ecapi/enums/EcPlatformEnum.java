/*
 * Lists the e-commerce platforms the mall talks to, each with the short code stored on records and
 * a display name, plus a lookup from code to constant.
 */
package kd.scm.common.ecapi.enums;

public enum EcPlatformEnum {
    ECPLATFORM_SELF("self", "自营"), ECPLATFORM_JD("jd", "京东"), ECPLATFORM_JDPRO("jdpro", "京东专业版"),
    ECPLATFORM_SUNING("suning", "苏宁"), ECPLATFORM_XY("xy", "西域"), ECPLATFORM_CG("cg", "晨光"),
    ECPLATFORM_DL("dl", "得力"), ECPLATFORM_XFS("xfs", "鑫方盛"), ECPLATFORM_ZKH("zkh", "震坤行");

    private final String val;
    private final String name;

    EcPlatformEnum(String val, String name) {
        this.val = val;
        this.name = name;
    }

    public String getVal() {
        return val;
    }

    public String getName() {
        return name;
    }

    /**
     * Linear scan by code: "jd" gives ECPLATFORM_JD, while an unknown code or null gives null
     * (equals(null) is false), so callers must check the result.
     */
    public static EcPlatformEnum fromVal(String val) {
        for (EcPlatformEnum e : values()) {
            if (e.val.equals(val)) {
                return e;
            }
        }
        return null;
    }
}
