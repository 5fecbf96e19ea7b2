/*
 * A value holder with setters only, for one goods' id, product number, minimum order quantity,
 * price, tax price, tax rate and e-commerce price.
 */
package kd.scm.mal.domain.model.goods;

import java.math.BigDecimal;

/**
 * Goods prices kept in the session cache while a mall order is saved.
 */
public class MalCacheGoodsInfo {
    private Long goodsId;
    private String productNumber;
    private BigDecimal minOrderQty;
    private BigDecimal price;
    private BigDecimal taxPrice;
    private BigDecimal taxRate;
    /**
     * Held separately from taxPrice, as MalGoods keeps the platform's listed price apart from the
     * price charged.
     */
    private BigDecimal ecPrice;

    public void setGoodsId(Long goodsId) { this.goodsId = goodsId; }
    public void setProductNumber(String productNumber) { this.productNumber = productNumber; }
    public void setMinOrderQty(BigDecimal minOrderQty) { this.minOrderQty = minOrderQty; }
    public void setPrice(BigDecimal price) { this.price = price; }
    public void setTaxPrice(BigDecimal taxPrice) { this.taxPrice = taxPrice; }
    public void setTaxRate(BigDecimal taxRate) { this.taxRate = taxRate; }
    public void setEcPrice(BigDecimal ecPrice) { this.ecPrice = ecPrice; }
}
