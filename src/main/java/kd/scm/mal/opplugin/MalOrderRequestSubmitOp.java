/*
 * Submits order requests by checking them and then pushing them into mall orders. Before the
 * request's own transaction, each valid request must have entries. Within every run of adjacent
 * entries for one supplier, the last entry carries the invoice type and note, which are copied
 * onto the earlier ones. A non-self-platform run without an invoice type cancels the operation.
 * Checked requests are pushed together with push_malorder; if that reports errors, mall orders
 * whose submit failed are deleted and the whole operation fails with the push errors.
 */
package kd.scm.mal.opplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.mal.common.util.MalBizFowUtil;

/**
 * 提交订单要求单的操作插件。提交前校验必填信息，然后将订单要求单下推生成商城订单。
 */
public class MalOrderRequestSubmitOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(MalOrderRequestSubmitOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // All fields are loaded because the full requests are handed to the push operation.
        e.getFieldKeys().addAll(billEntityType.getAllFields().keySet());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        List<DynamicObject> objectList = new ArrayList<>(e.getDataEntities().length);
        for (ExtendedDataEntity obj : e.getValidExtDataEntities()) {
            DynamicObject malOrderRequestDyn = obj.getDataEntity();
            DynamicObjectCollection entryCol = malOrderRequestDyn.getDynamicObjectCollection("entryentity");
            // Cancelling returns at once, so no request in the batch is pushed, including those
            // already checked.
            if (entryCol.isEmpty()) {
                e.setCancelMessage(ResManager.loadKDString("商品清单不能为空。", "MalOrderRequestSubmitOp_1", "scm-mal-opplugin", new Object[0]));
                e.setCancel(true);
                return;
            }
            long lastSupplierId = 0;
            // Walks backwards, e.g. entries A, A, B: B and the second A are run leaders and get
            // checked, while the first A copies invoice type and note from the second.
            for (int i = entryCol.size() - 1; i >= 0; i--) {
                long supplierId = entryCol.get(i).getLong("supplier_id");
                // The index guard makes the last entry always a leader, even when its supplier_id
                // equals the initial 0.
                if (i < entryCol.size() - 1 && lastSupplierId == supplierId) {
                    entryCol.get(i).set("invoicetype", entryCol.get(i + 1).get("invoicetype"));
                    entryCol.get(i).set("note", entryCol.get(i + 1).get("note"));
                } else {
                    lastSupplierId = supplierId;
                    Object invoicetype = entryCol.get(i).get("invoicetype");
                    String platform = entryCol.get(i).getString("platform");
                    if(!StringUtils.equals(platform,EcPlatformEnum.ECPLATFORM_SELF.getVal())){
                        // Only run leaders are checked, and self-platform runs may leave invoice
                        // type empty.
                        if (invoicetype == null) {
                            String msg = ResManager.loadKDString("请填写{0}商品清单的“发票类型”。", "MalOrderRequestSubmitOp_0", "scm-mal-opplugin", new Object[]{EcPlatformEnum.fromVal(platform).getName()});
                            e.setCancelMessage(msg);
                            e.setCancel(true);
                            return;
                        }
                    }
                }
            }
            handleField(entryCol);
            objectList.add(malOrderRequestDyn);
        }

        OperateOption defaultOpiton = MalBizFowUtil.createDefaultOpiton();
        // The tail-difference variable, when set on this operation, is forwarded to the push and
        // to any cleanup delete.
        if (this.getOption().containsVariable("supplierIsHasTailDiffMap")) {
            defaultOpiton.setVariableValue("supplierIsHasTailDiffMap", this.getOption().getVariableValue("supplierIsHasTailDiffMap"));
        }

        OperationResult operationResult = OperationServiceHelper.executeOperate(
                "push_malorder",
                "mal_orderrequest",
                objectList.toArray(new DynamicObject[0]),
                defaultOpiton);
        List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
        if (!allErrorOrValidateInfo.isEmpty()) {
            // 删除因为提交失败而产生的商城订单
            Set<Long> malOrderIdSet = new HashSet<>(allErrorOrValidateInfo.size());
            // Each info is cast to OperateErrorInfo; only errors whose target operation is submit
            // name a mall order that the push created but could not submit.
            for (IOperateInfo operateInfo : operationResult.getAllErrorOrValidateInfo()) {
                Map<String, String> errorCustInfos = ((OperateErrorInfo) operateInfo).getErrorCustInfos();
                if ("submit".equals(errorCustInfos.get("targetoptype"))) {
                    malOrderIdSet.add(Long.valueOf(errorCustInfos.get("targetpkvalue")));
                }
            }
            if (!malOrderIdSet.isEmpty()) {
                // Deletes them with the same options; failed deletes are only logged, and the
                // exception below is thrown either way.
                OperationResult deleteResult = OperationServiceHelper.executeOperate(
                        "delete",
                        "mal_order",
                        malOrderIdSet.toArray(),
                        defaultOpiton);
                // 删除成功
                log.info("删除成功的商城订单：" + deleteResult.getSuccessPkIds());
                // 删除失败
                if (!deleteResult.getAllErrorOrValidateInfo().isEmpty()) {
                    log.warn("删除失败的商城订单：" + ExceptionUtil.getErrorInfoDetails(deleteResult.getAllErrorOrValidateInfo()));
                }
            }
            // Throwing fails the submit and reports every push error in its message.
            throw new KDBizException(ExceptionUtil.getErrorInfoDetails(operationResult.getAllErrorOrValidateInfo()));
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }


    private void handleField(DynamicObjectCollection entryCol) {
        // Needs a non-empty collection, which the caller ensures; it repeats the same backward
        // copy without the invoice-type check, so each entry ends up with its run leader's values.
        long lastSupplierId = entryCol.get(entryCol.size() - 1).getLong("supplier_id");
        for (int i = entryCol.size() - 2; i >= 0; i--) {
            long supplierId = entryCol.get(i).getLong("supplier_id");
            if (lastSupplierId == supplierId) {
                entryCol.get(i).set("invoicetype", entryCol.get(i + 1).get("invoicetype"));
                entryCol.get(i).set("note", entryCol.get(i + 1).get("note"));
            } else {
                lastSupplierId = supplierId;
            }
        }
    }

}
