/*
 * Rejects mall orders whose goods cannot be sold where they are delivered. For each order it reads
 * the receipt address value, then checks that value against every goods that has a non-blank,
 * comma-separated saleareas list. Failing goods numbers are collected once each into a single
 * error for the order.
 */
package kd.scm.mal.opplugin.validator;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 可售校验器：商品的可售区域（为空时不限）须包含订单收货地址的行政区划
 */
public class MalSaleableValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject order = dataEntity.getDataEntity();
            // The address value is compared as text with each saleareas item: exactly,
            // case-sensitively and with no trimming.
            String adminDivision = order.getString("receipt.address");
            Set<String> goodsNumbers = new LinkedHashSet<>();
            for (DynamicObject entry : order.getDynamicObjectCollection("entryentity")) {
                DynamicObject goods = entry.getDynamicObject("goods");
                if (goods != null && StringUtils.isNotBlank(goods.getString("saleareas"))
                        && !Arrays.asList(goods.getString("saleareas").split(",")).contains(adminDivision)) {
                    goodsNumbers.add(goods.getString("number"));
                }
            }
            if (!goodsNumbers.isEmpty()) {
                addErrorMessage(dataEntity, ResManager.loadKDString("商品在收货地址所在区域不可售。商品编码：{0}。", "MalSaleableValidator_0", "scm-mal-opplugin", StringUtils.join(goodsNumbers.toArray(), ",")));
            }
        }
    }
}
