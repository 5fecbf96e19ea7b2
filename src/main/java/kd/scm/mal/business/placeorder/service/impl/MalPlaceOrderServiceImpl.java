/*
 * Implements the pre-order checks and per-supplier pricing. validateGoods walks the params once
 * and returns every message rather than stopping at the first. It stops early for missing or
 * off-shelf goods, applies the option's quantity and stock checks to the rest, then applies the
 * supplier cap. toPlaceOrder loads all goods in one batch with API pricing, reads every tax rate
 * once, and groups the priced lines by supplier master id in input order.
 */
package kd.scm.mal.business.placeorder.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.mal.business.placeorder.entity.MalPlaceOrderEntity;
import kd.scm.mal.business.placeorder.entity.MalPlaceOrderItem;
import kd.scm.mal.business.placeorder.entity.MalPlaceOrderValidateOption;
import kd.scm.mal.business.placeorder.entity.MalPlaceOrderValidateParam;
import kd.scm.mal.business.placeorder.entity.MalPlaceOrderValidateResult;
import kd.scm.mal.business.placeorder.entity.MalToPlaceOrderItem;
import kd.scm.mal.business.placeorder.entity.MalToPlaceOrderParam;
import kd.scm.mal.business.placeorder.service.MalPlaceOrderService;
import kd.scm.mal.business.placeorder.vo.MalPlaceOrderVo;
import kd.scm.mal.domain.model.goods.MalGoods;
import kd.scm.mal.domain.model.goods.MalMatGoodsInitParam;

public class MalPlaceOrderServiceImpl implements MalPlaceOrderService {
    /**
     * The resource project passed to every ResManager.loadKDString call here.
     */
    private static final String PROJECT = "scm-mal-business";

    @Override
    public MalPlaceOrderValidateResult validateGoods(List<MalPlaceOrderValidateParam> params, MalPlaceOrderValidateOption option) {
        MalPlaceOrderValidateResult result = new MalPlaceOrderValidateResult();
        List<String> errors = result.getErrorInfos();
        Set<Long> supplierIds = new HashSet<>();
        for (MalPlaceOrderValidateParam param : params) {
            MalGoods goods = param.getMalGoods();
            // Missing goods are reported by id and skip all other checks.
            if (goods == null) {
                errors.add(ResManager.loadKDString("商品{0}不存在。", "MalPlaceOrderServiceImpl_0", PROJECT, String.valueOf(param.getGoodsId())));
                continue;
            }
            String number = goods.getProductNumber();
            // Off-shelf goods are reported and not counted toward the supplier cap.
            if (!goods.isOnShelf()) {
                errors.add(ResManager.loadKDString("商品{0}已下架。", "MalPlaceOrderServiceImpl_1", PROJECT, number));
                continue;
            }
            // Suppliers are counted by supplier.id, even when a quantity check later fails for
            // that goods.
            supplierIds.add(goods.getRecord().getLong("supplier.id"));
            // An explicit qty wins; for example, param qty 5 with goods qty 3 checks 5.
            BigDecimal qty = param.getQty() != null ? param.getQty() : goods.getQty();
            if (qty == null) {
                continue;
            }
            BigDecimal minOrderQty = goods.getMinOrderQty();
            // For example, qty 2 against a minOrderQty of 5 reports both numbers.
            if (option.isValidateMinOrderQty() && qty.compareTo(minOrderQty) < 0) {
                errors.add(ResManager.loadKDString("商品{0}的下单数量{1}小于起订量{2}。", "MalPlaceOrderServiceImpl_2", PROJECT,
                        number, plain(qty), plain(minOrderQty)));
            }
            BigDecimal packQty = goods.getRecord().getBigDecimal("minpackqty");
            // A zero or negative pack size turns this check off. For example, pack 6 with qty 14
            // leaves a remainder of 2 and is reported, while qty 12 is not.
            if (option.isValidateMinPackageQty() && packQty.signum() > 0 && qty.remainder(packQty).signum() != 0) {
                errors.add(ResManager.loadKDString("商品{0}的下单数量{1}须为最小包装量{2}的整数倍。", "MalPlaceOrderServiceImpl_3", PROJECT,
                        number, plain(qty), plain(packQty)));
            }
            // A null stock leaves nothing to compare against, so the check is skipped.
            if (option.isValidateStock() && goods.getStock() != null && qty.compareTo(goods.getStock()) > 0) {
                errors.add(ResManager.loadKDString("商品{0}库存不足，下单数量{1}，可用库存{2}。", "MalPlaceOrderServiceImpl_4", PROJECT,
                        number, plain(qty), plain(goods.getStock())));
            }
        }
        // Added after all per-goods messages. For example, a cap of 2 with goods from three
        // suppliers adds one message.
        if (option.getMaxSupplierCount() > 0 && supplierIds.size() > option.getMaxSupplierCount()) {
            errors.add(ResManager.loadKDString("一次下单的供应商不能超过{0}个。", "MalPlaceOrderServiceImpl_5", PROJECT,
                    String.valueOf(option.getMaxSupplierCount())));
        }
        return result;
    }

    @Override
    public MalPlaceOrderVo toPlaceOrder(MalToPlaceOrderParam param) {
        List<MalMatGoodsInitParam> initParams = new ArrayList<>();
        for (MalToPlaceOrderItem item : param.getMalToPlaceOrderItemList()) {
            MalMatGoodsInitParam initParam = MalMatGoodsInitParam.buildGeneralParamWithSku(item.getGoodsId(),
                    item.getGoodsNumber(), item.getPlatform(), item.getQty(), "", param.getDptOrgId());
            // API price querying is set on each param before the batch load.
            initParam.setQueryPriceFromApi(true);
            initParams.add(initParam);
        }
        // One batch load for all items. It is keyed by goods id, which the second loop uses to
        // find each item's goods.
        Map<Long, MalGoods> goodsMap = MalGoods.batchInstance(initParams, false, false);
        // Every tax rate is read once here and searched per line, instead of one query per goods.
        DynamicObjectCollection taxRates = QueryServiceHelper.query("bd_taxrate", "id,taxrate", new QFilter[0]);
        MalPlaceOrderVo vo = new MalPlaceOrderVo();
        // Keeps input order, and the vo's LinkedHashMap keeps suppliers in first-seen order. Items
        // whose goods did not load are skipped.
        for (MalToPlaceOrderItem item : param.getMalToPlaceOrderItemList()) {
            MalGoods goods = goodsMap.get(item.getGoodsId());
            if (goods != null) {
                // Groups by supplier.masterid, unlike validateGoods, which counts supplier.id.
                String supplierId = String.valueOf(goods.getRecord().getLong("supplier.masterid"));
                vo.getSupplierIdToPlaceOrderEntityMap().computeIfAbsent(supplierId, k -> new MalPlaceOrderEntity())
                        .addItem(new MalPlaceOrderItem(goods, item.getQty(), taxRateId(taxRates, goods.getTaxRate())));
            }
        }
        return vo;
    }

    /**
     * Linear scan that returns the first row whose rate equals taxRate by compareTo, so 13 and
     * 13.00 match. Returns null for a null rate or when nothing matches.
     */
    private static Long taxRateId(List<DynamicObject> taxRates, BigDecimal taxRate) {
        for (DynamicObject row : taxRates) {
            if (taxRate != null && row.getBigDecimal("taxrate").compareTo(taxRate) == 0) {
                return row.getLong("id");
            }
        }
        return null;
    }

    /**
     * For example, 10.500 becomes "10.5" and a stripped 1E+2 prints as "100", so messages show
     * neither the scale nor an exponent.
     */
    private static String plain(BigDecimal value) {
        return value.stripTrailingZeros().toPlainString();
    }
}
