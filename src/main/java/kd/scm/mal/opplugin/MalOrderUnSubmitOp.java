/*
 * Undoes on unsubmit what submit does for mall orders. When the default mall version is on,
 * self-operated orders release locked inventory through the pmm cancelGoodsLockInventoryQty
 * service inside the transaction. After the transaction, lines linked to purchase-apply or
 * requisition source entries send negated quantities to the same MalPlan batch update that submit
 * uses.
 */
package kd.scm.mal.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scm.common.enums.ProductSourceEnum;
import kd.scm.common.util.MalOrderParamUtil;
import kd.scm.mal.common.enums.SrcBillTypeEnum;
import kd.scm.mal.domain.model.plan.MalPlan;
import kd.scm.malcore.domain.GoodsInventoryHandleOrder;
import kd.scm.malcore.domain.GoodsInventoryHandleParam;
import kd.scm.malcore.domain.GoodsInventoryHandleSku;

/**
 * 订单反提交
 */
public class MalOrderUnSubmitOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("billtype");
		e.getFieldKeys().add("entryentity.purtype");
		e.getFieldKeys().add("entryentity.linetype");
		e.getFieldKeys().add("businesstype");
		e.getFieldKeys().add("entryentity.erpsourceentryid");
		e.getFieldKeys().add("entryentity.erpsourcebilltype");
		e.getFieldKeys().add("entryentity.erpsourcebilltype");
		e.getFieldKeys().add("entryentity.qty");
		e.getFieldKeys().add("entryentity.goods"); // 物料
		e.getFieldKeys().add("platform");
		e.getFieldKeys().add("billno");
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		// When the default mall version is off, no inventory is released, but the MalPlan step
		// after the transaction still runs.
		if (MalOrderParamUtil.getDefaultMalVersion()) {
			DynamicObject[] dynamicObjects = e.getDataEntities();
			GoodsInventoryHandleParam goodsInventoryHandleParam = new GoodsInventoryHandleParam();
			List<GoodsInventoryHandleOrder> orderList = new ArrayList<>(dynamicObjects.length);
			for (DynamicObject dynamicObject : dynamicObjects) {
				// Only self-operated orders hold locked inventory here. Orders from other
				// platforms are left out of the release request.
				if (ProductSourceEnum.PRODUCTSOURCE_SELF.getVal().equals(dynamicObject.getString("platform"))) {
					GoodsInventoryHandleOrder goodsInventoryHandleOrder = new GoodsInventoryHandleOrder();
					// The order is built exactly as on submit, so the service receives matching
					// bill numbers and quantities, flagged with this operation name.
					goodsInventoryHandleOrder.setOperationName("unsubmit");
					goodsInventoryHandleOrder.setEntityName("mal_order");
					goodsInventoryHandleOrder.setBillNo(dynamicObject.getString("billno"));
					DynamicObjectCollection dynamicObjectCollection = dynamicObject
							.getDynamicObjectCollection("entryentity");
					List<GoodsInventoryHandleSku> skuList = new ArrayList<>(dynamicObjectCollection.size());
					for (DynamicObject entry : dynamicObjectCollection) {
						// Every line must reference loaded goods, because the goods number is read
						// without a null check.
						long goodsId = entry.getLong("goods_id");
						GoodsInventoryHandleSku sku = new GoodsInventoryHandleSku();
						sku.setGoodsId(goodsId);
						sku.setGoodsNumber(entry.getDynamicObject("goods")
								.getString("number"));
						sku.setQty(entry.getBigDecimal("qty"));
						skuList.add(sku);
					}
					goodsInventoryHandleOrder.setSkuList(skuList);
					orderList.add(goodsInventoryHandleOrder);
				}
			}
			goodsInventoryHandleParam.setGoodsInventoryHandleOrderList(orderList);
			// A single call releases inventory for all qualifying orders, and it is skipped when
			// none are self-operated.
			if (!orderList.isEmpty()) {
				DispatchServiceHelper.invokeBizService("scm", "pmm",
						"IPmmGoodsInventoryService", "cancelGoodsLockInventoryQty", new Object[]{goodsInventoryHandleParam});
			}
		}
	}

	/**
	 * 业务事务提交后执行事件
	 */
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		Map<String, BigDecimal> erpSourceEntryIdQtyMap = new HashMap<>();
		for (DynamicObject obj : e.getDataEntities()) {
			DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : entryCol) {
				// 能够找到 erp源单 的行
				if (StringUtils.isNotEmpty(entry.getString("erpsourceentryid"))
						&& Arrays.asList(SrcBillTypeEnum.PM_PURAPPLYBILL.getVal(),
								SrcBillTypeEnum.PUR_REQUISITION.getVal())
								.contains(entry.getString("erpsourcebilltype"))) {
					// The sign is flipped, so a line of qty 5 sends -5 to the same MalPlan call
					// that receives 5 on submit. As on submit, a later line with the same source
					// entry id replaces an earlier one.
					erpSourceEntryIdQtyMap.put(entry.getString("erpsourceentryid"),
							entry.getBigDecimal("qty").negate());
				}
			}
		}

		// MalPlan is called only when some line is linked to a purchase-apply or requisition
		// entry.
		if (!erpSourceEntryIdQtyMap.isEmpty()) {
			MalPlan.batchUpdateJoinQtyAndQty(erpSourceEntryIdQtyMap);
		}
	}
}
