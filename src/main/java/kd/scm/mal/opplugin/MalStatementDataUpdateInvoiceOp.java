/*
 * Operation plugin that refreshes invoice data on statement records inside the operation
 * transaction. beginOperationTransaction groups each record's order id by platform, taking
 * ecorderid and falling back to localecorderid when it is blank. For each platform, updateInvoice
 * queries that platform's local order entity and sends the matching mark ids to the purchase
 * invoice service in one call. updateInvoiceResult then queries the same orders again and copies
 * their invoice state and result onto the matching records. All records are saved once, after
 * every platform has been handled.
 */
package kd.scm.mal.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.util.mal.MalNewOrderUtils;

/**
 * @Description 对账单数据更新发票信息插件
 */
public final class MalStatementDataUpdateInvoiceOp extends AbstractOperationServicePlugIn {

    /**
     * Preloads the platform and both order id fields used for grouping and matching, plus the two
     * invoice fields written back before the save.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("platform");
        e.getFieldKeys().add("ecorderid");
        e.getFieldKeys().add("localecorderid");
        e.getFieldKeys().add("invoicestatus");
        e.getFieldKeys().add("invoiceresult");

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        final DynamicObject[] dataEntities = e.getDataEntities();
        // The capacity is four times the record count. There can be at most one key per record, so
        // the map never needs to resize.
        final Map<String, List<String>> platform2EcOrderIds = new HashMap<>(dataEntities.length << 2);
        for (DynamicObject dataEntity : dataEntities) {
            // Records with the same platform value share one list, so each platform gets one query
            // pair and one service call below.
            final List<String> ecOrderIds = platform2EcOrderIds.computeIfAbsent(dataEntity.getString("platform"),
                    key -> new ArrayList<>());
            String ecorderid = dataEntity.getString("ecorderid");
            // The same blank check is repeated in updateInvoiceResult, so matching uses the same
            // id that was queried here.
            if (StringUtils.isBlank(ecorderid)) {
                ecorderid = dataEntity.getString("localecorderid");
            }
            ecOrderIds.add(ecorderid);
        }
        // 按平台更新发票信息
        platform2EcOrderIds.forEach((platform, ecOrderIds) -> {
            // 1.调用采购发票服务更新电商发票
            updateInvoice(platform, ecOrderIds);
            // 2.回写对帐单的发票状态和开票结果
            updateInvoiceResult(platform, ecOrderIds, dataEntities);
        });
        // 保存对帐单数据
        SaveServiceHelper.save(dataEntities);

    }

    private void updateInvoice(final String platform, final List<String> ecOrderIds) {
        // JD and JD Pro orders are filtered by number; every other platform is filtered by
        // orderid.
        final String entityName = MalNewOrderUtils.getPlatformId(platform);
        final QFilter localEcOrderFilter;
        final String localEcOrderSelectFields;
        if (EcPlatformEnum.ECPLATFORM_JD.getVal().equals(platform)
                || EcPlatformEnum.ECPLATFORM_JDPRO.getVal().equals(platform)) {
            localEcOrderFilter = new QFilter("number", "in", ecOrderIds);
            // Aliases number to orderid and jdorderid to porderid, so rows from both entity shapes
            // expose the same column names.
            localEcOrderSelectFields = "id,number orderid,jdorderid porderid,invoicestate,invoiceresult,markid";
        } else {
            localEcOrderFilter = new QFilter("orderid", "in", ecOrderIds);
            localEcOrderSelectFields = "id,orderid,porderid,invoicestate,invoiceresult,markid";
        }
        Map<String, Map<String, String>> markIds2paramsMap = new HashMap<>();
        try (DataSet localEcOrderDataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
                entityName, localEcOrderSelectFields, localEcOrderFilter.toArray(), "createtime")) {
            // Each row becomes one request entry keyed by markid. Rows sharing a markid overwrite
            // each other, so the last one in createtime order wins.
            for (Row row : localEcOrderDataSet) {
                Map<String, String> valueMap = new HashMap<>();
                valueMap.put("source", platform);
                valueMap.put("markId", row.getString("markid"));
                valueMap.put("status", "");
                markIds2paramsMap.put(row.getString("markid"), valueMap);
            }
        }
        // No service call is made when none of the ids matched a local order.
        if (!markIds2paramsMap.isEmpty()) {
            DispatchServiceHelper.invokeBizService("scm", "pur",
                    "IPurInvoiceService", "updateEcInvoice", new Object[]{markIds2paramsMap});
        }
    }

    private void updateInvoiceResult(final String platform, final List<String> ecOrderIds, DynamicObject[] dataEntities) {
        final String entityName = MalNewOrderUtils.getPlatformId(platform);
        final QFilter localEcOrderFilter;
        final String localEcOrderSelectFields;
        if (EcPlatformEnum.ECPLATFORM_JD.getVal().equals(platform)
                || EcPlatformEnum.ECPLATFORM_JDPRO.getVal().equals(platform)) {
            localEcOrderFilter = new QFilter("number", "in", ecOrderIds);
            localEcOrderSelectFields = "id,number orderid,jdorderid porderid,invoicestate,invoiceresult,markid";
        } else {
            localEcOrderFilter = new QFilter("orderid", "in", ecOrderIds);
            localEcOrderSelectFields = "id,orderid,porderid,invoicestate,invoiceresult,markid";
        }

        // Runs after updateInvoice has returned, so the values read are those present once the
        // service call has finished.
        try (DataSet localEcOrderDataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
                entityName, localEcOrderSelectFields, localEcOrderFilter.toArray(), "createtime")) {
            for (Row row : localEcOrderDataSet) {
                // Every row is compared with every statement record, including records of other
                // platforms. A record that matches several rows keeps the values of the last row.
                for (DynamicObject dynamicObject : dataEntities) {
                    String ecorderid = dynamicObject.getString("ecorderid");
                    if (StringUtils.isBlank(ecorderid)){
                        ecorderid = dynamicObject.getString("localecorderid");
                    }
                    // orderid is the aliased column, so for JD platforms this compares against the
                    // order number.
                    if (row.getString("orderid").equals(ecorderid)) {
                        dynamicObject.set("invoicestatus", row.getString("invoicestate"));
                        dynamicObject.set("invoiceresult", row.getString("invoiceresult"));
                    }
                }
            }
        }
    }
}
