/*
 * Reverses the requested-return quantities for cancelled return requests: it gathers each return
 * entry's quantity by source entry id, subtracts it from the matching mall order entries and then
 * from the purchase order entries that point back to those same mall entries, saving each set of
 * orders in its own batch.
 */
package kd.scm.common.util;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.ProductSourceEnum;

public class AfterSaleUtil {

    /**
     * Takes cancelled return requests' quantities back off the requested-return totals of the
     * mall order and purchase order entries (the reverse of the return request audit).
     */
    public static void writeBackMalOrderAndPurOrder(DynamicObjectCollection returnReqs) {
        // Key is the return entry's srcentryid, the mall order entry id; if two return entries
        // share one, the later quantity replaces the earlier rather than adding up.
        Map<String, BigDecimal> returnQtyMap = new HashMap<>();
        for (DynamicObject req : returnReqs) {
            for (DynamicObject entry : req.getDynamicObjectCollection("entryentity")) {
                returnQtyMap.put(entry.getString("srcentryid"), entry.getBigDecimal("qty"));
            }
        }
        // Mall order entries are matched on their own id, while purchase order entries below are
        // matched on their srcentryid against the same keys.
        DynamicObject[] malOrders = BusinessDataServiceHelper.load("mal_order",
                "entryentity,entryentity.sumreturnreqqty,entryentity.returnamount,entryentity.taxprice,platform",
                new QFilter("entryentity.id", "in", returnQtyMap.keySet()).toArray());
        for (DynamicObject malOrder : malOrders) {
            for (DynamicObject entry : malOrder.getDynamicObjectCollection("entryentity")) {
                BigDecimal returnQty = returnQtyMap.get(entry.getString("id"));
                if (returnQty != null) {
                    // For example sumreturnreqqty 5 and a cancelled return of 2 leaves 3; on a
                    // "self" order with taxprice 10 returnamount becomes 3 × 10 = 30.
                    BigDecimal sumReturnReqQty = entry.getBigDecimal("sumreturnreqqty").subtract(returnQty);
                    if (ProductSourceEnum.PRODUCTSOURCE_SELF.getVal().equals(malOrder.getString("platform"))) {
                        entry.set("returnamount", sumReturnReqQty.multiply(entry.getBigDecimal("taxprice")));
                    }
                    entry.set("sumreturnreqqty", sumReturnReqQty);
                }
            }
        }
        SaveServiceHelper.save(malOrders);
        // Loaded only after the mall orders are saved; each materialentry whose srcentryid is a
        // key loses that quantity, and other entries are left unchanged.
        DynamicObject[] purOrders = BusinessDataServiceHelper.load("pur_order",
                "materialentry,materialentry.sumreturnreqqty,materialentry.srcentryid",
                new QFilter("materialentry.srcentryid", "in", returnQtyMap.keySet()).toArray());
        for (DynamicObject purOrder : purOrders) {
            for (DynamicObject entry : purOrder.getDynamicObjectCollection("materialentry")) {
                BigDecimal returnQty = returnQtyMap.get(entry.getString("srcentryid"));
                if (returnQty != null) {
                    entry.set("sumreturnreqqty", entry.getBigDecimal("sumreturnreqqty").subtract(returnQty));
                }
            }
        }
        SaveServiceHelper.save(purOrders);
    }
}
