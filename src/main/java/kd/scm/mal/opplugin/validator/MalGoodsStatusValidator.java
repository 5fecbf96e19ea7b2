/*
 * Rejects mall orders that hold goods which are not on shelf. For each order it collects the
 * numbers of the linked goods whose shelfstatus is anything other than "1", in row order and
 * without repeats, and adds one error that lists them all. Rows with no goods are passed over.
 */
package kd.scm.mal.opplugin.validator;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 商品状态校验器：订单中的商品须为上架状态才能下单
 */
public class MalGoodsStatusValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Each order is checked on its own and gets at most one message.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            Set<String> goodsNumbers = new LinkedHashSet<>();
            for (DynamicObject entry : dataEntity.getDataEntity().getDynamicObjectCollection("entryentity")) {
                DynamicObject goods = entry.getDynamicObject("goods");
                // 上架状态为 "1"
                if (goods != null && !"1".equals(goods.getString("shelfstatus"))) {
                    goodsNumbers.add(goods.getString("number"));
                }
            }
            if (!goodsNumbers.isEmpty()) {
                // The numbers are joined with commas into the single {0} placeholder. For example,
                // G1 and G2 become "G1,G2".
                addErrorMessage(dataEntity, ResManager.loadKDString("商品已下架，不允许下单。商品编码：{0}。", "MalGoodsStatusValidator_0", "scm-mal-opplugin", StringUtils.join(goodsNumbers.toArray(), ",")));
            }
        }
    }
}
