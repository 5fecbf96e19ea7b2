/*
 * Checks whether an enabled mal_apiconfig record exists for a given integration type.
 */
package kd.scm.common.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Integration configs: an enabled mal_apiconfig record of the type. */
public class ApiConfigUtil {

    public static boolean hasEASConfig() {
        return hasConfig("EAS");
    }

    public static boolean hasCQScmConfig() {
        return hasConfig("CQSCM");
    }

    public static boolean hasXKScmConfig() {
        return hasConfig("XKSCM");
    }

    /**
     * Each call runs its own exists query on type and enable = true; nothing is cached between
     * calls.
     */
    private static boolean hasConfig(String type) {
        return QueryServiceHelper.exists("mal_apiconfig", new QFilter("type", "=", type).and("enable", "=", true).toArray());
    }
}
