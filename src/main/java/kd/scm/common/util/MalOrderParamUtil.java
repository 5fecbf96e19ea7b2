/*
 * Passes the mall-version query through to MalOrderUtil.
 */
package kd.scm.common.util;

public class MalOrderParamUtil {

    public static boolean getDefaultMalVersion() {
        return MalOrderUtil.getDefaultMalVersion();
    }
}
