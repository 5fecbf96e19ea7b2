/*
 * Stamps one state value onto a chosen field of the local JD order copies found by order number,
 * then saves them together.
 */
package kd.scm.common.helper.apiconnector.api.parser;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class JdApiParser {

    /** Sets field fieldKey to state on the local JD orders whose number is in orderIds. */
    public static void updateJdOrderStatus(String fieldKey, Set<String> orderIds, String state) {
        // fieldKey is joined into the select list and then set, so it must be a real field of
        // pbd_jdorder; numbers with no local order are skipped.
        DynamicObject[] orders = BusinessDataServiceHelper.load("pbd_jdorder", "number," + fieldKey,
                new QFilter("number", "in", orderIds).toArray());
        for (DynamicObject order : orders) {
            order.set(fieldKey, state);
        }
        SaveServiceHelper.save(orders);
    }
}
