/*
 * Pushes mall orders into purchase order bills, then drives the new bills through save, submit
 * and, depending on the business flow parameter, audit. pushPurBill reloads the source rows one
 * per entry, builds entry-level selections and runs the conversion. doSaveOperation saves the
 * results and then reassigns creator and modifier to the mall order's creator in a separate
 * transaction. Submit and audit go through doOperation, which applies shared relaxed options. A
 * failed submit or audit deletes the saved purchase orders through rollBackPurOrder before
 * throwing a KDBizException.
 */
package kd.scm.mal.opplugin.botp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.mal.common.enums.MalBizflowParamEnum;

/**
 * 采购订单批量下推辅助类
 *
 */
public class MalOrderToPmOrderUtil {

    private static Log log = LogFactory.getLog(MalOrderToPmOrderUtil.class);

    /**
     * 商城订单下推采购订单
     *
     * @param objs
     */
    public static void pushPurBill(List<ExtendedDataEntity> objs) {
        String srcEntityKey = "mal_order";
        String targetEntityKey = "pm_purorderbill";
        // Primary keys are collected as strings and parsed back to Long in assemblePushBillData.
        List<String> billids = new ArrayList<String>(objs.size());
        for (ExtendedDataEntity obj : objs) {
            DynamicObject bill = obj.getDataEntity();
            billids.add(bill.getPkValue().toString());
        }
        // The query returns one row per source entry, so a bill with three entries yields three
        // rows sharing the same id.
        DynamicObjectCollection billColl = assemblePushBillData(billids, srcEntityKey);
        // 调用下推方法
        if (null != billColl) {
            // Only the first row's jdorderid and creator are read, so every saved target bill is
            // assigned this single creator.
            log.info("@@@商城生成采购订单，上游单据京东订单号为：" + billColl.get(0).getString("jdorderid"));
            Long malOrderCreatorId = billColl.get(0).getLong("creator.id");
            // 参数
            PushArgs pushArgs = new PushArgs();
            pushArgs.setSourceEntityNumber(srcEntityKey);
            pushArgs.setTargetEntityNumber(targetEntityKey);
            // No conversion report is built; failure details are read from the result's own
            // reports below.
            pushArgs.setBuildConvReport(false);
            List<ListSelectedRow> selectedRowList = new ArrayList<ListSelectedRow>();
            for (DynamicObject billData : billColl) {
                ListSelectedRow row = new ListSelectedRow(billData.getLong("id"));
                // 是否分录下推，分录下推填写分录PID，单据下推不填写
                row.setEntryEntityKey("entryentity");
                // Here "entryentity" is the aliased entry id column, so each row selects exactly
                // one entry and the push runs at entry level.
                row.setEntryPrimaryKeyValue(billData.getLong("entryentity"));
                selectedRowList.add(row);
            }
            if (selectedRowList.size() == 0) {
                return;
            }
            pushArgs.setSelectedRows(selectedRowList);
            ConvertOperationResult result = null;
            try {
                result = ConvertServiceHelper.push(pushArgs);
            } catch (Exception e) {
                log.error("商城订单下推采购订单失败原因：" + e.getMessage());
                String msg = ResManager.loadKDString("下推发生了错误，请重新执行。", "MalOrderToPmOrderUtil_0", "scm-mal-opplugin");
                // Any exception from the push is rethrown as a KDException whose error message
                // appends the original message.
                throw new KDException(new ErrorCode("push error", msg + ":" + e.getMessage()), e.getMessage());
            }
            // 保存转换结果
            List<DynamicObject> targetBills = new ArrayList<DynamicObject>();
            // A failed result includes the push report errors in the exception; a null result
            // throws a generic message.
            if (result == null || !result.isSuccess()) {
                if (result != null) {
                    log.error("@@@MalOrderToPmOrderUtil.pushBill:下推发生了异常，异常原因：" + result.getMessage());

                    String msg = ResManager.loadKDString("下推发生了错误，请联系管理员。（{0}）", "MalOrderToPmOrderUtil_1", "scm-mal-opplugin", result.getMessage());
                    throw new KDBizException(new ErrorCode("push error", msg + ExceptionUtil
                            .getBillPushReportsErrorMsg(result)), ExceptionUtil.getBillPushReportsErrorMsg(result));
                } else {
                    log.error("@@@MalOrderToPmOrderUtil.pushBill:下推发生了异常，异常原因");
                    String msg = ResManager.loadKDString("下推错误，请联系管理员。", "MalOrderToPmOrderUtil_2", "scm-mal-opplugin");
                    throw new KDBizException(new ErrorCode("push error", msg));
                }
            }
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(targetEntityKey);
            // 目标单引用数据的提供者
            IRefrencedataProvider refDataProvider = new IRefrencedataProvider() {
                @Override
                public void fillReferenceData(Object[] dataEntitys, IDataEntityType dataType) {
                    BusinessDataServiceHelper.loadRefence(dataEntitys, dataType);
                }
            };
            List<DynamicObject> targetData = result.loadTargetDataObjects(refDataProvider, mainType);
            targetBills.addAll(targetData);
            // doSaveOperation itself throws when the save fails, so returning here only happens on
            // a null save result.
            OperationResult saveResult = doSaveOperation(targetEntityKey, targetBills, malOrderCreatorId);
            if (saveResult == null || !saveResult.isSuccess()) {
                return;
            }
            String bizflow = MalOrderUtil.getBizFlowParam();
            log.info("@@@商城业务流程参数：" + bizflow);
            // For the MALORDER flow, bills are submitted with workflow disabled and then audited.
            // For the ERP_PURORDER flow, they are submitted with workflow left on and not audited.
            // Any other value leaves the bills saved only.
            if (StringUtils.equalsIgnoreCase(bizflow, MalBizflowParamEnum.MALORDER.getVal())) {
                OperationResult submitResult = doSubmitOperation(targetEntityKey, saveResult.getSuccessPkIds(), false);
                doAuditOperation(targetEntityKey, submitResult);
            }
            if (StringUtils.equalsIgnoreCase(bizflow, MalBizflowParamEnum.ERP_PURORDER.getVal())) {
                doSubmitOperation(targetEntityKey, saveResult.getSuccessPkIds(), true);
            }
        }
    }

    /**
     * 组装下推数据
     *
     * @param billids
     * @param srcEntityKey
     * @return
     */
    public static DynamicObjectCollection assemblePushBillData(List<String> billids, String srcEntityKey) {
        HashMap<String, Map<String, Object>> queryFilterMap = new HashMap<String, Map<String, Object>>(1);
        HashMap<String, Object> billidMap = new HashMap<String, Object>(1);
        List<Long> ids = new ArrayList<Long>(billids.size());
        for (String billId : billids) {
            ids.add(Long.valueOf(billId));
        }
        billidMap.put("in", ids);
        queryFilterMap.put("id", billidMap);
        // The filter map takes the form {"id": {"in": ids}}. The entry id is aliased as
        // "entryentity", which pushPurBill reads back by that name.
        return ORMUtil.queryDynamicObjectCollection(srcEntityKey, "id,entryentity.id entryentity,creator.id,jdorderid", queryFilterMap);
    }

    /**
     * 操作处理
     */
    public static OperationResult doOperation(String operation, List ids, String entity, boolean isWF) {
        // 对传入的参数进行必要性校验
        if (StringUtils.isBlank(entity) || StringUtils.isBlank(operation) || ids == null || ids.size() == 0) {
            throw new KDBizException(new ErrorCode("operation error", ResManager.loadKDString("调用采购订单传递参数异常，请检查参数。", "MalOrderToPmOrderUtil_3", "scm-mal-opplugin")));
        }
        // 动态构建操作参数
        OperateOption option = OperateOption.create();
        // 批量传递有粒度问题，一条数据有问题会导致一批数据不可以操作成功
        option.setVariableValue("isStrict", String.valueOf(false));
        // 是否有权限
        option.setVariableValue("ishasright", String.valueOf(true));
        // 跳过校验
        option.setVariableValue("ignoreValidation", String.valueOf(true));
        // 忽略多余的用户交互
        option.setVariableValue("ignoreinteraction", String.valueOf(true));
        // WF is set to false only when workflow is not wanted; when isWF is true the variable is
        // left unset, so the platform's default workflow handling applies.
        if (!isWF) {
            option.setVariableValue("WF", String.valueOf(isWF));
        }
        // 调用操作
        return OperationServiceHelper.executeOperate(operation, entity, ids.toArray(new Object[0]), option);
    }

    /**
     * 执行保存操作
     *
     * @return 保存结果
     */
    protected static OperationResult doSaveOperation(String targetEntityKey, List<DynamicObject> targetBills, Long malOrderCreatorId) {
        // Unlike doOperation, save does not set ignoreValidation, so save validators still run,
        // and workflow is always disabled.
        OperateOption option = OperateOption.create();
        // 批量传递有粒度问题，一条数据有问题会导致一批数据不可以操作成功
        option.setVariableValue("isStrict", String.valueOf(Boolean.FALSE));
        // 是否有权限
        option.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
        option.setVariableValue("WF", String.valueOf(false));
        log.info("@@@kd.scm.mal.opplugin.MalOrderToPmOrderUtil.doSaveOperation-->开始执行采购订单保存操作");
        OperationResult saveResult = SaveServiceHelper.saveOperate(targetEntityKey,
                targetBills.toArray(new DynamicObject[0]), option);
        // A failed save throws with the collected error and validation details; a null result
        // skips both this check and the creator update.
        if (saveResult != null && !saveResult.isSuccess()) {
            String message = ExceptionUtil.getErrorInfoDetails(saveResult.getAllErrorOrValidateInfo());
            log.error("@@@MalOrderToPmOrderUtil.doSaveOperation:保存异常，异常原因：" + message);

            String msg = ResManager.loadKDString("目标单据保存异常，请联系管理员。", "MalOrderToPmOrderUtil_4", "scm-mal-opplugin");
            throw new KDBizException(new ErrorCode("operation error", msg + ":" + message), message);
        }
        if (saveResult != null) {
            // The creator update runs only after a successful save, on the bills that saved.
            new MalOrderToPmOrderUtil().handleAfterSaveTargetData(saveResult, targetEntityKey, malOrderCreatorId);
        }
        log.info("@@@kd.scm.mal.opplugin.MalOrderToPmOrderUtil.doSaveOperation-->完成采购保存提交操作");
        return saveResult;
    }

    /**
     * 保存成功后单据后续处理
     *
     * @param opResult     结果
     * @param entity       实体
     * @param srcCreatorId 源单创建人id
     */
    public void handleAfterSaveTargetData(OperationResult opResult, String entity, Long srcCreatorId) {
        // Only bills that saved successfully are reloaded and reassigned.
        QFilter filter = new QFilter("id", "in", opResult.getSuccessPkIds().toArray(new Long[0]));
        DynamicObject user = BusinessDataServiceHelper.loadSingle(srcCreatorId, "bos_user");
        String selectFields = "id,creator,modifier";
        // Only id, creator and modifier are loaded, so the re-save below writes just these fields.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(entity, selectFields, new QFilter[]{filter});
        for (DynamicObject dyo : dynamicObjects) {
            // Both the id field and the user object are set, so creator and modifier are recorded
            // as the mall order's creator rather than the current operator.
            dyo.set("creator_id", srcCreatorId);
            dyo.set("creator", user);
            dyo.set("modifier_id", srcCreatorId);
            dyo.set("modifier", user);
        }
        // The update commits in its own new transaction, independent of the caller's. Any failure
        // is wrapped in a KDBizException carrying the stack trace.
        try (TXHandle h = TX.requiresNew()) {
            SaveServiceHelper.save(dynamicObjects);
        } catch (Exception e) {
            throw new KDBizException(new ErrorCode("handle target err", ResManager.loadKDString("处理目标单异常。", "MalOrderToPmOrderUtil_5", "scm-mal-opplugin")), ExceptionUtil.getStackTrace(e));

        }

    }

    /**
     * 执行提交操作
     *
     * @param targetEntityKey
     * @param ids
     * @return 提交结果
     */
    protected static OperationResult doSubmitOperation(String targetEntityKey, List ids, boolean isWF) {
        log.info("@@@kd.scm.mal.opplugin.MalOrderToPmOrderUtil.doSubmitOperation-->开始执行采购订单提交操作");
        // The operation always targets pm_purorderbill; targetEntityKey is only forwarded to the
        // rollback, which also deletes from pm_purorderbill.
        OperationResult submitresult = doOperation("submit", ids, "pm_purorderbill", isWF);
        if (submitresult != null && !submitresult.isSuccess()) {
            // Every id passed in is deleted, including bills that submitted successfully, before
            // the exception is thrown.
            rollBackPurOrder(ids, targetEntityKey);
            String message = ExceptionUtil.getErrorInfoDetails(submitresult.getAllErrorOrValidateInfo());
            log.error("@@@MalOrderToPmOrderUtil.pushBill:提交异常，异常原因：" + message);

            String msg = ResManager.loadKDString("目标单据提交异常，请联系管理员:", "MalOrderToPmOrderUtil_6", "scm-mal-opplugin");
            throw new KDBizException(new ErrorCode("operation error", msg + ":" + message), message);
        }
        log.info("@@@kd.scm.mal.opplugin.MalOrderToPmOrderUtil.doSubmitOperation-->完成采购订单提交操作");
        return submitresult;
    }

    /**
     * 执行审核操作
     *
     * @param targetEntityKey
     * @param submitResult
     */
    protected static void doAuditOperation(String targetEntityKey, OperationResult submitResult) {
        log.info("@@@kd.scm.mal.opplugin.MalOrderToPmOrderUtil.doAuditOperation-->开始执行采购订单审核操作");
        // A null submit result means nothing is audited and no error is raised.
        if (submitResult == null)
            return;
        // Only the submitted ids are audited; doSubmitOperation throws on failure, so this point
        // is reached only after a successful submit.
        List ids = submitResult.getSuccessPkIds();
        OperationResult auditResult = doOperation("audit", ids, "pm_purorderbill", false);
        if (auditResult != null && !auditResult.isSuccess()) {
            // On audit failure all submitted bills are deleted, so none of the pushed purchase
            // orders remain.
            rollBackPurOrder(ids, targetEntityKey);
            String message = ExceptionUtil.getErrorInfoDetails(auditResult.getAllErrorOrValidateInfo());
            log.error("@@@MalOrderAuditOp.pushBill:审核异常，异常原因：" + message);

            String msg = ResManager.loadKDString("目标单据审核异常，请联系管理员", "MalOrderToPmOrderUtil_7", "scm-mal-opplugin");
            throw new KDBizException(new ErrorCode("operation error", msg + ":" + message), message);
        }
        log.info("@@@kd.scm.mal.opplugin.MalOrderToPmOrderUtil.doAuditOperation-->完成采购订单审核操作");
    }

    /**
     * 采购订单回滚
     *
     * @param ids
     */
    private static void rollBackPurOrder(List ids, String entityname) {
        if (ids != null && ids.size() > 0) {
            // The delete runs in a new transaction so it commits on its own, separate from the
            // caller's transaction, which is about to be unwound by the exception.
            try (TXHandle h = TX.requiresNew()) {
                OperationResult deleteResult = doOperation("delete", ids, "pm_purorderbill", false);
                // Rollback failures are only logged, never rethrown, so the caller's submit or
                // audit error is the one that reaches the user.
                if (!deleteResult.isSuccess()) {
                    log.error("@@@MalOrderToPmOrderUtil.rollBackPurOrder:回滚异常，异常的单据ID：" + ids.toString() + "\n" + ExceptionUtil.getErrorInfoDetails(deleteResult.getAllErrorOrValidateInfo()));
                }
            } catch (Exception e) {
                log.error("@@@MalOrderToPmOrderUtil.rollBackPurOrder:回滚异常，异常的单据ID：" + ids.toString() + "\n" + ExceptionUtil.getStackTrace(e));
            }
        }
    }
}
