/*
 * Checks each mall order before submit and reports every problem found instead of stopping at the
 * first. The status must be the save status, and the applying org and the receipt address must
 * both be set. There must be at least one row, and each row must have goods and a positive
 * quantity.
 */
package kd.scm.mal.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.common.enums.BillStatusEnum;

/**
 * 商城订单提交校验器：仅暂存的订单可提交，须有申请组织、收货地址和商品行，各行商品不为空且数量大于 0
 */
public class MalOrderSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject order = dataEntity.getDataEntity();
            // The status is compared with the value of BillStatusEnum.SAVE, so any other status,
            // including an empty one, is rejected.
            if (!BillStatusEnum.SAVE.getVal().equals(order.getString("billstatus"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("只有暂存状态的订单才能提交。", "MalOrderSubmitValidator_0", "scm-mal-opplugin", new Object[0]));
            }
            // An id of 0 is treated as not filled in. The receipt address check below uses the
            // same rule.
            if (order.getLong("deporg.id") == 0) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请填写申请组织。", "MalOrderSubmitValidator_1", "scm-mal-opplugin", new Object[0]));
            }
            if (order.getLong("receipt.address.id") == 0) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请填写收货地址。", "MalOrderSubmitValidator_2", "scm-mal-opplugin", new Object[0]));
            }
            DynamicObjectCollection entryCol = order.getDynamicObjectCollection("entryentity");
            if (entryCol.isEmpty()) {
                addErrorMessage(dataEntity, ResManager.loadKDString("订单没有商品，不能提交。", "MalOrderSubmitValidator_3", "scm-mal-opplugin", new Object[0]));
            }
            // Rows are numbered from 1 in the message, so the row at index 0 is reported as row 1.
            for (int i = 0; i < entryCol.size(); i++) {
                // A goods_id of 0 means no goods was chosen. A quantity of 0 or below fails.
                if (entryCol.get(i).getLong("goods_id") == 0 || entryCol.get(i).getBigDecimal("qty").signum() <= 0) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("第{0}行商品为空或数量不大于0。", "MalOrderSubmitValidator_4", "scm-mal-opplugin", i + 1));
                }
            }
        }
    }
}
