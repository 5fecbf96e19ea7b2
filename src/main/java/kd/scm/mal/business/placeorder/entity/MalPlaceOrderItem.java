/*
 * Prices one goods line when it is created and exposes the goods' price, quantity rules and record
 * fields for display.
 */
package kd.scm.mal.business.placeorder.entity;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.scm.mal.domain.model.goods.MalGoods;

/**
 * One goods line of a placed order, priced with the goods' current tax-included price.
 * No discount applies and no freight is charged, so both stay 0.
 */
public class MalPlaceOrderItem {
    private final MalGoods goods;
    private final BigDecimal amount;
    private final Long taxRateId;

    public MalPlaceOrderItem(MalGoods goods, BigDecimal qty, Long taxRateId) {
        this.goods = goods;
        // The amount is fixed here as price times qty, rounded half-up to two places; for example,
        // 3.335 × 3 = 10.005 becomes 10.01. qty must be non-null. getGoodsPrice and getTaxPrice
        // read the goods on each call instead.
        this.amount = goods.getTaxPrice().multiply(qty).setScale(2, RoundingMode.HALF_UP);
        this.taxRateId = taxRateId;
    }

    public Long getGoodsId() { return goods.getId(); }
    public BigDecimal getGoodsPrice() { return goods.getTaxPrice(); }
    public BigDecimal getGoodsAmount() { return amount; }
    public BigDecimal getExtAmount() { return BigDecimal.ZERO; }
    public BigDecimal getAvgFreight() { return BigDecimal.ZERO; }
    public BigDecimal getTaxPrice() { return goods.getTaxPrice(); }
    /**
     * The tax amount equals the goods amount, since the price already includes tax.
     */
    public BigDecimal getTaxAmount() { return amount; }
    public Long getTaxRateId() { return taxRateId; }
    public BigDecimal getMinOrderQty() { return goods.getMinOrderQty(); }
    /**
     * The protocol number and thumbnail are read from the goods' record on each call.
     */
    public String getProtocolNo() { return goods.getRecord().getString("protocolno"); }
    public String getThumbnail() { return goods.getRecord().getString("thumbnail"); }
}
