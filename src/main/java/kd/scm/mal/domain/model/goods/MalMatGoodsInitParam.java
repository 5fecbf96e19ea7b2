/*
 * Carries the per-goods request that MalGoods.batchInstance reads. The two static builders fill
 * the goods id, the quantity and optionally the sku, and the setters then turn on the platform
 * price lookup or set the stock quantity. The fields are package-private, so code in this package
 * reads them without getters.
 */
package kd.scm.mal.domain.model.goods;

import java.math.BigDecimal;

/**
 * What MalGoods.batchInstance needs to know about one wanted goods. The platform is read from the
 * goods record; the org and the delivery area do not change goods data in this module.
 */
public class MalMatGoodsInitParam {
    long goodsId;
    String sku;
    BigDecimal qty;
    boolean queryPriceFromApi;
    BigDecimal qtyForQueryStock;

    /**
     * Only goodsId and qty are stored here. sku stays null, queryPriceFromApi stays false and
     * qtyForQueryStock stays null until they are set.
     */
    public static MalMatGoodsInitParam buildGeneralParam(long goodsId, String platform, BigDecimal qty,
            String adminDivisionId, long orgId) {
        MalMatGoodsInitParam param = new MalMatGoodsInitParam();
        param.goodsId = goodsId;
        param.qty = qty;
        return param;
    }

    /**
     * @param goodsNumber the platform sku asked for (the goods number when blank)
     */
    public static MalMatGoodsInitParam buildGeneralParamWithSku(Long goodsId, String goodsNumber, String platform,
            BigDecimal qty, String adminDivisionId, long orgId) {
        // goodsId is a Long that is unboxed to long here, so a null id throws a
        // NullPointerException.
        MalMatGoodsInitParam param = buildGeneralParam(goodsId, platform, qty, adminDivisionId, orgId);
        param.sku = goodsNumber;
        return param;
    }

    /** Take the platform goods' prices from the platform instead of the goods record. */
    public void setQueryPriceFromApi(boolean queryPriceFromApi) { this.queryPriceFromApi = queryPriceFromApi; }

    /** The quantity the goods is wanted in (defaults to the qty of the builder). */
    public void setQtyForQueryStock(BigDecimal qtyForQueryStock) { this.qtyForQueryStock = qtyForQueryStock; }
}
