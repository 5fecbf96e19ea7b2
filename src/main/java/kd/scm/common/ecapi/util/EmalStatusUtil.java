/*
 * Turns a platform order status into the mall's own order status code, using JDOrderStatusEnum,
 * with only the cancelled state told apart per platform.
 */
package kd.scm.common.ecapi.util;

import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.enums.JDOrderStatusEnum;

public class EmalStatusUtil {

    /**
     * Maps a platform order status to the mall order status (JDOrderStatusEnum values): the
     * platform's cancelled state ("5" on Suning, "0" elsewhere) gives CANCEL, any other CREATE.
     * Type "1" (order status) is the only type callers ask for.
     */
    public static String getNumber(String platformStatus, String type, String platform) {
        // Only the cancelled code differs: "suning" with status "5" gives CANCEL "0", but "jd"
        // with "5" gives CREATE "1"; a null status also falls to CREATE.
        String cancelled = EcPlatformEnum.ECPLATFORM_SUNING.getVal().equals(platform) ? "5" : "0";
        return (cancelled.equals(platformStatus) ? JDOrderStatusEnum.CANCEL : JDOrderStatusEnum.CREATE).getVal();
    }
}
