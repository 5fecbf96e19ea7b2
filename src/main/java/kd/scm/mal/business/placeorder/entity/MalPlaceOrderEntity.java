/*
 * Accumulates the priced lines of one supplier and keeps the goods and discount totals running as
 * lines are added.
 */
package kd.scm.mal.business.placeorder.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * The lines of one supplier and their sums. No freight is charged (0).
 */
public class MalPlaceOrderEntity {
    private final List<MalPlaceOrderItem> placeOrderItemList = new ArrayList<>();
    /**
     * Both totals change only in addItem, so lines must be added through it to stay in step with
     * the list.
     */
    private BigDecimal totalGoodsAmt = BigDecimal.ZERO;
    private BigDecimal totalExtAmount = BigDecimal.ZERO;

    public void addItem(MalPlaceOrderItem item) {
        placeOrderItemList.add(item);
        // For example, lines of 100.00 and 50.50 give a goods total of 150.50. With a zero
        // discount and zero freight, the subtotal is also 150.50.
        totalGoodsAmt = totalGoodsAmt.add(item.getGoodsAmount());
        totalExtAmount = totalExtAmount.add(item.getExtAmount());
    }

    public List<MalPlaceOrderItem> getPlaceOrderItemList() { return placeOrderItemList; }
    public BigDecimal getFreight() { return BigDecimal.ZERO; }
    public BigDecimal getTotalGoodsAmt() { return totalGoodsAmt; }
    public BigDecimal getTotalExtAmount() { return totalExtAmount; }
    /** goods amount + freight - discount */
    public BigDecimal getSubTotalAmount() { return totalGoodsAmt.add(getFreight()).subtract(totalExtAmount); }
}
