/*
 * Audit plugin for mall orders. Before the audit transaction it either confirms e-commerce orders
 * and drops failed ones from the valid set, or, when the mall is not on the default version,
 * pushes each order downstream as an EAS purchase request, a bulk push, or a standard purchase
 * order. The purchase-order path works in this order: query the mall order, convert it, fill
 * business type, partner and totals, save, and fix up the saved bills in a separate transaction.
 * It then submits and may audit, and deletes the saved bills and resets the mall order if a step
 * fails. Inside the transaction, default-version self-operated orders have their entry quantities
 * sent to an inventory service to confirm locked stock.
 */
package kd.scm.mal.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scm.common.enums.BillEntryStatusEnum;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.BizTypeEnum;
import kd.scm.common.enums.JDOrderStatusEnum;
import kd.scm.common.enums.ProductSourceEnum;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.MalOrderParamUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.SynOrderUtil;
import kd.scm.common.util.cal.Cal4DynamicObj;
import kd.scm.mal.common.enums.MalBizflowParamEnum;
import kd.scm.mal.common.util.MalBizFowUtil;
import kd.scm.mal.opplugin.botp.MalOrderToPmOrderUtil;
import kd.scm.malcore.domain.GoodsInventoryHandleOrder;
import kd.scm.malcore.domain.GoodsInventoryHandleParam;
import kd.scm.malcore.domain.GoodsInventoryHandleSku;

/**
 * 商城订单审核：推送采购订单并提交、审核
 *
 */
public class MalOrderAuditOp extends AbstractOperationServicePlugIn {

	/**
	 * One static logger shared by every instance; it records the business-flow parameter, each
	 * push step and any swallowed exception.
	 */
	private static Log log = LogFactory.getLog(MalOrderAuditOp.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// The framework loads these fields onto the data entities. beginOperationTransaction reads
		// platform, billno and the entry goods and qty, and the other steps read billno and id.
		e.getFieldKeys().add("entryentity");
		e.getFieldKeys().add("entryentity.goods");
		e.getFieldKeys().add("platform");
		e.getFieldKeys().add("org");
		e.getFieldKeys().add("order");
		e.getFieldKeys().add("entryentity.erpsourceentryid");
		e.getFieldKeys().add("entryentity.qty");
		e.getFieldKeys().add("billno");
		e.getFieldKeys().add("billstatus");
		e.getFieldKeys().add("jdorderid");
		e.getFieldKeys().add("platform");
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		// The key separates audit from other operations bound to this plugin. The new-version
		// confirm branch ignores the key, while the legacy push branch runs only for audit.
		String operationKey = e.getOperationKey();
		log.info("@@@商城订单审核，业务流程参数：" + MalOrderUtil.getBizFlowParam());
		// In the new version's ERP purchase-request flow, audit stops here; the old version goes on
		// to create the EAS purchase request below.
		if ("audit".equals(operationKey) && MalOrderUtil.getDefaultMalVersion() && StringUtils.equalsIgnoreCase(MalOrderUtil.getBizFlowParam(),
				MalBizflowParamEnum.ERP_PURREQUEST.getVal())) {
			// 业务流程为ERP采购申请时直接返回
			log.info("@@@商城订单审核，生成EAS申请单，商城是否新版本：" + MalOrderUtil.getDefaultMalVersion());
			// Returning here skips both the e-commerce confirmation and every downstream push.
			return;
		}
		// 新版本 确认电商订单
		if (MalOrderUtil.getDefaultMalVersion()
				&& MalBizflowParamEnum.MALORDER.getVal().equals(MalOrderUtil.getBizFlowParam())) {
			// After this call the valid entity list holds only the orders the confirm operation
			// accepted.
			confirmEcOrder(e);
		}
		// 旧版本审核，按业务流程推送下游单据
		if ("audit".equals(operationKey) && !MalOrderUtil.getDefaultMalVersion()) {
			// Legacy mode picks the downstream target by business flow: EAS purchase request when
			// that flow has EAS config, else the bulk push if that config exists, else one
			// purchase order per mall order.
			String bizflow = MalOrderUtil.getBizFlowParam();
			if (StringUtils.equalsIgnoreCase(bizflow, MalBizflowParamEnum.ERP_PURREQUEST.getVal())
					&& ApiConfigUtil.hasEASConfig()) {
				// Primary keys come from all data entities here, not only the valid ones.
				DynamicObject[] objs = e.getDataEntities();
				List<Object> pks = new ArrayList<>(objs.length);
				for (DynamicObject obj : objs) {
					pks.add(obj.get("id"));
				}
				SynOrderUtil.synCreateEasPurRequest(pks, "mal_order");
			} else if (ApiConfigUtil.hasCQScmConfig()) {
				// With this configuration the whole valid set is handed over in one call rather
				// than bill by bill.
				MalOrderToPmOrderUtil.pushPurBill(e.getValidExtDataEntities());
			} else {
				List<ExtendedDataEntity> validEntities = e.getValidExtDataEntities();
				for (ExtendedDataEntity obj : validEntities) {
					DynamicObject bill = obj.getDataEntity();
					String billNo = bill.getString("billno");
					// Each valid order is pushed on its own, so an exception thrown by a submit or
					// audit step stops the loop at that bill.
					pushBill(billNo, "mal_order", "pur_order");
				}
			}
		}
	}

	/**
	 * Runs the confirmecorder operation once for all valid orders. It then maps returned errors by
	 * primary key, records an error on each failed order and keeps the rest. Example: orders 1, 2
	 * and 3 where order 2 has two errors, so order 2 gets the first message and the valid list
	 * becomes orders 1 and 3.
	 */
	private void confirmEcOrder(BeforeOperationArgs e) {
		List<ExtendedDataEntity> dyos = e.getValidExtDataEntities();
		// 执行通过成功的
		List<ExtendedDataEntity> passDataEntitys = new ArrayList<>();
		// 转换成id
		List<Long> malOrderIds = new ArrayList<>(dyos.size());
		for (ExtendedDataEntity dataEntity : dyos) {
			DynamicObject dynamicObject = dataEntity.getDataEntity();
			malOrderIds.add(dynamicObject.getLong("id"));
		}
		OperationResult operationResult = OperationServiceHelper.executeOperate("confirmecorder", "mal_order",
				malOrderIds.toArray(), MalBizFowUtil.createDefaultOpiton());
		// Error infos are keyed by their primary key cast to Long, matching the getLong("id")
		// lookup in the loop below.
		List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
		// 同一单据可能有多条错误信息，保留第一条
		Map<Long, IOperateInfo> idAndInfoMap = allErrorOrValidateInfo.stream()
				.collect(Collectors.toMap(x -> (Long) x.getPkValue(), x -> x, (first, second) -> first));
		// 执行失败的
		for (ExtendedDataEntity dataEntity : dyos) {
			DynamicObject dynamicObject = dataEntity.getDataEntity();
			IOperateInfo iOperateInfo = idAndInfoMap.get(dynamicObject.getLong("id"));
			if (iOperateInfo != null) {
				addErrMessage(dataEntity, iOperateInfo.getMessage());
			} else {
				passDataEntitys.add(dataEntity);
			}

		}
		// The framework's own list is emptied and refilled in place, so later stages of this
		// operation see only the orders that passed.
		e.getValidExtDataEntities().clear();
		e.getValidExtDataEntities().addAll(passDataEntitys);
	}

	/**
	 * Builds a bill-level validation error with row index 0 and Error level, using the fixed
	 * localized title and the confirm operation's message as detail. It is added to the
	 * operationResult inherited from the base plugin, which marks that order as failed.
	 */
	private void addErrMessage(ExtendedDataEntity dataEntity, String errMsg) {
		// 取到这一行单据的主键
		Object pkId = dataEntity.getDataEntity().getPkValue();
		// 取到这一行序号
		int dataIndex = dataEntity.getDataEntityIndex();
		// 取到这一行序号
		int rowIndex = 0;
		// 设置错误等级
		ErrorLevel errorLevel = ErrorLevel.Error;
		String msg = ResManager.loadKDString("商城订单审核失败", "MalOrderAuditOp_6", "scm-mal-opplugin");
		ValidationErrorInfo errInfo = new ValidationErrorInfo("", pkId, dataIndex, rowIndex,
				"BeforeExecuteOperationTransaction", msg, errMsg, errorLevel);
		// 添加错误信息
		operationResult.addErrorInfo(errInfo);
	}

	/**
	 * Converts one mall order, found by bill number, into target bills and runs the flow-specific
	 * save, submit and audit chain. Submit or audit failures roll back and throw.
	 */
	private void pushBill(String billNo, String srcEntityKey, String targetEntityKey) {
		// 推送标准采购订单
		DynamicObjectCollection billColl = assemblePushBillData(billNo, srcEntityKey);
		if (null != billColl) {

			// The query returns one row per entry with the header fields repeated, so the first
			// row gives the mall order's creator.
			Long malOrderCreatorId = billColl.get(0).getLong("creator.id");// 获取商城订单的创建人

			List<DynamicObject> targetData = MalBizFowUtil.getPushTargetDataList(billColl, srcEntityKey,
					targetEntityKey);// 生成目标单

			// Business type, partner, totals and centre settlement are set in memory before the
			// save, so the saved bills already carry them.
			handleAfterPushBill(targetData);// 处理目标单

			// These option variables go unchanged to save, submit and audit. They bypass the
			// permission check, strict mode, validation and interactive prompts.
			OperateOption option = OperateOption.create();// 操作选项
			option.setVariableValue("ishasright", String.valueOf(true));
			option.setVariableValue("isStrict", String.valueOf(false));
			option.setVariableValue("ignoreValidation", String.valueOf(true));
			option.setVariableValue("ignoreinteraction", String.valueOf(true));

			String bizflow = MalOrderUtil.getBizFlowParam();
			OperationResult saveResult = doSaveOperation(targetEntityKey, targetData, option, malOrderCreatorId);

			// 商城订单生成目标单为采购订单时，需要触发采购订单提交、审核
			if (StringUtils.equalsIgnoreCase(bizflow, MalBizflowParamEnum.MALORDER.getVal())) {
				// Audit runs only on the bills whose submit succeeded, and both steps roll back on
				// failure.
				OperationResult submitResult = doSubmitOperation(targetEntityKey, saveResult, option, billNo);
				doAuditOperation(targetEntityKey, saveResult, submitResult, option, billNo);
			}

			// 业务流程为ERP采购订单时，只进行提交
			if (StringUtils.equalsIgnoreCase(bizflow, MalBizflowParamEnum.ERP_PURORDER.getVal())) {
				// In the ERP purchase order flow the target stops at submitted. Other flows leave
				// it saved only.
				doSubmitOperation(targetEntityKey, saveResult, option, billNo);
			}

		}
	}

	/**
	 * 执行保存操作并处理保存后的回写数据
	 *
	 * @param targetEntityKey ：目标实体标识
	 * @param targetData      ：目标单对象集合
	 * @param option          ：操作选项属性
	 * @param malOrderCreatorId ：商城订单创建人
	 * @return：保存操作结果
	 */
	protected OperationResult doSaveOperation(String targetEntityKey, List<DynamicObject> targetData,
			OperateOption option, Long malOrderCreatorId) {
		log.info("@@@kd.scm.mal.opplugin.MalOrderAuditOp.doSaveOperation-->开始执行协同订单保存操作");
		// Saves all converted bills in one call. The post-processing below runs in its own new
		// transaction and only logs exceptions, so a failure there leaves the saved bills as they
		// were.
		OperationResult saveResult = OperationServiceHelper.executeOperate("save", targetEntityKey,
				targetData.toArray(new DynamicObject[] {}), option);
		CommonUtil.check(saveResult);
		try (TXHandle h = TX.requiresNew()) {
			handleTargetBill(saveResult, targetData, targetEntityKey, malOrderCreatorId);
		} catch (Exception e) {
			log.error("@@@kd.scm.mal.opplugin.MalOrderAuditOp.doSaveOperation" + "处理单据异常，异常原因"
					+ ExceptionUtil.getStackTrace(e));
		}
		return saveResult;
	}

	protected OperationResult doSubmitOperation(String targetEntityKey, OperationResult saveResult,
			OperateOption option, String billNo) {
		log.info("@@@kd.scm.mal.opplugin.MalOrderAuditOp.doSubmitOperation-->开始执行协同订单提交操作");
		// Only bills that saved successfully are submitted. On failure the saved bills are deleted
		// and the mall order reset before the exception with the error details is thrown.
		OperationResult submitResult = OperationServiceHelper.executeOperate("submit", targetEntityKey,
				saveResult.getSuccessPkIds().toArray(new Object[0]), option);
		if (!submitResult.isSuccess()) {
			// 提交异常回滚采购订单
			rollBackPurOrder(saveResult, billNo);

			log.error("@@@MalOrderAuditOp.pushBill:提交异常，异常原因：" + ExceptionUtil.getErrorInfoDetails(submitResult.getAllErrorOrValidateInfo()));
			throw new KDBizException(new ErrorCode("operation error", ResManager.loadKDString("目标单据提交异常，请联系管理员。", "MalOrderAuditOp_1", "scm-mal-opplugin")), ExceptionUtil.getErrorInfoDetails(submitResult.getAllErrorOrValidateInfo()));
		}
		// The mall order's submit status write-back runs in a separate transaction, and its
		// failure is only logged.
		try (TXHandle h = TX.requiresNew()) {
			handleErpBillStatus(billNo);
		} catch (Exception e) {
			log.error("@@@kd.scm.mal.opplugin.MalOrderAuditOp.doSubmitOperation" + "处理提交反写异常，异常原因" + ExceptionUtil.getStackTrace(e));
		}
		return submitResult;
	}

	protected void doAuditOperation(String targetEntityKey, OperationResult saveResult, OperationResult submitResult,
			OperateOption option, String billNo) {
		log.info("@@@kd.scm.mal.opplugin.MalOrderAuditOp.doAuditOperation-->开始执行协同订单审核操作");
		// Audit takes the submit result's success keys, so a bill that failed submit is never
		// audited.
		OperationResult auditResult = OperationServiceHelper.executeOperate("audit", targetEntityKey,
				submitResult.getSuccessPkIds().toArray(new Object[0]), option);
		if (!auditResult.isSuccess()) {
			// 审核异常回滚采购订单
			rollBackPurOrder(saveResult, billNo);

			log.error("@@@MalOrderAuditOp.pushBill:审核异常，异常原因：" + ExceptionUtil.getErrorInfoDetails(auditResult.getAllErrorOrValidateInfo()));
			throw new KDBizException(new ErrorCode("operation error", ResManager.loadKDString("目标单据审核异常，请联系管理员。", "MalOrderAuditOp_2", "scm-mal-opplugin")), ExceptionUtil.getErrorInfoDetails(auditResult.getAllErrorOrValidateInfo()));
		}
	}

	/**
	 * Deletes the purchase orders created by the save and resets the source mall order, both
	 * inside one new transaction. A rollback failure is only logged, so the caller still throws
	 * its original error. Nothing happens when the save produced no keys.
	 */
	private void rollBackPurOrder(OperationResult saveOpResult, String billNo) {
		if (saveOpResult != null && saveOpResult.getSuccessPkIds() != null && saveOpResult.getSuccessPkIds().size() > 0) {
			Long[] pks = saveOpResult.getSuccessPkIds().toArray(new Long[0]);
			QFilter pkFilter = new QFilter("id", "in", pks);
			try (TXHandle h = TX.requiresNew()) {
				DeleteServiceHelper.delete("pur_order", new QFilter[]{pkFilter});
				rollBackMalOrder(billNo);
			} catch (Exception e) {
				log.error("@@@MalOrderAuditOp.rollBackPurOrder:回滚异常，异常的单据ID：" + Arrays.toString(pks) + "\n" + ExceptionUtil.getStackTrace(e));
			}
		}
	}

	/**
	 * Returns the mall order with this bill number to its pre-push state. The platform order
	 * status goes back to CREATE only when it was set. Every entry goes back to COMMON status with
	 * its ERP bill number and status cleared and its ordered quantity set to zero.
	 */
	private void rollBackMalOrder(String billNo) {
		QFilter noFilter = new QFilter("billno", "=", billNo);
		DynamicObject[] dyos = BusinessDataServiceHelper.load("mal_order",
				"jdorderstatus,entryentity.erpbillnumber,entryentity.erpbillstatus,entryentity.entrystatus,entryentity.sumorderqty",
				new QFilter[] { noFilter });
		if (null != dyos && dyos.length > 0) {
			for (DynamicObject dyo : dyos) {
				if (StringUtils.isNotBlank(dyo.getString("jdorderstatus"))) {
					dyo.set("jdorderstatus", JDOrderStatusEnum.CREATE.getName());
				}
				DynamicObjectCollection entryDyoCol = dyo.getDynamicObjectCollection("entryentity");
				entryDyoCol.forEach(entryDyo -> {
					entryDyo.set("entrystatus", BillEntryStatusEnum.COMMON.getVal());
					entryDyo.set("erpbillnumber", null);
					entryDyo.set("erpbillstatus", null);
					entryDyo.set("sumorderqty", BigDecimal.ZERO);
				});
			}

		}
		SaveServiceHelper.save(dyos);
	}

	/**
	 * Marks every entry of the mall order with this bill number as having an ERP bill in SUBMIT
	 * status.
	 */
	private void handleErpBillStatus(String billNo) {
		QFilter noFilter = new QFilter("billno", "=", billNo);
		DynamicObject[] dyos = BusinessDataServiceHelper.load("mal_order", "entryentity.erpbillstatus",
				new QFilter[] { noFilter });
		if (null != dyos && dyos.length > 0) {
			for (DynamicObject dyo : dyos) {
				DynamicObjectCollection entryDyoCol = dyo.getDynamicObjectCollection("entryentity");
				entryDyoCol.forEach(entryDyo -> {
					entryDyo.set("erpbillstatus", BillStatusEnum.SUBMIT.getVal());
				});
			}
		}
		SaveServiceHelper.save(dyos);
	}

	/**
	 * 处理目标单：
	 *
	 * 1、对单据确认状态进行更新
	 *
	 * 2、对单据创建人更新为商城订单的创建人
	 *
	 * 3、对核算组织进行设置
	 *
	 * 4、对物料分录的源头合同单据编号、id，进行设置
	 *
	 *
	 */
	public void handleTargetBill(OperationResult opResult, List<DynamicObject> targetData, String targetEntityKey, Long malOrderCreatorId) {
		// Changes are made on freshly loaded copies of the successfully saved bills, not on the
		// in-memory targetData.
		QFilter filter = new QFilter("id", "in", opResult.getSuccessPkIds().toArray(new Object[0]));
		String selectFields = "id,billno,billstatus,cfmstatus,creator,auditor,auditdate,materialentry.entryrcvorg,materialentry.entrysettleorg,materialentry.pobillno,materialentry.pobillid,materialentry.poentryid";
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(targetEntityKey, selectFields, new QFilter[] { filter });

		if (null != targetData) {
			String bizflow = MalOrderUtil.getBizFlowParam();
			StringBuilder logString = new StringBuilder();
			// The confirm status is set to A only in the mall order flow, while the creator is
			// replaced in every flow.
			for (DynamicObject dyo : dynamicObjects) {
				if (StringUtils.equalsIgnoreCase(bizflow, MalBizflowParamEnum.MALORDER.getVal())) {
					dyo.set("cfmstatus", "A");
				} // 创建人改成商城订单的创建人
				dyo.set("creator", malOrderCreatorId);
					logString.append(ResManager.loadKDString("Line-->337订单执行跟踪创建人：", "MalOrderAuditOp_4", "scm-mal-opplugin")).append(dyo.getLong("creator.id")).append("\n");
				DynamicObjectCollection entryCol = dyo.getDynamicObjectCollection("materialentry");
				if (null != entryCol && entryCol.size() > 0) {
					// The receiving organization of the first entry decides the company. That
					// company becomes the settlement organization for every entry of the bill that
					// has none.
					Long orgId = ((DynamicObject) entryCol.get(0).get("entryrcvorg"))
							.getLong("id");
					Map<String, Object> result = OrgUnitServiceHelper.getCompanyByOrg(orgId, false,
							true);
					if (result.isEmpty()) {
						// This exception is raised inside doSaveOperation's separate transaction,
						// where it is caught and logged, so none of the loaded bills are re-saved.
						throw new KDBizException(ResManager.loadKDString("无法获取核算组织，组织的正确性。", "MalOrderAuditOp_3", "scm-mal-opplugin"));
					}
					long settleOrgId = Long.parseLong(result.get("id").toString());
					for (DynamicObject entrydyo : entryCol) {
						// A zero company id leaves entries without a settlement organization
						// unchanged.
						if (settleOrgId != 0L && null == entrydyo.get("entrysettleorg")) {
							entrydyo.set("entrysettleorg", settleOrgId);
						}
						// Each entry records its own bill and entry id as the source contract
						// fields.
						entrydyo.set("pobillno", dyo.get("billno"));// 源头合同单据编号
						entrydyo.set("pobillid", dyo.get("id"));// 源头合同单据Id
						entrydyo.set("poentryid", entrydyo.get("id"));// 源头合同物料明细分录Id
					}
				}
			}
			log.info(logString.toString());
			// One batch save writes all adjusted bills.
			SaveServiceHelper.save(dynamicObjects);
		}
	}

	/**
	 * 推送后处理目标单：设置业务类型、关联中心客户、计算合计并设置结算信息
	 * 
	 * @param targetData
	 */
	public void handleAfterPushBill(List<DynamicObject> targetData) {
		// Suppliers are gathered once so the partner lookup is done in one batch for all target
		// bills.
		Set<Long> supplierIdSet = MalBizFowUtil.getSupplierIdSet(targetData);
		/**
		 * 供应商关联中心客户
		 */
		Map<Long, Object> bizPartnerMap = MalBizFowUtil.getBizPartner(supplierIdSet);
		StringBuilder logStr = new StringBuilder();
		for (DynamicObject data : targetData) {
			data.set("biztype", BizTypeEnum.PUR_STANDARD.getVal());// 业务类型

			Long supplierId = data.getLong("supplier.id");
			/**
			 * 关联中心客户
			 */
			Object bizPartner = bizPartnerMap.get(supplierId);
			// When a supplier has no linked partner, the bill's existing partner value is kept.
			if (bizPartner != null) {
				data.set("bizpartner_id", bizPartner);
			}
			// Totals are recalculated from the material entries after the partner is set and
			// before the centre settlement step.
			Cal4DynamicObj.calSum(data, "materialentry");

			setCenterBalance(data);

			logStr.append("@@@jdorderid：").append(data.getString("jdorderid"));
		}
		log.info(logStr.toString());
	}

	/**
	 * 设置目标单的中心结算信息
	 *
	 * @param data
	 */
	protected void setCenterBalance(DynamicObject data) {
		// Protected hook, so subclasses can change how centre settlement information is filled.
		MalBizFowUtil.setCenterBalance(data);
	}

	/**
	 * 从商城订单单据中获取所需数据
	 *
	 * @param billNo：单据编号
	 * @param srcEntityKey: 源单实体标识
	 * @return
	 */
	public DynamicObjectCollection assemblePushBillData(String billNo, String srcEntityKey) {
		// 按单据编号查询商城订单数据
		QFilter filter = new QFilter("billno", "=", billNo);
		// The entry id is aliased as entryentity, giving one row per entry with the header id,
		// creator and platform order id repeated.
		return QueryServiceHelper.query(srcEntityKey, "id,entryentity.id entryentity,creator.id,jdorderid",
				new QFilter[] { filter });
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		// 新版本自营商品确认锁定库存
   	 	if (MalOrderParamUtil.getDefaultMalVersion()) {
			// All data entities of the transaction are checked, and only orders whose platform is
			// the self-operated source are included.
			DynamicObject[] dynamicObjects = e.getDataEntities();
			GoodsInventoryHandleParam goodsInventoryHandleParam = new GoodsInventoryHandleParam();
			List<GoodsInventoryHandleOrder> orderList = new ArrayList<>(dynamicObjects.length);
			for (DynamicObject dynamicObject : dynamicObjects) {
				if (ProductSourceEnum.PRODUCTSOURCE_SELF.getVal().equals(dynamicObject.getString("platform"))) {
					GoodsInventoryHandleOrder goodsInventoryHandleOrder = new GoodsInventoryHandleOrder();
					goodsInventoryHandleOrder.setOperationName("audit");
					goodsInventoryHandleOrder.setEntityName("mal_order");
					goodsInventoryHandleOrder.setBillNo(dynamicObject.getString("billno"));
					DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("entryentity");
					List<GoodsInventoryHandleSku> skuList = new ArrayList<>(dynamicObjectCollection.size());
					// One SKU is added per entry, carrying the goods id, goods number and ordered
					// quantity.
					for (DynamicObject entry : dynamicObjectCollection) {
						long goodsId = entry.getLong("goods_id");
						GoodsInventoryHandleSku sku = new GoodsInventoryHandleSku();
						sku.setGoodsId(goodsId);
						sku.setGoodsNumber(entry.getDynamicObject("goods").getString("number"));
						sku.setQty(entry.getBigDecimal("qty"));
						skuList.add(sku);
					}
					goodsInventoryHandleOrder.setSkuList(skuList);
					orderList.add(goodsInventoryHandleOrder);
				}
			}
			goodsInventoryHandleParam.setGoodsInventoryHandleOrderList(orderList);
			// The inventory service is called only when at least one self-operated order was
			// found. It runs inside the operation transaction, so an exception from it aborts the
			// audit.
			if (!orderList.isEmpty()) {
				DispatchServiceHelper.invokeBizService("scm", "pmm", "IPmmGoodsInventoryService",
						"confirmGoodsLockInventoryQty", new Object[] {goodsInventoryHandleParam});

			}
		}

    }
}
