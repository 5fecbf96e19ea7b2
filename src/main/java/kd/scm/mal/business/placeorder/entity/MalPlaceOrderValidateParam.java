/*
 * Input for one goods in validateGoods: the loaded goods, or just its id for the not-found
 * message, and an optional quantity.
 */
package kd.scm.mal.business.placeorder.entity;

import java.math.BigDecimal;

import kd.scm.mal.domain.model.goods.MalGoods;
import kd.scm.malcore.domain.MalAdminDivisionInfo;

/**
 * One goods to check before ordering. Without a qty, the goods' wanted quantity is checked.
 */
public class MalPlaceOrderValidateParam {
    /**
     * Read only for the message when malGoods is null.
     */
    private Long goodsId;
    private MalGoods malGoods;
    /**
     * When null, validateGoods falls back to goods.getQty(). If that is also null, every quantity
     * and stock check is skipped.
     */
    private BigDecimal qty;
    private long orgId;
    private MalAdminDivisionInfo malAdminDivisionInfo;

    public Long getGoodsId() { return goodsId; }
    public void setGoodsId(Long goodsId) { this.goodsId = goodsId; }
    public MalGoods getMalGoods() { return malGoods; }
    public void setMalGoods(MalGoods malGoods) { this.malGoods = malGoods; }
    public BigDecimal getQty() { return qty; }
    public void setQty(BigDecimal qty) { this.qty = qty; }
    public void setOrgId(long orgId) { this.orgId = orgId; }
    public void setMalAdminDivisionInfo(MalAdminDivisionInfo malAdminDivisionInfo) { this.malAdminDivisionInfo = malAdminDivisionInfo; }
}
