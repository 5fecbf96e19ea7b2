/*
 * Merges a batch of goods into the current user's cart in three steps: it loads that user's
 * existing cart rows for the requested goods, adds each requested quantity to the matching row or
 * to a new one, and then saves every touched row in a single call. Goods repeated in the batch end
 * up in one row that holds their summed quantity.
 */
package kd.scm.mal.business.shopcart.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.mal.business.shopcart.service.MalShopCartService;
import kd.scm.mal.business.shopcart.vo.MalAddCartParam;

/**
 * Cart rows are mal_shopcart records {creator, goods, goodsource ("1" self goods, "2" platform goods), qty}.
 */
public class MalShopCartServiceImpl implements MalShopCartService {

    @Override
    public void batchAddToCart(List<MalAddCartParam> params) {
        // An empty batch returns before any load or save.
        if (params.isEmpty()) {
            return;
        }
        long userId = RequestContext.get().getCurrUserId();
        List<Long> goodsIds = new ArrayList<>(params.size());
        for (MalAddCartParam param : params) {
            goodsIds.add(param.getGoodsId());
        }
        // Keyed by goods id, and new rows are put back in, so a later repeat of the same goods in
        // the batch finds the row just created.
        Map<Long, DynamicObject> cart = new HashMap<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("mal_shopcart", "creator,goods,qty",
                new QFilter("creator.id", "=", userId).and("goods.id", "in", goodsIds).toArray())) {
            cart.put(row.getLong("goods.id"), row);
        }
        for (MalAddCartParam param : params) {
            DynamicObject row = cart.get(param.getGoodsId());
            if (row == null) {
                row = BusinessDataServiceHelper.newDynamicObject("mal_shopcart");
                row.set("creator", userId);
                row.set("goods", param.getGoodsId());
                // goodsource is set only when a row is created: a param whose platform equals the
                // self platform value gives "1", and any other value, including null, gives "2".
                row.set("goodsource", EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(param.getPlatform()) ? "1" : "2");
                cart.put(param.getGoodsId(), row);
            }
            row.set("qty", row.getBigDecimal("qty").add(param.getQty()));
        }
        SaveServiceHelper.save(cart.values().toArray(new DynamicObject[0]));
    }
}
