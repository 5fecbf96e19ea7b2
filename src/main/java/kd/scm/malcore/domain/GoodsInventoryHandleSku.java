/*
 * One goods line of an inventory change: the goods id, the goods number and the quantity. goodsId
 * is 0 and qty is null until they are set.
 */
package kd.scm.malcore.domain;

import java.io.Serializable;
import java.math.BigDecimal;

public class GoodsInventoryHandleSku implements Serializable {
    private static final long serialVersionUID = 1L;
    private long goodsId;
    private String goodsNumber;
    private BigDecimal qty;

    public long getGoodsId() { return goodsId; }
    public void setGoodsId(long goodsId) { this.goodsId = goodsId; }
    public String getGoodsNumber() { return goodsNumber; }
    public void setGoodsNumber(String goodsNumber) { this.goodsNumber = goodsNumber; }
    public BigDecimal getQty() { return qty; }
    public void setQty(BigDecimal qty) { this.qty = qty; }
}
