/*
 * Audits the mall orders referenced by the entries of the requests being audited. Before the
 * request's own transaction, it gathers the malorderid of every entry on valid requests and
 * queries which of those mall orders are still in submitted status. It then runs the mall order
 * audit operation on just those IDs and passes the result to CommonUtil.check.
 */
package kd.scm.mal.opplugin;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.CommonUtil;
import kd.scm.mal.common.util.MalBizFowUtil;

/**
 * 审核时，对已提交的商城订单进行审核
 */
public class MalOrderRequestAuditOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(MalOrderRequestAuditOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The header is not read, so this single entry field is all the hook needs loaded.
        e.getFieldKeys().add("entryentity.malorderid");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // A set drops duplicates when several entries, or several requests, point to the same mall
        // order.
        Set<Long> malOrderIdSet = new HashSet<>(e.getDataEntities().length);
        for (ExtendedDataEntity obj : e.getValidExtDataEntities()) {
            DynamicObject malOrderRequestDyn = obj.getDataEntity();
            DynamicObjectCollection entryCol = malOrderRequestDyn.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryCol) {
                malOrderIdSet.add(entry.getLong("malorderid"));
            }
        }
        QFilter qFilter = new QFilter("id", "in", malOrderIdSet);
        // Orders in any other status drop out here and are not passed to the audit operation.
        qFilter.and(new QFilter("billstatus", "=", BillStatusEnum.SUBMIT.getVal()));
        DynamicObjectCollection malOrders = QueryServiceHelper.query("mal_order",
                "id",
                qFilter.toArray());
        Set<Long> submitMalOrderIds = malOrders.stream().map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toSet());
        log.info("审核商城订单：" + submitMalOrderIds);
        // With no submitted order left, the audit call is skipped entirely.
        if (!submitMalOrderIds.isEmpty()) {
            CommonUtil.check(OperationServiceHelper.executeOperate(
                    "audit",
                    "mal_order",
                    submitMalOrderIds.toArray(),
                    MalBizFowUtil.createDefaultOpiton()
            ));
        }
    }

}
