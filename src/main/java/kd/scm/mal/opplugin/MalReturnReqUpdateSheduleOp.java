/*
 * Refreshes after-sale progress in two phases. At the end of the transaction, each request that is
 * not finished and whose platform has an after-sale service gets its schedule updated; an
 * exception from one request is collected and does not stop the others. After the transaction, the
 * order ids of after-sale service bills are gathered from unfinished requests. The update_data
 * operation is then run on statement data records whose ecorderid or localecorderid matches one of
 * those ids. The finished check reads cfmstatus again in the second phase, as it stands on the
 * entity then.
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
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.enums.ReturnStatusEnum;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.mal.common.aftersale.AfterSaleFactory;
import kd.scm.mal.common.aftersale.IAfterSaleService;
import kd.scm.mal.common.util.MalBizFowUtil;

/**
 * @description：售后进度刷新
 */
public class MalReturnReqUpdateSheduleOp extends AbstractOperationServicePlugIn {

    /**
     * Per-instance logger, used for the collected refresh errors and the statement update warning.
     */
    private Log log = LogFactory.getLog(this.getClass().getName());

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // cfmstatus and aftersaleentry.afservicebill.orderid are read by both phases below; the
        // remaining fields are loaded for the after-sale service.
        e.getFieldKeys().add("poentryid");
        e.getFieldKeys().add("cfmstatus");
        e.getFieldKeys().add("qty");
        e.getFieldKeys().add("platform");
        e.getFieldKeys().add("goods.number");
        e.getFieldKeys().add("srcentryid");
        e.getFieldKeys().add("address");
        e.getFieldKeys().add("linkman");
        e.getFieldKeys().add("phone");
        e.getFieldKeys().add("email");
        e.getFieldKeys().add("pickwaretype");
        e.getFieldKeys().add("qty");
        e.getFieldKeys().add("returntype");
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
        e.getFieldKeys().add("aftersaleentry.afservicebill.orderid");
        e.getFieldKeys().add("aftersaleentry.seq");
        e.getFieldKeys().add("jdchildorderid");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("taxprice");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        StringBuilder logStr = new StringBuilder();
        for (DynamicObject dyn : e.getDataEntities()) {
            // Each request has its own try block, so a failure in one service call still lets the
            // remaining requests refresh.
            try {
                String source = dyn.getString("platform");
                // 根据订单来源确定刷新售后处理
                IAfterSaleService afterSaleService = AfterSaleFactory.getAfterSaleServiceBySource(source);
                // No refresh happens for a platform without a service or for a request whose
                // cfmstatus equals the finished value.
                if (null != afterSaleService
                    && !ReturnStatusEnum.FINISH.getVal().equals(dyn.getString("cfmstatus"))) {
                    afterSaleService.updateAfterServiceSchedule(dyn);
                }
            } catch (Exception ex) {
                // Stack traces are accumulated and written as a single error entry after the loop;
                // the exception is not rethrown.
                logStr.append(ExceptionUtil.getStackTrace(ex));
            }
        }
        if (logStr.length() > 0) {
            log.error(logStr.toString());
        }
    }

    @Override
    public void afterExecuteOperationTransaction(final AfterOperationArgs e) {
        // 未完成的售后单更新对账数据
        Set<String> ecOrderIds = new HashSet<>();
        for (DynamicObject dyn : e.getDataEntities()) {
            // Finished requests contribute no order ids, so their statement data is not updated.
            if (!ReturnStatusEnum.FINISH.getVal().equals(dyn.getString("cfmstatus"))) {
                DynamicObjectCollection aftersaleEntryCol = dyn.getDynamicObjectCollection("aftersaleentry");
                for (DynamicObject entry : aftersaleEntryCol) {
                    // The set drops duplicates when several after-sale entries point to bills of
                    // the same order.
                    ecOrderIds.add(entry.getString("afservicebill.orderid"));
                }
            }
        }
        if (!ecOrderIds.isEmpty()) {
            // A statement row matches when either its ecorderid or its localecorderid is one of
            // the collected ids.
            QFilter filter = new QFilter("ecorderid", "in", ecOrderIds).or("localecorderid", "in", ecOrderIds);
            // 过滤出对账明细id
            Set<Long> stmIds = new HashSet<>(ecOrderIds.size());
            // Queries only the id column under the current request's trace id; try-with-resources
            // closes the DataSet even when iteration throws.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
                "mal_statement_data", "id", filter.toArray(), null)) {
                for (Row row : dataSet) {
                    stmIds.add(row.getLong("id"));
                }
            }
            // The operation result is ignored, and any exception is only logged as a warning, so
            // the refresh done earlier is not affected; an empty id set is still passed when no
            // statement rows match.
            try {
                // 不检查结果
                OperationServiceHelper.executeOperate("update_data", "mal_statement_data", stmIds.toArray(),
                    MalBizFowUtil.createDefaultOpiton());
            } catch (Exception exception) {
                log.warn("更新结算数据失败:" + exception.getMessage());
            }
        }
    }
}
