/*
 * Collects the distinct non-empty erpbillnumber values from the entry rows of all the given mall
 * orders. It then fetches the matching pur_order bills in a single query and returns each bill's
 * billno, billstatus and cfmstatus, keyed by bill number.
 */
package kd.scm.mal.opplugin.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 商城订单工具类
 */
public class MalOrderUtil {

    /**
     * 订单分录 erpbillnumber 对应的采购订单（billno、billstatus、cfmstatus），key 为采购订单编号
     */
    public static Map<String, DynamicObject> getPurOrderBillDynMap(ExtendedDataEntity[] dataEntities) {
        // The set keeps each bill number once, even when many rows or orders point to the same
        // purchase order.
        Set<String> billnos = new HashSet<>();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            for (DynamicObject entry : dataEntity.getDataEntity().getDynamicObjectCollection("entryentity")) {
                if (StringUtils.isNotEmpty(entry.getString("erpbillnumber"))) {
                    billnos.add(entry.getString("erpbillnumber"));
                }
            }
        }
        Map<String, DynamicObject> purOrderMap = new HashMap<>(billnos.size());
        // The query runs even when the set is empty. Numbers that match no purchase order get no
        // key in the map.
        for (DynamicObject purOrder : QueryServiceHelper.query("pur_order", "billno,billstatus,cfmstatus",
                new QFilter[]{new QFilter("billno", "in", billnos)})) {
            // If two rows share a bill number, the later row replaces the earlier one.
            purOrderMap.put(purOrder.getString("billno"), purOrder);
        }
        return purOrderMap;
    }
}
