/*
 * Result of toPlaceOrder: the supplier groups in first-seen order and their grand total.
 */
package kd.scm.mal.business.placeorder.vo;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.scm.mal.business.placeorder.entity.MalPlaceOrderEntity;

public class MalPlaceOrderVo {
    /** supplier masterid (as text, "0" for none) -> its lines */
    private final Map<String, MalPlaceOrderEntity> supplierIdToPlaceOrderEntityMap = new LinkedHashMap<>();

    public Map<String, MalPlaceOrderEntity> getSupplierIdToPlaceOrderEntityMap() { return supplierIdToPlaceOrderEntityMap; }

    /** sum of the suppliers' subtotals */
    public BigDecimal getSumAmount() {
        // An empty map sums to zero; for example, subtotals of 150.50 and 20.00 give 170.50.
        BigDecimal sum = BigDecimal.ZERO;
        for (MalPlaceOrderEntity entity : supplierIdToPlaceOrderEntityMap.values()) {
            sum = sum.add(entity.getSubTotalAmount());
        }
        return sum;
    }
}
