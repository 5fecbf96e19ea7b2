/*
 * Runs when mall order requests are unsubmitted: it gathers the mall order ids referenced by the
 * request entries and, before the request's own transaction, unsubmits and then deletes those
 * orders through the platform operation service. Both calls share one option built from a default,
 * and the caller's "ismsg" and "malOrderIds" variables are passed into it. Results are only
 * logged, so a failed unsubmit or delete does not stop the request from being unsubmitted.
 */
package kd.scm.mal.opplugin;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.mal.common.util.MalBizFowUtil;

public class MalOrderRequestUnSubmitOp extends AbstractOperationServicePlugIn {
    private static final Log log = LogFactory.getLog(MalOrderRequestUnSubmitOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads every field of the bill so that the entry collection and each entry's malorderid
        // are present when the entries are read later.
        e.getFieldKeys().addAll(billEntityType.getAllFields().keySet());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // A set, so several entries that point at the same mall order produce one id and the order
        // is unsubmitted and deleted once.
        Set<Long> malOrderIdSet = new HashSet<>();
        for (ExtendedDataEntity obj : e.getValidExtDataEntities()) {
            DynamicObject malOrderRequestDyn = obj.getDataEntity();
            DynamicObjectCollection entryCol = malOrderRequestDyn.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryCol) {
                malOrderIdSet.add(entry.getLong("malorderid"));
            }
        }

        // With no referenced orders, no operation is called at all.
        if (!malOrderIdSet.isEmpty()) {
            OperateOption option = this.getOption();
            OperateOption defaultOpiton = MalBizFowUtil.createDefaultOpiton();
            // The caller's values are copied only when both variables are present; if just one is
            // set, neither is passed on.
            if (option.containsVariable("ismsg") && option.containsVariable("malOrderIds")) {
                defaultOpiton.setVariableValue("ismsg", option.getVariableValue("ismsg"));
                defaultOpiton.setVariableValue("malOrderIds", option.getVariableValue("malOrderIds"));
            }
            // Unsubmit runs before delete so that the orders are out of their submitted state when
            // the delete operation sees them.
            OperationResult unSubmitResult =
                    OperationServiceHelper.executeOperate("unsubmit", "mal_order", malOrderIdSet.toArray(), defaultOpiton);
            log.info("撤销成功的商城订单：" + unSubmitResult.getSuccessPkIds());
            // Failures are logged as warnings and not thrown, so the request operation continues
            // either way.
            if (unSubmitResult.getAllErrorOrValidateInfo().size() > 0) {
                log.warn("撤销失败的商城订单：" + ExceptionUtil.getErrorInfoDetails(unSubmitResult.getAllErrorOrValidateInfo()));
            }
            OperationResult deleteResult =
                    OperationServiceHelper.executeOperate("delete", "mal_order", malOrderIdSet.toArray(), defaultOpiton);
            log.info("删除成功的商城订单：" + deleteResult.getSuccessPkIds());
            if (deleteResult.getAllErrorOrValidateInfo().size() > 0) {
                log.warn("删除失败的商城订单：" + ExceptionUtil.getErrorInfoDetails(deleteResult.getAllErrorOrValidateInfo()));
            }
        }
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {

    }
}
