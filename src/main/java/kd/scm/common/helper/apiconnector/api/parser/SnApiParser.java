/*
 * Reuses CgApiParser's shared update to write platform order states into pbd_order_sn.
 */
package kd.scm.common.helper.apiconnector.api.parser;

import java.util.Map;

public class SnApiParser {

    /** Writes the platform's order states (order id -> state) into orderstate of the local orders. */
    public static void updateSnOrderStatus(Map<String, String> orderIdStateMap) {
        CgApiParser.updateOrderState("pbd_order_sn", orderIdStateMap);
    }
}
