/*
 * Enforces two limits on the self-chosen rows of each mall order. Rows with no goods, and rows
 * sourced from purchase applications or requisitions, are skipped. The remaining rows are counted
 * against maxorderrows from the mall parameters, and their quantities are totalled per goods id
 * against each goods' maxorderqty. An order gets one error for too many rows and one error for
 * each goods over its cap.
 */
package kd.scm.mal.opplugin.validator;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.mal.common.enums.SrcBillTypeEnum;

/**
 * 自选限量校验器：自选商品（非采购申请、请购来源的行）的行数不超过商城参数的下单行数上限，
 * 每个商品的下单数量合计不超过其最大下单量（为 0 时不限）
 */
public class MalOrderRowLimitValidator extends AbstractValidator {

    @Override
    public void validate() {
        // The parameter is read once for all orders. A missing parameter record gives 0, which
        // turns the row check off.
        DynamicObject param = MalOrderUtil.param("maxorderrows");
        int maxRows = param == null ? 0 : param.getInt("maxorderrows");
        for (ExtendedDataEntity dataEntity : dataEntities) {
            Map<Long, BigDecimal> goodsQtyMap = new HashMap<>();
            Map<Long, DynamicObject> goodsMap = new HashMap<>();
            int rows = 0;
            for (DynamicObject entry : dataEntity.getDataEntity().getDynamicObjectCollection("entryentity")) {
                DynamicObject goods = entry.getDynamicObject("goods");
                // A row is skipped when its erpsourcebilltype equals the value of either source
                // type, so it neither counts as a row nor adds to a quantity.
                if (goods == null || Arrays.asList(SrcBillTypeEnum.PM_PURAPPLYBILL.getVal(),
                        SrcBillTypeEnum.PUR_REQUISITION.getVal()).contains(entry.getString("erpsourcebilltype"))) {
                    continue;
                }
                rows++;
                // Keeps the last goods object seen for each id, which is read only for its number
                // and maxorderqty.
                goodsMap.put(goods.getLong("id"), goods);
                // merge adds up rows of the same goods. For example, quantities 3 and 4 are
                // checked as one total of 7.
                goodsQtyMap.merge(goods.getLong("id"), entry.getBigDecimal("qty"), BigDecimal::add);
            }
            // Example: with maxRows 5, an order with 6 counted rows fails and one with 5 passes. A
            // maxRows of 0 never fails.
            if (maxRows > 0 && rows > maxRows) {
                addErrorMessage(dataEntity, ResManager.loadKDString("自选商品行数{0}超过下单行数上限{1}。", "MalOrderRowLimitValidator_0", "scm-mal-opplugin", rows, maxRows));
            }
            for (Map.Entry<Long, BigDecimal> goodsQty : goodsQtyMap.entrySet()) {
                DynamicObject goods = goodsMap.get(goodsQty.getKey());
                BigDecimal maxQty = goods.getBigDecimal("maxorderqty");
                // Example: with maxorderqty 10, a total of 12 fails and a total of 10 passes. A
                // zero or negative maxorderqty means there is no cap.
                if (maxQty.signum() > 0 && goodsQty.getValue().compareTo(maxQty) > 0) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("商品{0}的下单数量{1}超过最大下单量{2}。", "MalOrderRowLimitValidator_1", "scm-mal-opplugin", goods.getString("number"), goodsQty.getValue(), maxQty));
                }
            }
        }
    }
}
