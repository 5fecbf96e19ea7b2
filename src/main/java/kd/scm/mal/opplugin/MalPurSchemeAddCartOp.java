/*
 * Adds the goods lines of purchase schemes to the shopping cart. Each line with a goods reference
 * becomes a cart-add parameter holding goods id, number, source platform and quantity, and all of
 * them are sent in one batch to MalShopCartService. The optional operation variable
 * "selectedGoodsIds" limits which goods are added.
 */
package kd.scm.mal.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.scm.mal.business.factory.MalBusinessFactory;
import kd.scm.mal.business.shopcart.service.MalShopCartService;
import kd.scm.mal.business.shopcart.vo.MalAddCartParam;

/**
 * 采购方案加入购物车
 * 
 */
public class MalPurSchemeAddCartOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("goodsentry"); // 订货明细
		e.getFieldKeys().add("goods.id");
		e.getFieldKeys().add("goods.source");
		e.getFieldKeys().add("goods.number");
		e.getFieldKeys().add("goodsentry.qty");
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		// 获取待加入购物车的物料标识
		OperateOption option = this.getOption();
		// An empty set means no filter, so every goods line of every scheme is added.
		Set<String> selectedGoodsIdsSet = new HashSet<>();
		if (option.containsVariable("selectedGoodsIds")) {
			String selectedGoodsIds = option.getVariableValue("selectedGoodsIds");
			// Ids are split on commas without trimming, so each must match the goods id text
			// exactly to be selected.
			String[] selectedGoodsIdsArr = selectedGoodsIds.split(",");
			selectedGoodsIdsSet = new HashSet<>(Arrays.asList(selectedGoodsIdsArr));
		}

		DynamicObject[] dataEntities = e.getDataEntities();

		// 构造待加入购物车的参数
		List<MalAddCartParam> malAddCartParams = new ArrayList<>();
		for (DynamicObject dyn : dataEntities) {
			DynamicObjectCollection entryCol = dyn.getDynamicObjectCollection("goodsentry");
			for (DynamicObject entry : entryCol) {
				DynamicObject goodsDyn = entry.getDynamicObject("goods");
				// Lines without a goods reference are skipped, whether or not a filter is set.
				if (goodsDyn != null) {
					if (selectedGoodsIdsSet.isEmpty() || selectedGoodsIdsSet.contains(goodsDyn.getString("id"))) {
						MalAddCartParam malAddCartParam = new MalAddCartParam();
						malAddCartParam.setGoodsId(goodsDyn.getLong("id"));
						malAddCartParam.setGoodsNumber(goodsDyn.getString("number"));
						// The cart platform is taken from the goods "source" field, not from the
						// scheme.
						malAddCartParam.setPlatform(goodsDyn.getString("source"));
						malAddCartParam.setQty(entry.getBigDecimal("qty"));
						malAddCartParams.add(malAddCartParam);
					}
				}
			}
		}

		MalShopCartService malShopCartService = MalBusinessFactory.serviceOf(MalShopCartService.class);
		// Called even when no line qualified, in which case the list passed is empty.
		malShopCartService.batchAddToCart(malAddCartParams);
	}
}
