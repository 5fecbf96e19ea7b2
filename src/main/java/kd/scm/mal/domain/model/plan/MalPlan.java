/*
 * Keeps mall purchase plan quantities in step with ordering. batchUpdateJoinQtyAndQty loads the
 * plan rows that match the given ERP source entries, shifts their joinqty by the given amounts,
 * recomputes remainqty and saves them. validateMaxPurchaseOrderQty only queries the same
 * quantities to report the entries that ask for more than remains. Callers must first build a map
 * keyed by source entry id or by plan entry id.
 */
package kd.scm.mal.domain.model.plan;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Mall purchase plan (mal_plan). Each entry row plans "qty"; "joinqty" is the part already placed in
 * mall orders and "remainqty" what is left to order.
 */
public class MalPlan {

    /**
     * Adds the quantities (negative to take back) to the joined qty of the plan rows made from the
     * given ERP source entries (entry field srcentryid) and recomputes their remaining qty.
     */
    public static void batchUpdateJoinQtyAndQty(Map<String, BigDecimal> srcEntryIdQtyMap) {
        // A plan is loaded when any one of its entries matches. Its other rows, whose srcentryid
        // is not in the map, are skipped by the null check below.
        DynamicObject[] plans = BusinessDataServiceHelper.load("mal_plan", "entryentity.srcentryid,entryentity.qty,entryentity.joinqty",
                new QFilter("entryentity.srcentryid", "in", srcEntryIdQtyMap.keySet()).toArray());
        for (DynamicObject plan : plans) {
            for (DynamicObject entry : plan.getDynamicObjectCollection("entryentity")) {
                BigDecimal qty = srcEntryIdQtyMap.get(entry.getString("srcentryid"));
                if (qty != null) {
                    // Example: joinqty 3 and qty 10 with a change of +4 give joinqty 7 and
                    // remainqty 3. A change of -2 gives joinqty 1 and remainqty 9. remainqty is
                    // not clamped, so it goes negative when joinqty passes qty.
                    BigDecimal joinQty = entry.getBigDecimal("joinqty").add(qty);
                    entry.set("joinqty", joinQty);
                    entry.set("remainqty", entry.getBigDecimal("qty").subtract(joinQty));
                }
            }
        }
        // All loaded plans are saved in one call, including any whose rows did not change.
        SaveServiceHelper.save(plans);
    }

    /**
     * @param planEntryIdQtyMap plan entry id -> quantity wanted
     * @return plan entry id -> quantity still available (at least 0), for the entries asking for more
     */
    public static Map<Long, BigDecimal> validateMaxPurchaseOrderQty(Map<Long, BigDecimal> planEntryIdQtyMap) {
        Map<Long, BigDecimal> maxQtyMap = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("mal_plan", "entryentity.id,entryentity.qty,entryentity.joinqty",
                new QFilter("entryentity.id", "in", planEntryIdQtyMap.keySet()).toArray())) {
            long entryId = row.getLong("entryentity.id");
            // The available quantity is qty minus joinqty, floored at zero. For example, qty 10
            // and joinqty 12 give 0, not -2.
            BigDecimal maxQty = row.getBigDecimal("entryentity.qty").subtract(row.getBigDecimal("entryentity.joinqty")).max(BigDecimal.ZERO);
            BigDecimal qty = planEntryIdQtyMap.get(entryId);
            // Example: with 3 available, a request of 5 is reported with 3. A request of exactly 3
            // passes, because only a larger request counts.
            if (qty != null && qty.compareTo(maxQty) > 0) {
                maxQtyMap.put(entryId, maxQty);
            }
        }
        // An empty map means every entry found fits. Entry ids that the query does not find never
        // appear in the result.
        return maxQtyMap;
    }
}
