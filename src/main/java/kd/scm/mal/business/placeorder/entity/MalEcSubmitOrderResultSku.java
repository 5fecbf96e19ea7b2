/*
 * Immutable per-goods outcome of a platform submission: the mall goods id, the platform's
 * tax-included price and tax rate, and the id of the platform order the goods ended in.
 */
package kd.scm.mal.business.placeorder.entity;

import java.math.BigDecimal;

/**
 * 电商下单结果中的商品：电商价格、税率及所在的电商（子）订单
 */
public class MalEcSubmitOrderResultSku {
    private Long goodsId;
    private BigDecimal taxPrice;
    private BigDecimal taxRate;
    /**
     * saveEcSplitOrder matches this id against child order ids. When it names no saved child, the
     * goods gets no child entry.
     */
    private String ecOrderId;

    public MalEcSubmitOrderResultSku(Long goodsId, BigDecimal taxPrice, BigDecimal taxRate, String ecOrderId) {
        this.goodsId = goodsId;
        this.taxPrice = taxPrice;
        this.taxRate = taxRate;
        this.ecOrderId = ecOrderId;
    }

    public Long getGoodsId() {
        return goodsId;
    }

    public BigDecimal getTaxPrice() {
        return taxPrice;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public String getEcOrderId() {
        return ecOrderId;
    }
}
