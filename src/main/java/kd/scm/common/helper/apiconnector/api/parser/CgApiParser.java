/*
 * Writes order states reported by a platform back onto the locally stored copies of those orders,
 * loading them by order id, overwriting orderstate and saving them in one batch.
 */
package kd.scm.common.helper.apiconnector.api.parser;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CgApiParser {

    /** Writes the platform's order states (order id -> state) into orderstate of the local orders. */
    public static void updateCgOrderState(Map<String, String> orderIdStateMap) {
        updateOrderState("pbd_order_cg", orderIdStateMap);
    }

    /**
     * Shared with SnApiParser, so it works for any entity that has orderid and orderstate fields;
     * ids with no local record are simply not loaded, and local rows sharing an orderid all
     * receive the same state.
     */
    static void updateOrderState(String entity, Map<String, String> orderIdStateMap) {
        DynamicObject[] orders = BusinessDataServiceHelper.load(entity, "orderid,orderstate",
                new QFilter("orderid", "in", orderIdStateMap.keySet()).toArray());
        for (DynamicObject order : orders) {
            order.set("orderstate", orderIdStateMap.get(order.getString("orderid")));
        }
        // All changed orders go to a single save call after the loop, so nothing is written until
        // every state is set.
        SaveServiceHelper.save(orders);
    }
}
