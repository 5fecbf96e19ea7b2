/*
 * Splits selected mall orders into JD child orders. The orders are grouped by platform, and only
 * the two JD platform values are kept. For each group, the linked EC orders are loaded, their
 * order numbers collected, and the JD order-confirm service is asked to update mall orders from
 * each child order. onPreparePropertys must load "ecorderid" and "platform", because
 * beginOperationTransaction reads both.
 */
package kd.scm.mal.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.util.mal.MalNewOrderUtils;
import kd.scm.mal.business.factory.MalBusinessFactory;
import kd.scm.mal.business.order.service.MalEcOrderConfirmService;
import kd.scm.mal.common.ecmessage.msg.util.EcMessageUtil;

/**
 * 商城商品订单拆分
 * 
 */
public class MalOrderSplitEcOrderOp extends AbstractOperationServicePlugIn {

	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("ecorderid");
		fieldKeys.add("platform");
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		// Keyed by platform value, each holding the ids of the linked EC orders. If no selected
		// order is on a JD platform, the map stays empty, so nothing is loaded and no flag is set.
		Map<String, List<Long>> platFormAndEcOrderIdsMap = new HashMap<>(e.getDataEntities().length);
		for (DynamicObject dynamicObject : e.getDataEntities()) {
			String platform = dynamicObject.getString("platform");
			// Orders on any other platform are dropped here and never reach the loading loop
			// below.
			if (EcPlatformEnum.ECPLATFORM_JD.getVal().equals(platform)
					|| EcPlatformEnum.ECPLATFORM_JDPRO.getVal().equals(platform)) {
				List<Long> ecOrderIds = platFormAndEcOrderIdsMap.computeIfAbsent(platform, k -> new ArrayList<>());
				// "ecorderid_id" reads the id of the referenced EC order rather than loading the
				// reference itself.
				ecOrderIds.add(dynamicObject.getLong("ecorderid_id"));
			}
		}
		for (Map.Entry<String, List<Long>> entry : platFormAndEcOrderIdsMap.entrySet()) {
			String platform = entry.getKey();
			// The entity to load comes from MalNewOrderUtils.getPlatformId. Only the field named
			// by getProperties is selected, and for both JD values that field is "number".
			DynamicObject[] ecOrders = BusinessDataServiceHelper.load(MalNewOrderUtils.getPlatformId(platform),
					this.getProperties(platform),
					new QFilter[] { new QFilter("id", "in", entry.getValue()) });
			List<String> pOrderList = new ArrayList<>(ecOrders.length);
			for (DynamicObject ecOrder : ecOrders) {
				// Reads back the same field name used in the load, so the selection and the read
				// always match.
				pOrderList.add(ecOrder.getString(this.getProperties(platform)));
			}
			if (EcPlatformEnum.ECPLATFORM_JD.getVal().equals(platform)
					|| EcPlatformEnum.ECPLATFORM_JDPRO.getVal().equals(platform)) {
				this.splitJdChildOrder(pOrderList);
			}
			// Set once per platform group under the same key, so one or two groups give the same
			// "true" flag.
			operationResult.getCustomData().put("doSplitOrder", "true");
		}
	}

	/**
	 * Names the field holding the external order number: "number" for either JD value, "orderid"
	 * for any other platform.
	 */
	private String getProperties(String platform) {
		if (EcPlatformEnum.ECPLATFORM_JD.getVal().equals(platform)
				|| EcPlatformEnum.ECPLATFORM_JDPRO.getVal().equals(platform)) {
			return "number";
		}
		return "orderid";
	}

	private void splitJdChildOrder(List<String> pOrderList) {
		Map<String, DynamicObject> map = EcMessageUtil.getOrderDyoMap(pOrderList);
		MalEcOrderConfirmService malEcOrderConfirmService = MalBusinessFactory.serviceOf(MalEcOrderConfirmService.class,
				EcPlatformEnum.ECPLATFORM_JD.getVal());
		// The service is looked up with the plain JD value even for JDPRO orders. If no service is
		// registered, no order is updated and no error is raised.
		if (null != malEcOrderConfirmService) {
			for (Map.Entry<String, DynamicObject> entry : map.entrySet()) {
				malEcOrderConfirmService.updateMalOrderByChildOrder(entry.getKey(), entry.getValue());
			}
		}
	}
}
