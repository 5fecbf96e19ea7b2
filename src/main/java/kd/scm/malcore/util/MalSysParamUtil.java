package kd.scm.malcore.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Mall app parameters (the mal_param record).
 */
public class MalSysParamUtil {

    /** @return whether e-commerce and self-built statements share one entry (mal_param.unifiedstatement) */
    public static boolean enableUnifiedStatement() {
        DynamicObject param = QueryServiceHelper.queryOne("mal_param", "unifiedstatement", new QFilter[0]);
        return param != null && param.getBoolean("unifiedstatement");
    }
}
