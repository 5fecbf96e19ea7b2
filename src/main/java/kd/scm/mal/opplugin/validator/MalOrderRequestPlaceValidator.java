/*
 * Validates the goods of each mall order request through MalPlaceOrderService, covering minimum
 * order quantity, stock, minimum package quantity and supplier count. It then warns when an entry
 * price differs from the latest price. The options come as JSON from the
 * MAL_PLACE_ORDER_VALIDATE_OPTION variable, or otherwise enable all checks with up to 10
 * suppliers. For each order, entry parameters are built with API price lookup and loaded in one
 * batch. One validation parameter is then built per loaded goods, carrying the summed quantity,
 * org and admin division. Service errors are joined into one blocking error, and price changes
 * into one warning.
 */
package kd.scm.mal.opplugin.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.mal.business.factory.MalBusinessFactory;
import kd.scm.mal.business.placeorder.entity.MalPlaceOrderValidateOption;
import kd.scm.mal.business.placeorder.entity.MalPlaceOrderValidateParam;
import kd.scm.mal.business.placeorder.entity.MalPlaceOrderValidateResult;
import kd.scm.mal.business.placeorder.service.MalPlaceOrderService;
import kd.scm.mal.business.receipt.service.MalReceiptService;
import kd.scm.mal.domain.model.goods.MalGoods;
import kd.scm.mal.domain.model.goods.MalMatGoodsInitParam;
import kd.scm.malcore.domain.MalAdminDivisionInfo;

/**
 * 电商申购单下单校验：商品的起订量、库存、包装数量等，并提示价格变动
 */
public class MalOrderRequestPlaceValidator extends AbstractValidator {
	@Override
	public Set<String> preparePropertys() {
		Set<String> propertys = super.preparePropertys();
		propertys.add("qty");
		propertys.add("platform");
		propertys.add("goods.number");
		propertys.add("srcentryid");
		propertys.add("srcbilltype");
		propertys.add("entryentity");
		propertys.add("goods");
		propertys.add("goodsprice");
		propertys.add("receipt");
		return propertys;
	}

	@Override
	public void validate() {
		// When the option variable is present, this object is replaced by the parsed JSON and the
		// defaults in the else branch are not applied.
		MalPlaceOrderValidateOption malPlaceOrderValidateOption = new MalPlaceOrderValidateOption();
		if (this.getOption().containsVariable("MAL_PLACE_ORDER_VALIDATE_OPTION")) {
			malPlaceOrderValidateOption = SerializationUtils.fromJsonString(this.getOption().getVariableValue("MAL_PLACE_ORDER_VALIDATE_OPTION"), MalPlaceOrderValidateOption.class);
		} else {
			// 默认全部校验
			malPlaceOrderValidateOption.setValidateMinOrderQty(true);
			malPlaceOrderValidateOption.setValidateStock(true);
			malPlaceOrderValidateOption.setValidateMinPackageQty(true);
			malPlaceOrderValidateOption.setMaxSupplierCount(10);
		}

		// Fetched once and reused for every order in the loop.
		MalReceiptService malReceiptService = MalBusinessFactory.serviceOf(MalReceiptService.class);
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			List<MalMatGoodsInitParam> malMatGoodsInitParams = new ArrayList<>(64);
			Map<Long, BigDecimal> goodsIdToQtyMap = new HashMap<>(64);
			DynamicObject malOrderRequestDyn = dataEntity.getDataEntity();
			DynamicObjectCollection entryCol = malOrderRequestDyn.getDynamicObjectCollection("entryentity");
			// Defaults to "0" because it is parsed with Long.valueOf further down. An empty string
			// there would throw NumberFormatException, so a receipt without address keeps "0".
			String admindivisionId = "0";
			DynamicObject receiptDyn = malOrderRequestDyn.getDynamicObject("receipt");
			if (receiptDyn != null && StringUtils.isNotBlank(receiptDyn.getString("address"))) {
				admindivisionId = receiptDyn.getString("address");
			}
			// Falls back to the org of the current request when the order has no deporg.
			long orgId = RequestContext.get().getOrgId();
			DynamicObject depOrgDyn = malOrderRequestDyn.getDynamicObject("deporg");
			if (depOrgDyn != null) {
				orgId = depOrgDyn.getLong("id");
			}

			for (DynamicObject entry : entryCol) {
				String source = entry.getString("platform");
				DynamicObject goodsDyn = entry.getDynamicObject("goods");
				String goodsNumber = goodsDyn.getString("number");
				BigDecimal qty = entry.getBigDecimal("qty");
				MalMatGoodsInitParam malMatGoodsInitParam = MalMatGoodsInitParam.buildGeneralParamWithSku(goodsDyn.getLong("id"), goodsNumber, source, qty, admindivisionId, orgId);
				// 通过接口查询价格，并按下单数量查询库存
				malMatGoodsInitParam.setQueryPriceFromApi(true);
				// Stock is queried for this entry's own quantity, not the total summed across
				// entries of the same goods.
				malMatGoodsInitParam.setQtyForQueryStock(entry.getBigDecimal("qty"));
				malMatGoodsInitParams.add(malMatGoodsInitParam);
				// Keyed by goods id, so the qty of the same goods in several entries is summed.
				goodsIdToQtyMap.merge(goodsDyn.getLong("id"), qty, BigDecimal::add);
			}
			// The result is keyed by goods id; the keys are used as goods ids when building the
			// validation parameters below.
			Map<Long, MalGoods> malGoodsMap = MalGoods.batchInstance(malMatGoodsInitParams, true, false);

			// Resolved once per order from the receipt address, and shared by every validation
			// parameter of the order.
			MalAdminDivisionInfo adminDivisionInfo = malReceiptService.getAdminDivisionInfoByAdminDivisionId(Long.valueOf(admindivisionId));

			// One parameter per loaded goods, so repeated goods are validated once with their
			// summed quantity.
			List<MalPlaceOrderValidateParam> malPlaceOrderValidateParams = new ArrayList<>(malGoodsMap.size());
			for (Map.Entry<Long, MalGoods> entry : malGoodsMap.entrySet()) {
				MalPlaceOrderValidateParam malPlaceOrderValidateParam = new MalPlaceOrderValidateParam();
				malPlaceOrderValidateParam.setGoodsId(entry.getKey());
				malPlaceOrderValidateParam.setMalGoods(entry.getValue());
				// Takes the qty recorded for this goods id. For repeated goods this is the sum of
				// its entries.
				malPlaceOrderValidateParam.setQty(goodsIdToQtyMap.get(entry.getKey()));
				malPlaceOrderValidateParam.setOrgId(orgId);
				malPlaceOrderValidateParam.setMalAdminDivisionInfo(adminDivisionInfo);
				malPlaceOrderValidateParams.add(malPlaceOrderValidateParam);
			}
			// Each run of the service applies the same option object to every order.
			MalPlaceOrderValidateResult malPlaceOrderValidateResult = MalBusinessFactory.serviceOf(MalPlaceOrderService.class).validateGoods(malPlaceOrderValidateParams, malPlaceOrderValidateOption);
			// 将错误信息都返回出来
			if (!malPlaceOrderValidateResult.getErrorInfos().isEmpty()) {
				// Errors are joined with ";" and a line break, for example "A;" then "B" on the
				// next line.
				this.addErrorMessage(dataEntity, String.join(";" + System.lineSeparator(), malPlaceOrderValidateResult.getErrorInfos()));
			}

			// Collects one price-change line per entry, so goods repeated in several entries can
			// be reported more than once.
			StringBuilder sb = new StringBuilder();
			for (DynamicObject entry : entryCol) {
				DynamicObject goodsDyn = entry.getDynamicObject("goods");
				// Looks the goods up by the entry's goods id, the same key used by the batch load.
				// Entries whose goods failed to load are not price-checked.
				MalGoods malGoods = malGoodsMap.get(entry.getLong("goods_id"));
				if (malGoods != null) {
					// 若界面的价格跟获取的最新价格不一致，则提示前端发生了变化
					if (entry.getBigDecimal("goodsprice").compareTo(malGoods.getTaxPrice()) != 0) {
						sb.append(ResManager.loadKDString("商品{0}的价格发生了变动，变动前“{1}”，变动后“{2}”。", "MalOrderRequestPlaceValidator_0", "scm-mal-opplugin", goodsDyn.getString("number"),
								entry.getBigDecimal("goodsprice"), malGoods.getTaxPrice())).append(System.lineSeparator());
					}
				}
			}
			if (sb.length() > 0) {
				// A warning only; price changes do not block the order.
				this.addWarningMessage(dataEntity, sb.toString());
			}

		}
	}

}
