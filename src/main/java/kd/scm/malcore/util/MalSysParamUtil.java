/*
 * Reads the unifiedstatement flag through MalOrderUtil.param. When no parameter record is found,
 * the answer is false instead of an error.
 */
package kd.scm.malcore.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.util.MalOrderUtil;

/**
 * Mall app parameters (the mal_param record).
 */
public class MalSysParamUtil {

    /** @return whether e-commerce and self-built statements share one entry (mal_param.unifiedstatement) */
    public static boolean enableUnifiedStatement() {
        DynamicObject param = MalOrderUtil.param("unifiedstatement");
        return param != null && param.getBoolean("unifiedstatement");
    }
}
