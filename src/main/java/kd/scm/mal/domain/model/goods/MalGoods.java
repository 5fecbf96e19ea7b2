/*
 * Builds goods objects for an order in batches. batchInstance loads the pmm_prodmanage records for
 * the requested ids and fills self goods' stock from the record. It groups platform goods by
 * source, so each platform gets one getGoodsInfo call for its skus, and applyPlatformInfo then
 * overlays the answer on prices, stock and shelf status. Fields change only inside this class;
 * callers read them through the getters.
 */
package kd.scm.mal.domain.model.goods;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.helper.apiconnector.api.util.EcGroupApiUtil;

/**
 * A mall goods (pmm_prodmanage record) with the prices and stock that apply to one
 * order: platform goods ask their e-commerce platform, self goods use the record.
 */
public class MalGoods {
    private final DynamicObject record;
    /**
     * The request for these goods, also read for the wanted quantity and for whether prices come
     * from the platform.
     */
    private final MalMatGoodsInitParam param;
    private final String sku;
    private BigDecimal price;
    private BigDecimal taxPrice;
    private BigDecimal taxRate;
    private BigDecimal ecPrice;
    private BigDecimal stock;
    private boolean onShelf;

    private MalGoods(DynamicObject record, MalMatGoodsInitParam param) {
        this.record = record;
        this.param = param;
        // The sku sent to the platform: the param's sku when it is non-blank, else the goods
        // number.
        sku = StringUtils.isNotBlank(param.sku) ? param.sku : record.getString("number");
        price = record.getBigDecimal("price");
        taxPrice = record.getBigDecimal("taxprice");
        taxRate = record.getBigDecimal("taxrate");
        // Starts as the record's tax price, which self goods keep.
        ecPrice = taxPrice;
        // Only shelfstatus 1 counts as on shelf; the platform can only turn this off, never on.
        onShelf = "1".equals(record.getString("shelfstatus"));
    }

    /**
     * @param queryStock   fill the available stock (self goods: inventory less locked; platform goods: the platform's)
     * @param fromCache    not used: goods are always read from the store (callers pass false)
     * @return goods id -> goods, for the goods found
     */
    public static Map<Long, MalGoods> batchInstance(List<MalMatGoodsInitParam> params, boolean queryStock, boolean fromCache) {
        Map<Long, MalMatGoodsInitParam> paramMap = new LinkedHashMap<>();
        for (MalMatGoodsInitParam param : params) {
            // A repeated goods id keeps its last param.
            paramMap.put(param.goodsId, param);
        }
        Map<Long, MalGoods> goodsMap = new LinkedHashMap<>();
        Map<String, List<MalGoods>> askPlatform = new HashMap<>();
        // Ids with no record are left out of the result.
        for (DynamicObject record : BusinessDataServiceHelper.load("pmm_prodmanage", "id",
                new QFilter("id", "in", paramMap.keySet()).toArray())) {
            MalGoods goods = new MalGoods(record, paramMap.get(record.getLong("id")));
            goodsMap.put(goods.getId(), goods);
            if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(goods.getProductSource())) {
                if (queryStock) {
                    // Self stock is inventory less locked, e.g. 100 in stock with 30 locked gives
                    // 70.
                    goods.stock = record.getBigDecimal("inventoryqty").subtract(record.getBigDecimal("lockqty"));
                }
            } else if (queryStock || goods.param.queryPriceFromApi) {
                askPlatform.computeIfAbsent(goods.getProductSource(), k -> new ArrayList<>()).add(goods);
            }
        }
        for (Map.Entry<String, List<MalGoods>> group : askPlatform.entrySet()) {
            List<String> skus = new ArrayList<>(group.getValue().size());
            for (MalGoods goods : group.getValue()) {
                skus.add(goods.sku);
            }
            // One call per platform; answers are keyed by sku, so two goods with the same sku get
            // the same info.
            Map<String, Map<String, Object>> infos = EcGroupApiUtil.getGoodsInfo(group.getKey(), skus);
            for (MalGoods goods : group.getValue()) {
                goods.applyPlatformInfo(infos.get(goods.sku), queryStock);
            }
        }
        return goodsMap;
    }

    private void applyPlatformInfo(Map<String, Object> info, boolean queryStock) {
        if (info == null) {
            // unknown to the platform: cannot be bought
            onShelf = false;
            // Stock becomes zero only if it was requested, so null still means not queried.
            stock = queryStock ? BigDecimal.ZERO : null;
            return;
        }
        // The listed price is always taken from the platform; the record prices are replaced only
        // when queryPriceFromApi is set.
        ecPrice = (BigDecimal) info.get("taxPrice");
        if (param.queryPriceFromApi) {
            price = (BigDecimal) info.get("price");
            taxPrice = ecPrice;
            taxRate = (BigDecimal) info.get("taxRate");
        }
        if (queryStock) {
            stock = (BigDecimal) info.get("stock");
        }
        // Requires the platform's onShelf to be Boolean TRUE; a missing or non-Boolean value
        // counts as off.
        onShelf = onShelf && Boolean.TRUE.equals(info.get("onShelf"));
    }

    public Long getId() { return record.getLong("id"); }
    /** The goods record (pmm_prodmanage). */
    public DynamicObject getRecord() { return record; }
    public String getProductId() { return record.getString("id"); }
    public String getProductNumber() { return record.getString("number"); }
    public String getProductSource() { return record.getString("source"); }
    public BigDecimal getPrice() { return price; }
    public BigDecimal getTaxPrice() { return taxPrice; }
    public BigDecimal getTaxRate() { return taxRate; }
    /** The price the e-commerce platform lists (tax included); the record's price for self goods. */
    public BigDecimal getEcPrice() { return ecPrice; }
    /**
     * Read straight from the record, never from the platform.
     */
    public BigDecimal getMinOrderQty() { return record.getBigDecimal("minorderqty"); }
    /** Available stock, or null when not queried. */
    public BigDecimal getStock() { return stock; }
    /** The quantity wanted. */
    public BigDecimal getQty() { return param.qtyForQueryStock != null ? param.qtyForQueryStock : param.qty; }
    public boolean isOnShelf() { return onShelf; }
    /**
     * Returns a new holder on each call, carrying the record's product pool id.
     */
    public GoodsInfo getGoodsInfo() { return new GoodsInfo(record.getLong("prodpool")); }

    public static class GoodsInfo {
        private final long prodPoolId;

        GoodsInfo(long prodPoolId) { this.prodPoolId = prodPoolId; }
        public long getProdPoolId() { return prodPoolId; }
    }
}
