/*
 * Rejects orders from any platform other than the self-built one when an entry quantity has a
 * fractional part. Each such order gets a single error listing the goods numbers of the offending
 * entries.
 */
package kd.scm.mal.opplugin.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.common.ecapi.enums.EcPlatformEnum;

/**
 * 电商订单，商品下单数量校验器，仅支持数量为整数
 */
public class MalOrderQtyValidator extends AbstractValidator {
    @Override
    public Set<String> preparePropertys() {
        Set<String> propertys = super.preparePropertys();
        propertys.add("qty");
        propertys.add("platform");
        propertys.add("goods.number");
        return propertys;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject malOrderDyn = dataEntity.getDataEntity();
            String platform = dataEntity.getDataEntity().getString("platform");
            //如果是自建商家的电商单据，则不需要校验
            if (!EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(platform)) {
                DynamicObjectCollection entryCol = malOrderDyn.getDynamicObjectCollection("entryentity");
                // Collected per order, so each error lists only that order's goods.
                List<String> goodsNumbers = new ArrayList<>();
                //下单的数量需为整数，数量不为整数时，记录商品编码并返回错误提示
                for (DynamicObject entry : entryCol) {
                    BigDecimal qty = entry.getBigDecimal("qty");
                    // Compares the quantity with its truncated integer part. compareTo ignores
                    // scale, so 3.00 equals 3 and passes, while 2.50 truncates to 2 and is
                    // flagged. A negative value such as -1.5 truncates to -1 and is also flagged.
                    if (qty.compareTo(new BigDecimal(qty.toBigInteger().toString())) != 0) {
                        goodsNumbers.add(entry.getString("goods.number"));
                    }
                }
                if (!goodsNumbers.isEmpty()) {
                    // Goods numbers are joined with commas into the {0} placeholder, for example
                    // "G1,G2".
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("电商商品下单数量仅支持整数，请修改。商品编码：{0}。", "MalOrderQtyValidator_0", "scm-mal-opplugin", StringUtils.join(goodsNumbers.toArray(), ",")));
                }
            }
        }

    }
}
