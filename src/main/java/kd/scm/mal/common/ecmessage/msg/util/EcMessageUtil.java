/*
 * Looks up mall orders by the platform parent order id they were placed under, loading only
 * jdorderid, platform and the entries' goods and order fields.
 */
package kd.scm.mal.common.ecmessage.msg.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 电商消息处理工具
 */
public class EcMessageUtil {

    /** Mall orders by the platform parent order id they were placed as (jdorderid). */
    public static Map<String, DynamicObject> getOrderDyoMap(List<String> parentOrderIds) {
        Map<String, DynamicObject> map = new HashMap<>();
        for (DynamicObject malOrder : BusinessDataServiceHelper.load("mal_order", "jdorderid,platform,entryentity.goods,entryentity.order",
                new QFilter("jdorderid", "in", parentOrderIds).toArray())) {
            // Orders that share one jdorderid collapse to the last one loaded, and ids with no
            // order are absent from the map.
            map.put(malOrder.getString("jdorderid"), malOrder);
        }
        return map;
    }
}
