/*
 * Holds the flags for the per-goods checks in validateGoods, all false unless set since Java
 * defaults them, and a cap on distinct suppliers.
 */
package kd.scm.mal.business.placeorder.entity;

/**
 * Which checks MalPlaceOrderService.validateGoods runs (also passed as JSON in option variable
 * MAL_PLACE_ORDER_VALIDATE_OPTION). A max supplier count of 0 means no limit.
 */
public class MalPlaceOrderValidateOption {
    private boolean validateMinOrderQty;
    private boolean validateStock;
    private boolean validateMinPackageQty;
    /**
     * The cap is compared against the distinct supplier ids of goods that passed the existence and
     * shelf checks. For example, a cap of 2 with goods from three suppliers adds one error.
     * Negative values also mean no cap, since only values above zero are tested.
     */
    private int maxSupplierCount;

    public boolean isValidateMinOrderQty() { return validateMinOrderQty; }
    public void setValidateMinOrderQty(boolean validateMinOrderQty) { this.validateMinOrderQty = validateMinOrderQty; }
    public boolean isValidateStock() { return validateStock; }
    public void setValidateStock(boolean validateStock) { this.validateStock = validateStock; }
    public boolean isValidateMinPackageQty() { return validateMinPackageQty; }
    public void setValidateMinPackageQty(boolean validateMinPackageQty) { this.validateMinPackageQty = validateMinPackageQty; }
    public int getMaxSupplierCount() { return maxSupplierCount; }
    public void setMaxSupplierCount(int maxSupplierCount) { this.maxSupplierCount = maxSupplierCount; }
}
