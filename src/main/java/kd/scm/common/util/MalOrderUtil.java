/*
 * Reads single values from the mall parameter record, each getter running its own query and
 * returning null, or false for the version, when no record is found.
 */
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The mall's app parameters, read from the mal_param record (none: old version, no bizflow). */
public class MalOrderUtil {

    public static boolean getDefaultMalVersion() {
        DynamicObject param = param("malversion");
        // False both when no mal_param record exists and when malversion is false.
        return param != null && param.getBoolean("malversion");
    }

    /** A MalBizflowParamEnum value. */
    public static String getBizFlowParam() {
        DynamicObject param = param("bizflow");
        return param == null ? null : param.getString("bizflow");
    }

    /** "1" = confirm platform orders. */
    public static String confirmOrder() {
        DynamicObject param = param("confirmorder");
        return param == null ? null : param.getString("confirmorder");
    }

    /** The mal_param record with that field, or null. */
    public static DynamicObject param(String field) {
        // No filter is given, so queryOne returns the first mal_param row it finds, selecting only
        // the requested field, or null when the table is empty.
        return QueryServiceHelper.queryOne("mal_param", field, new QFilter[0]);
    }
}
