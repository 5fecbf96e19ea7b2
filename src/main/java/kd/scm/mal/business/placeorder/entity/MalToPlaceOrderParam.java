/*
 * Request for toPlaceOrder: the org used when loading the goods, and the items to price.
 */
package kd.scm.mal.business.placeorder.entity;

import java.util.List;

public class MalToPlaceOrderParam {
    /**
     * Passed unchanged into every MalMatGoodsInitParam built by toPlaceOrder.
     */
    private long dptOrgId;
    /**
     * Items whose goods cannot be loaded are dropped from the result without an error.
     */
    private List<MalToPlaceOrderItem> malToPlaceOrderItemList;
    private boolean validateGoodsForPlaceOrder;

    public long getDptOrgId() { return dptOrgId; }
    public void setDptOrgId(long dptOrgId) { this.dptOrgId = dptOrgId; }
    public List<MalToPlaceOrderItem> getMalToPlaceOrderItemList() { return malToPlaceOrderItemList; }
    public void setMalToPlaceOrderItemList(List<MalToPlaceOrderItem> malToPlaceOrderItemList) { this.malToPlaceOrderItemList = malToPlaceOrderItemList; }
    /** Kept for the caller's intent; the only caller turns it off, so toPlaceOrder does not validate. */
    public void setValidateGoodsForPlaceOrder(boolean validateGoodsForPlaceOrder) { this.validateGoodsForPlaceOrder = validateGoodsForPlaceOrder; }
}
