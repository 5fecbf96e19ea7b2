/*
 * One cart request line: the goods id that finds or creates the row, the platform that decides its
 * goodsource, and the quantity.
 */
package kd.scm.mal.business.shopcart.vo;

import java.math.BigDecimal;

public class MalAddCartParam {
    private long goodsId;
    private String goodsNumber;
    private String platform;
    /**
     * An increment added to the cart row's quantity, not a new total.
     */
    private BigDecimal qty;

    public long getGoodsId() { return goodsId; }
    public void setGoodsId(long goodsId) { this.goodsId = goodsId; }
    public String getGoodsNumber() { return goodsNumber; }
    public void setGoodsNumber(String goodsNumber) { this.goodsNumber = goodsNumber; }
    public String getPlatform() { return platform; }
    public void setPlatform(String platform) { this.platform = platform; }
    public BigDecimal getQty() { return qty; }
    public void setQty(BigDecimal qty) { this.qty = qty; }
}
