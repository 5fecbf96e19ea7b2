/*
 * Checks, before a purchase scheme is turned into an order, that the chosen goods can be ordered.
 * It gathers the goods rows from every scheme's "goodsentry", optionally limited to the ids in the
 * "selectedGoodsIds" option, and builds init params from each row's goods and quantity plus the
 * current org. It then instantiates the goods in one batch and asks MalPlaceOrderService to
 * validate them with stock checking on and minimum order quantity off. Any errors are thrown
 * together as one KDBizException instead of being attached to single entities.
 */
package kd.scm.mal.opplugin.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.scm.mal.business.factory.MalBusinessFactory;
import kd.scm.mal.business.placeorder.entity.MalPlaceOrderValidateOption;
import kd.scm.mal.business.placeorder.entity.MalPlaceOrderValidateParam;
import kd.scm.mal.business.placeorder.entity.MalPlaceOrderValidateResult;
import kd.scm.mal.business.placeorder.service.MalPlaceOrderService;
import kd.scm.mal.domain.model.goods.MalGoods;
import kd.scm.mal.domain.model.goods.MalMatGoodsInitParam;

/**
 * 采购方案转订单时，校验所选商品能否下单
 */
public class MalPurSchemeToOrderValidator extends AbstractValidator {
    /**
     * Loads the goods fields and quantity that validate reads from each goods row.
     */
    @Override
    public Set<String> preparePropertys() {
        Set<String> set = super.preparePropertys();
        set.add("goods.source");
        set.add("goods.id");
        set.add("goods.number");
        set.add("qty");
        return set;
    }

    @Override
    public void validate() {
        List<MalMatGoodsInitParam> malMatGoodsInitParams = new ArrayList<>(32);
        OperateOption option = this.getOption();
        Set<String> selectedGoodsIdsSet = new HashSet<>();
        if (option.containsVariable("selectedGoodsIds")) {
            String selectedGoodsIds = option.getVariableValue("selectedGoodsIds");
            // Ids are split on commas without trimming, so they must match goods ids exactly. An
            // empty variable value yields a set holding only "", which matches no goods.
            String[] selectedGoodsIdsArr = selectedGoodsIds.split(",");
            selectedGoodsIdsSet = new HashSet<>(Arrays.asList(selectedGoodsIdsArr));
        }
        for (ExtendedDataEntity extDyn : getDataEntities()) {
            DynamicObjectCollection entryCol = extDyn.getDataEntity().getDynamicObjectCollection("goodsentry");
            for (DynamicObject entry : entryCol) {
                DynamicObject goodsDyn = entry.getDynamicObject("goods");
                if (goodsDyn != null
                        && ((selectedGoodsIdsSet.isEmpty()) || selectedGoodsIdsSet.contains(goodsDyn.getString("id")))) {
                    String source = goodsDyn.getString("source");
                    Long goodsId = goodsDyn.getLong("id");
                    String goodsNumber = goodsDyn.getString("number");
                    // The quantity comes from the scheme row, while the org is the current
                    // request's org, not a field of the scheme.
                    malMatGoodsInitParams.add(MalMatGoodsInitParam.buildGeneralParamWithSku(goodsId, goodsNumber, source,
                            entry.getBigDecimal("qty"), "", RequestContext.get().getOrgId()));
                }
            }
        }
        // With no goods rows to check, no goods are loaded and nothing is validated.
        if (!malMatGoodsInitParams.isEmpty()) {
            Map<Long, MalGoods> malGoodsMap = MalGoods.batchInstance(malMatGoodsInitParams, true, false);
            MalPlaceOrderValidateOption malPlaceOrderValidateOption = new MalPlaceOrderValidateOption();
            malPlaceOrderValidateOption.setValidateMinOrderQty(false);
            malPlaceOrderValidateOption.setValidateStock(true);
            // Passes a supplier-count limit of 10 to the validation service, alongside the stock
            // check.
            malPlaceOrderValidateOption.setMaxSupplierCount(10);

            List<MalPlaceOrderValidateParam> malPlaceOrderValidateParams = new ArrayList<>(malGoodsMap.size());
            for (Map.Entry<Long, MalGoods> entry : malGoodsMap.entrySet()) {
                MalPlaceOrderValidateParam malPlaceOrderValidateParam = new MalPlaceOrderValidateParam();
                malPlaceOrderValidateParam.setGoodsId(entry.getKey());
                malPlaceOrderValidateParam.setMalGoods(entry.getValue());
                // Each goods item is validated against the current request's org, as its init
                // param was.
                malPlaceOrderValidateParam.setOrgId(RequestContext.get().getOrgId());
                malPlaceOrderValidateParams.add(malPlaceOrderValidateParam);
            }
            MalPlaceOrderValidateResult malPlaceOrderValidateResult = MalBusinessFactory
                    .serviceOf(MalPlaceOrderService.class).validateGoods(malPlaceOrderValidateParams,
                            malPlaceOrderValidateOption);

            // Messages are joined with ";" plus a line separator, so ["A","B"] becomes "A;" and
            // "B" on the next line. Throwing aborts the operation for the whole batch.
            if (!malPlaceOrderValidateResult.getErrorInfos().isEmpty()) {
                throw new KDBizException(
                        String.join(";" + System.lineSeparator(), malPlaceOrderValidateResult.getErrorInfos()));
            }

        }
    }

}
