/*
 * After source order-request bills are converted into mall order bills, this repoints each order
 * entry's ERP source fields past the request and plan to their origin, and fills the bill's
 * invoice type code. afterConvert first gathers order entries sourced from mal_orderrequest, keyed
 * by request entry id. It then queries those request entries and keeps only the ones sourced from
 * mal_plan, re-keyed by plan entry id. Finally it queries the plan entries and copies each one's
 * source type, bill id and entry id onto the matching order entry. Separately, it looks up invoice
 * types by the collected ids and writes the matching invoice number into invtype.
 */
package kd.scm.mal.opplugin.botp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MalOrderRequestToMalOrderBotpPlugin extends AbstractConvertPlugIn {

    private final Log log = LogFactory.getLog(getClass().getName());

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        log.info("下单申请转换商城订单后处理botp插件");
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        // Only target entities of the main target type are processed, so each element here is one
        // converted mall order bill.
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(getTgtMainType().toString());
        //分录id：mal_orderrequest.entryentity.id
        Map<Long, DynamicObject> malOrderRequestEntryId2MalOrderEntryDynMap = new HashMap<>(64);
        // Distinct invoice type ids across all converted bills, used for one batched query at the
        // end instead of one query per bill.
        Set<Long> invoiceTypeIds = new HashSet<>(entitys.length);
        for (ExtendedDataEntity entity : entitys) {
            DynamicObject dataEntity = entity.getDataEntity();
            invoiceTypeIds.add(dataEntity.getLong("malinvtype_id"));
            DynamicObjectCollection entryCol = dataEntity.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryCol) {
                String erpSourceBillType = entry.getString("erpsourcebilltype");
                //下单申请单分录id -> 商城订单分录
                if ("mal_orderrequest".equals(erpSourceBillType)) {
                    // If two order entries carry the same source entry id, the later one replaces
                    // the earlier in the map, so only the last is rewritten below.
                    malOrderRequestEntryId2MalOrderEntryDynMap.put(entry.getLong("erpsourceentryid"), entry);
                }
            }
        }

        //获取下单申请单的上游信息
        if (!malOrderRequestEntryId2MalOrderEntryDynMap.isEmpty()) {
            //商城计划分录id -> 商城订单分录
            Map<Long, DynamicObject> malPlanEntryId2MalOrderEntryMap = new HashMap<>(64);
            // One query covers all request entries; each returned row is one request entry, and
            // its fields are read back by their dotted names.
            DynamicObjectCollection malOrderRequestEntryCol = QueryServiceHelper.query("mal_orderrequest",
                    "id,entryentity.id,entryentity.srcbilltype,entryentity.srcbillid,entryentity.srcentryid",
                    new QFilter("entryentity.id", "in", malOrderRequestEntryId2MalOrderEntryDynMap.keySet()).toArray());
            for (DynamicObject malOrderRequestEntry : malOrderRequestEntryCol) {
                if ("mal_plan".equals(malOrderRequestEntry.getString("entryentity.srcbilltype"))) {
                    DynamicObject malOrderEntryDyn = malOrderRequestEntryId2MalOrderEntryDynMap.get(malOrderRequestEntry.getLong("entryentity.id"));
                    // The map is re-keyed from request entry id to plan entry id. For example,
                    // order entry A points at request entry 11, which came from plan entry 7, so
                    // this puts 7 -> A. Request entries from any other source are dropped, and
                    // their order entries keep pointing at the request.
                    malPlanEntryId2MalOrderEntryMap.put(malOrderRequestEntry.getLong("entryentity.srcentryid"), malOrderEntryDyn);
                }
            }

            //没有经过商城商品单生成申请生成的单据不需要处理上游信息
            if (!malPlanEntryId2MalOrderEntryMap.isEmpty()) {
                DynamicObjectCollection malPlanEntryCol = QueryServiceHelper.query("mal_plan",
                        "id,entryentity.id,entryentity.srcbilltype,entryentity.srcbillid,entryentity.srcentryid",
                        new QFilter("entryentity.id", "in", malPlanEntryId2MalOrderEntryMap.keySet()).toArray());
                for (DynamicObject malPlanEntry : malPlanEntryCol) {
                    DynamicObject malOrderEntryDyn = malPlanEntryId2MalOrderEntryMap.get(malPlanEntry.getLong("entryentity.id"));
                    // Guards against plan rows whose entry id is not among the requested keys.
                    if (malOrderEntryDyn != null) {
                        malOrderEntryDyn.set("erpsourcebilltype",malPlanEntry.getString("entryentity.srcbilltype"));
                        malOrderEntryDyn.set("erpsourceid",malPlanEntry.getLong("entryentity.srcbillid"));
                        // After these three sets the order entry references the plan entry's own
                        // upstream bill and entry, skipping both the plan and the request.
                        malOrderEntryDyn.set("erpsourceentryid",malPlanEntry.getLong("entryentity.srcentryid"));
                    }
                }
            }
        }

        //设置发票类型名称
        QFilter qFilter = new QFilter("bdinvoicetype", "in", invoiceTypeIds);
        // Only invoice type rows with enable 1 and status C are considered.
        qFilter.and("enable", "=", "1").
                and("status", "=", "C");
        DynamicObjectCollection pbdInvoiceTypes = QueryServiceHelper.query("pbd_invoicetype", "bdinvoicetype,emalinvoicenumber,emaltype", qFilter.toArray());
        for (ExtendedDataEntity entity : entitys) {
            DynamicObject dynamicObject = entity.getDataEntity();
            for (DynamicObject pbdInvoiceType : pbdInvoiceTypes) {
                // A row applies to a bill only when both its invoice type id and its emaltype
                // match the bill's malinvtype_id and platform. Every row is checked, so if several
                // match, the last one's number is kept.
                if ((pbdInvoiceType.getLong("bdinvoicetype") == dynamicObject.getLong("malinvtype_id")) && pbdInvoiceType.getString("emaltype").equals(dynamicObject.getString("platform"))) {
                    dynamicObject.set("invtype", pbdInvoiceType.getString("emalinvoicenumber"));
                }
            }
        }
    }
}
