/*
 * On submit, self-operated mall orders lock goods inventory through the pmm goods inventory
 * service inside the transaction, but only when the default mall version is on. After the
 * transaction, lines linked to a purchase-apply or requisition source entry send their quantities
 * to MalPlan. onPreparePropertys loads the fields read by both steps, and the registered validator
 * runs before either of them.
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
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scm.common.enums.ProductSourceEnum;
import kd.scm.common.util.MalOrderParamUtil;
import kd.scm.mal.common.enums.SrcBillTypeEnum;
import kd.scm.mal.domain.model.plan.MalPlan;
import kd.scm.mal.opplugin.validator.MalOrderSubmitValidator;
import kd.scm.malcore.domain.GoodsInventoryHandleOrder;
import kd.scm.malcore.domain.GoodsInventoryHandleParam;
import kd.scm.malcore.domain.GoodsInventoryHandleSku;

/**
 * 订单提交
 */
public class MalOrderSubmitOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("entryentity"); // 分录
		e.getFieldKeys().add("entryentity.goods");
		e.getFieldKeys().add("platform");
		e.getFieldKeys().add("entryentity.erpsourceentryid");
		e.getFieldKeys().add("entryentity.qty");
		e.getFieldKeys().add("entryentity.erpsourcebilltype");

		e.getFieldKeys().add("deporg");
		e.getFieldKeys().add("billno");
		e.getFieldKeys().add("billstatus");
		e.getFieldKeys().add("receipt.address.id");
	}

	/**
	 * 注册校验类
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new MalOrderSubmitValidator());
	}

	/**
	 * 业务事务提交前事件
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		// When the default mall version is off, submit locks no inventory at all, but the MalPlan
		// update after the transaction still runs.
		if (MalOrderParamUtil.getDefaultMalVersion()) {
			DynamicObject[] dynamicObjects = e.getDataEntities();
			GoodsInventoryHandleParam goodsInventoryHandleParam = new GoodsInventoryHandleParam();
			List<GoodsInventoryHandleOrder> orderList = new ArrayList<>(dynamicObjects.length);
			for (DynamicObject dynamicObject : dynamicObjects) {
				// Only orders whose platform equals the self-operated source value lock inventory.
				// Orders from EC platforms are skipped.
				if (ProductSourceEnum.PRODUCTSOURCE_SELF.getVal().equals(dynamicObject.getString("platform"))) {
					GoodsInventoryHandleOrder goodsInventoryHandleOrder = new GoodsInventoryHandleOrder();
					// "submit" tells the inventory service which action this is. The unsubmit
					// operation sends "unsubmit" with otherwise identical order data.
					goodsInventoryHandleOrder.setOperationName("submit");
					goodsInventoryHandleOrder.setEntityName("mal_order");
					goodsInventoryHandleOrder.setBillNo(dynamicObject.getString("billno"));
					DynamicObjectCollection dynamicObjectCollection = dynamicObject
							.getDynamicObjectCollection("entryentity");
					List<GoodsInventoryHandleSku> skuList = new ArrayList<>(dynamicObjectCollection.size());
					for (DynamicObject entry : dynamicObjectCollection) {
						// "goods_id" is the id of the referenced goods. The next lines also need
						// the goods reference loaded on every line, because its number is read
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
			// One call carries every self-operated order in the batch. It is skipped when none
			// qualify, so EC-only batches never reach the service.
			if (!orderList.isEmpty()) {
				DispatchServiceHelper.invokeBizService("scm", "pmm",
						"IPmmGoodsInventoryService", "addGoodsLockInventoryQty", new Object[]{goodsInventoryHandleParam});
			}
		}
	}

	/**
	 * 业务事务提交后执行事件
	 */
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		// Keyed by source entry id, so each source entry gets one quantity.
		Map<String, BigDecimal> erpSourceEntryIdQtyMap = new HashMap<>();
		for (DynamicObject obj : e.getDataEntities()) {
			DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : entryCol) {
				// 能够找到 erp源单 的行
				if (StringUtils.isNotEmpty(entry.getString("erpsourceentryid"))
						&& Arrays.asList(SrcBillTypeEnum.PM_PURAPPLYBILL.getVal(),
								SrcBillTypeEnum.PUR_REQUISITION.getVal())
								.contains(entry.getString("erpsourcebilltype"))) {
					// A later line with the same source entry id overwrites an earlier one. For
					// example, two lines on one entry with qty 2 and 3 send only 3.
					erpSourceEntryIdQtyMap.put(entry.getString("erpsourceentryid"), entry.getBigDecimal("qty"));
				}
			}
		}

		// MalPlan is called only when at least one line points to a purchase-apply or requisition
		// entry.
		if (!erpSourceEntryIdQtyMap.isEmpty()) {
			MalPlan.batchUpdateJoinQtyAndQty(erpSourceEntryIdQtyMap);
		}
	}
}
