/*
 * Updates e-commerce statement data for return requests. It collects the order ids of the
 * after-sale service bills on every request's after-sale entries, whatever the request's status.
 * It then finds the statement data records whose ecorderid or localecorderid is one of those ids
 * and runs the update_data operation on them. Unlike the schedule refresh, the operation result is
 * passed to a check, and a failure there or in the operation is only logged.
 */
package kd.scm.mal.opplugin;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.mal.common.util.MalBizFowUtil;

/**
 * @description：操作：更新电商对账
 */
public class MalReturnReqUpdateStatementDataOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(MalReturnReqUpdateStatementDataOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Of the fields registered here, only aftersaleentry.afservicebill.orderid is read in this
        // plugin.
        e.getFieldKeys().add("jdserviceid");
        e.getFieldKeys().add("poentryid");
        e.getFieldKeys().add("qty");
        e.getFieldKeys().add("platform");
        e.getFieldKeys().add("goods.number");
        e.getFieldKeys().add("settleorg.id");
        e.getFieldKeys().add("srcentryid");
        e.getFieldKeys().add("address");
        e.getFieldKeys().add("linkman");
        e.getFieldKeys().add("phone");
        e.getFieldKeys().add("email");
        e.getFieldKeys().add("pickwaretype");
        e.getFieldKeys().add("goods.qty");
        e.getFieldKeys().add("taxprice");
        e.getFieldKeys().add("returntype");
        e.getFieldKeys().add("jdchildorderid");
        e.getFieldKeys().add("retreason");
        e.getFieldKeys().add("retreasoncode");
        e.getFieldKeys().add("bank");
        e.getFieldKeys().add("cardusername");
        e.getFieldKeys().add("cardnumber");
        e.getFieldKeys().add("ecsource");
        e.getFieldKeys().add("ecorder");
        e.getFieldKeys().add("admindivision");
        e.getFieldKeys().add("aftersaleentry");
        e.getFieldKeys().add("servicetime");
        e.getFieldKeys().add("aftersaleentry.afservicebill");
        e.getFieldKeys().add("aftersaleentry.afservicebill.id");
        e.getFieldKeys().add("aftersaleentry.afservicebill.number");
        e.getFieldKeys().add("aftersaleentry.afservicebill.orderid");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {

        log.info("执行更新电商对账");

        Set<String> ecOrderIds = new HashSet<>();
        // No status filter is applied, so every request in the operation contributes its order
        // ids.
        for (DynamicObject dyn : e.getDataEntities()) {
            DynamicObjectCollection aftersaleEntryCol = dyn.getDynamicObjectCollection("aftersaleentry");
            for (DynamicObject entry : aftersaleEntryCol) {
                ecOrderIds.add(entry.getString("afservicebill.orderid"));
            }
        }

        // Logs the collected id set through the placeholder before any query runs.
        log.info("执行更新电商对账,ecOrderIds:{}", ecOrderIds);

        // With no order ids, neither the query nor the operation runs.
        if (!ecOrderIds.isEmpty()) {
            QFilter filter = new QFilter("ecorderid", "in", ecOrderIds).or("localecorderid", "in", ecOrderIds);
            // 过滤出对账明细id
            Set<Long> stmIds = new HashSet<>(ecOrderIds.size());
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
                "mal_statement_data", "id", filter.toArray(), null)) {
                // Reads only the id column; the DataSet is closed by try-with-resources.
                for (Row row : dataSet) {
                    stmIds.add(row.getLong("id"));
                }
            }
            // An exception from the operation or from the result check is caught and logged as a
            // warning, so it does not propagate out of this event.
            try {
                // 校验操作结果，失败只记录日志
                CommonUtil.check(OperationServiceHelper.executeOperate("update_data", "mal_statement_data",
                    stmIds.toArray(), MalBizFowUtil.createDefaultOpiton()));
            } catch (Exception exception) {
                log.warn("更新结算数据失败:" + exception.getMessage());
            }
        }
    }
}
