/*
 * Checks mall order requests whose entries come from the mall_plan bill type against the largest
 * quantity each plan line still allows. Quantities are summed per source entry id, and
 * MalPlan.validateMaxPurchaseOrderQty returns an allowed quantity for some of those ids. If any
 * returned value is zero or less, the order gets a single error naming that goods. Otherwise any
 * returned value raises an over-quantity error. In that case the allowed quantities are sent back
 * as operation feedback, keyed by source entry id with a fixed prefix.
 */
package kd.scm.mal.opplugin.validator;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.mal.domain.model.plan.MalPlan;

/**
 * 电商申购单最大可申购数量校验器
 */
public class MalOrderRequestMaxPurchaseQtyValidator extends AbstractValidator {


    /**
     * 最大可申购数量的键前缀
     */
    private final static String MAX_PURCHASE_PREFIX = "MAX_PURCHASE_PREFIX-";

    @Override
    public Set<String> preparePropertys() {
        Set<String> propertys = super.preparePropertys();
        propertys.add("qty");
        propertys.add("platform");
        propertys.add("goods.number");
        propertys.add("srcentryid");
        propertys.add("srcbilltype");
        propertys.add("entryentity");
        return propertys;
    }

    @Override
    public void validate() {
        // Shared across all orders in this run, so the feedback JSON grows with each order that
        // exceeds its limits.
        Map<String, String> repairQtyMap = new HashMap<>();
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject malOrderDyn = dataEntity.getDataEntity();
            DynamicObjectCollection entryCol = malOrderDyn.getDynamicObjectCollection("entryentity");
            // Source entry ids are parsed with Long.valueOf, so a non-numeric srcentryid throws
            // here.
            Map<Long, DynamicObject> erpSourceEntryidOrderEntryMap = new HashMap<>(entryCol.size());
            Map<Long, BigDecimal> srcEntryIdQtyMap = new HashMap<>();
            // Overwritten by every entry that has a source id; it is only used for the mall_plan
            // test on the same entry.
            String erpSourceBillType = "";
            for (DynamicObject entry : entryCol) {
                String erpSourceEntryId = entry.getString("srcentryid");
                if (StringUtils.isNotEmpty(erpSourceEntryId)) {
                    erpSourceBillType = entry.getString("srcbilltype");
                    //暂时只管针对计划来源的进行判断
                    if ("mal_plan".equals(erpSourceBillType)) {
                        // A repeated srcentryid keeps the later entry and sums the quantities.
                        erpSourceEntryidOrderEntryMap.put(Long.valueOf(erpSourceEntryId), entry);
                        srcEntryIdQtyMap.merge(Long.valueOf(erpSourceEntryId), entry.getBigDecimal("qty"), BigDecimal::add);
                    }
                }
            }
            // Only plan-sourced entries are collected, whatever the bill type of the other entries.
            if (erpSourceEntryidOrderEntryMap.isEmpty()) {
                continue;
            } else {
                // An empty result means no plan line needs attention, and the order passes.
                Map<Long, BigDecimal> srcEntryIdMaxPurchaseMap = MalPlan.validateMaxPurchaseOrderQty(srcEntryIdQtyMap);
                if (srcEntryIdMaxPurchaseMap.isEmpty()) {
                    continue;
                }
                // Capacity is four times the result size, for example 3 results give 12.
                Map<String, String> tempCacheMap = new HashMap<>(srcEntryIdMaxPurchaseMap.size() << 2);
                for (Map.Entry<Long, BigDecimal> srcEntryIdMaxPurchaseEntry : srcEntryIdMaxPurchaseMap.entrySet()) {
                    // The key is MAX_PURCHASE_PREFIX- plus the id. stripTrailingZeros then
                    // toPlainString turns 5.000 into "5" and keeps 10 as "10" rather than "1E+1".
                    tempCacheMap.put(getMaxPurchaseKey(String.valueOf(srcEntryIdMaxPurchaseEntry.getKey())), srcEntryIdMaxPurchaseEntry.getValue().stripTrailingZeros().toPlainString());
                    //=0时表明无可申购数量
                    if (srcEntryIdMaxPurchaseEntry.getValue().compareTo(BigDecimal.ZERO) <= 0) {
                        DynamicObject orderEntry = erpSourceEntryidOrderEntryMap.get(srcEntryIdMaxPurchaseEntry.getKey());
                        String msg = ResManager.loadKDString("商品“{0}”的最大可申请数量为0，请重新选择商品。", "MalOrderRequestMaxPurchaseQtyValidator_0", "scm-mal-opplugin", orderEntry.getString("goods.name"));
                        this.addErrorMessage(dataEntity, msg);
                        // Clearing before the break makes the check below skip. A zero-limit order
                        // gets only this error and adds nothing to the feedback.
                        tempCacheMap.clear();
                        break;
                    }
                }
                if (!tempCacheMap.isEmpty()) {
                    String msg = ResManager.loadKDString("存在部分商品的下单数量超出最大申请数量。", "MalOrderRequestMaxPurchaseQtyValidator_1", "scm-mal-opplugin");
                    // The allowed quantities of every order that reaches this point go back as
                    // JSON under VALIDATE_REPAIRE_QTY.
                    repairQtyMap.putAll(tempCacheMap);
                    // The whole accumulated map is serialized again on each write, so the last
                    // write holds the entries of every order so far.
                    this.getValidateResult().getFeedbackCusOpData().put("VALIDATE_REPAIRE_QTY", SerializationUtils.toJsonString(repairQtyMap));
                    this.addErrorMessage(dataEntity, msg);
                }
            }
        }
    }

    /**
     * Builds the feedback key for a source entry id, for example 123 becomes
     * "MAX_PURCHASE_PREFIX-123".
     */
    private String getMaxPurchaseKey(String srcEntryId) {
        return MAX_PURCHASE_PREFIX + srcEntryId;
    }

}
