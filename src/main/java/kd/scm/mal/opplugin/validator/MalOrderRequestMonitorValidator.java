/*
 * Checks the goods of each mall order request against monitoring thresholds unless the
 * IGNORE_MONITOR option is true. For each order it takes the admin division from the receipt's
 * address and the org from deporg, or else from the request context. It builds one goods init
 * parameter per entry and loads the goods in one batch. Product ids, plus pool ids for
 * self-platform goods, go to MalGoodsMonitorLogService. The service's disable message becomes a
 * blocking error, and its notify message a warning; one order can get both.
 */
package kd.scm.mal.opplugin.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.mal.business.service.MalGoodsMonitorLogService;
import kd.scm.mal.domain.model.goods.MalGoods;
import kd.scm.mal.domain.model.goods.MalMatGoodsInitParam;
import kd.scm.malcore.domain.GoodsMonitorLog;

/**
 * 电商申购单商品监控校验
 */
public class MalOrderRequestMonitorValidator extends AbstractValidator {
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
		propertys.add("receipt");
		propertys.add("deporg");
		return propertys;
	}

	@Override
	public void validate() {
		boolean ignoreMonitor = false;
		// 配置为true时忽略监控，不配置或者配置不为true时不忽略
		if (this.getOption().containsVariable("IGNORE_MONITOR")) {
			// Boolean.parseBoolean is true only for "true" in any letter case, so values like
			// "yes" or "1" keep monitoring on.
			ignoreMonitor = Boolean.parseBoolean(this.getOption().getVariableValue("IGNORE_MONITOR"));
		}
		if (!ignoreMonitor) {
			// 执行监控校验
			for (ExtendedDataEntity dataEntity : this.dataEntities) {
				List<MalMatGoodsInitParam> malMatGoodsInitParams = new ArrayList<>(64);
				DynamicObject malOrderRequestDyn = dataEntity.getDataEntity();
				DynamicObjectCollection entryCol = malOrderRequestDyn.getDynamicObjectCollection("entryentity");
				// Stays an empty string when the order has no receipt, and is passed on as is.
				String admindivisionId = "";
				DynamicObject receiptDyn = malOrderRequestDyn.getDynamicObject("receipt");
				if (receiptDyn != null) {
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
					// Reads goods number and id straight from the entry's goods, so every entry is
					// expected to have goods set.
					String goodsNumber = goodsDyn.getString("number");
					BigDecimal qty = entry.getBigDecimal("qty");
					malMatGoodsInitParams.add(MalMatGoodsInitParam.buildGeneralParamWithSku(goodsDyn.getLong("id"), goodsNumber, source, qty, admindivisionId, orgId));
				}
				// One batch call for all entries of the order; null values in the result are
				// skipped below.
				Map<Long, MalGoods> malGoodsMap = MalGoods.batchInstance(malMatGoodsInitParams, false, false);
				List<String> goodIds = new ArrayList<>(16);
				List<Long> goodsPoolIds = new ArrayList<>(16);
				for (Map.Entry<Long, MalGoods> entry : malGoodsMap.entrySet()) {
					MalGoods malGoods = entry.getValue();
					if (null != malGoods) {
						// Every loaded goods adds its product id, but only self-platform goods add
						// a product pool id. The two lists can therefore differ in length.
						goodIds.add(malGoods.getProductId());
						if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(malGoods.getProductSource())) {
							goodsPoolIds.add(malGoods.getGoodsInfo().getProdPoolId());
						}
					}
				}
				// Without any loaded goods the monitor service is not called and the order passes.
				if (goodIds.size() > 0) {
					MalGoodsMonitorLogService malGoodsMonitorLogService = new MalGoodsMonitorLogService();
					Collection<GoodsMonitorLog> goodsMonitorLogs = malGoodsMonitorLogService.getGoodsMonitorLogs(goodIds, goodsPoolIds);
					if (goodsMonitorLogs != null && goodsMonitorLogs.size() > 0) {
						// 根据监控信息判断是否允许操作
						String disableDetailMsg = malGoodsMonitorLogService.getDisableDetailMsg(goodsMonitorLogs);
						if (!StringUtils.isEmpty(disableDetailMsg)) {
							// 部分商品超出了企业规定的监控阈值，禁止下单，请重新选择。{0}。
							String msg = ResManager.loadKDString("部分商品超出了企业规定的监控阈值，禁止下单，请重新选择。{0}。", "MalOrderRequestMonitorValidator_0", "scm-mal-opplugin",
									new Object[] { disableDetailMsg });
							this.addErrorMessage(dataEntity, msg);
						}
						// 根据监控信息判断是否弹出告警
						String notifyDetailMsg = malGoodsMonitorLogService.getNotifyDetailMsg(goodsMonitorLogs);
						if (!StringUtils.isEmpty(notifyDetailMsg)) {
							// 部分商品超出了企业规定的监控阈值，请谨慎操作。{0}。
							String msg = ResManager.loadKDString("部分商品超出了企业规定的监控阈值，请谨慎操作。{0}。", "MalOrderRequestMonitorValidator_1", "scm-mal-opplugin",
									new Object[] { notifyDetailMsg });
							// Added as a warning, so on its own it does not stop the operation.
							this.addWarningMessage(dataEntity, msg);
						}
					}
				}
			}
		}

	}
}
