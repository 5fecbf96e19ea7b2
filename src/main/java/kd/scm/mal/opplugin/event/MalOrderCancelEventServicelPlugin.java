/*
 * Terminates downstream purchase order rows when mall order entries reach status "F". handleEvent
 * turns the event's business keys into order ids and passes them to writePmByMalOrder. That method
 * traces entries sourced from a purchase application through the application to its purchase
 * orders, and traces all other entries directly from the mall order. It then groups the resulting
 * rows by purchase order and terminates them with one rowterminate operation.
 */
package kd.scm.mal.opplugin.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.mal.common.enums.SrcBillTypeEnum;

public class MalOrderCancelEventServicelPlugin implements IEventServicePlugin {

    private static final Log logger = LogFactory.getLog(MalOrderCancelEventServicelPlugin.class);

    public MalOrderCancelEventServicelPlugin() {
    }

    /**
     * Each return hands back the event id, including the early exits for a non-entity event or a
     * false config check; a business key that is not numeric makes Long.valueOf throw before
     * anything is terminated.
     */
    @Override
    public Object handleEvent(KDBizEvent evt) {
        logger.info("mal_order.cancel.executePlugin start");
        logger.info("EntityEventNumber:" + evt.getEventNumber() + ", EntityEventId" + evt.getEventId());
        EntityEvent entityEvent = null;
        if (evt instanceof EntityEvent) {
            entityEvent = (EntityEvent) evt;
        }
        if (entityEvent == null) {
            logger.info("mal_order.cancel.executePlugin: evt == null");
            return evt.getEventId();
        }
        if (!ApiConfigUtil.hasCQScmConfig()) {
            return evt.getEventId();
        }
        List<Long> pkIds = new ArrayList<>(entityEvent.getBusinesskeys().size());
        for (String businesskey : entityEvent.getBusinesskeys()) {
            pkIds.add(Long.valueOf(businesskey));
        }
        //推送到pm采购订单行终止
        writePmByMalOrder(pkIds);
        return evt.getEventId();
    }

    private void writePmByMalOrder(List<Long> pkIds) {
        // Apart from billstatus and id, every selector is an entry field, so each returned row is
        // read as one matching entry together with its order id.
        QFilter qFilter = new QFilter("id", "in", pkIds);
        qFilter.and(new QFilter("entryentity.entrystatus", "=", "F"));
        String selectors = "billstatus,id,entryentity.id,entryentity.entrystatus,entryentity.erpsourceid,entryentity.erpsourcebilltype,entryentity.erpsourceentryid,entryentity.erpbillnumber";
        DynamicObjectCollection orders = QueryServiceHelper.query("mal_order", selectors, qFilter.toArray());

        //找到需要取消的采购订单行id,不是由商城采购申请生成的采购订单，直接推送到pm
        Set<Long> allCancelIds = new HashSet<>(orders.size());
        Set<Long> allCancelEntryIds = new HashSet<>(orders.size());
        //到具体单据在做筛选（基于单据号）
        Set<Long> cancelPmApplyIds = new HashSet<>(orders.size());
        Set<Long> cancelPmApplyEntryIds = new HashSet<>(orders.size());
        Set<String> cancelPmOrderNumbers = new HashSet<>(orders.size());
        // Entries from a purchase application are deferred, because tracing from the application
        // can reach purchase orders other than the one named in the entry's erpbillnumber.
        for (DynamicObject order : orders) {
            if (SrcBillTypeEnum.PM_PURAPPLYBILL.getVal().equals(order.getString("entryentity.erpsourcebilltype"))) {
                cancelPmApplyIds.add(order.getLong("entryentity.erpsourceid"));
                cancelPmApplyEntryIds.add(order.getLong("entryentity.erpsourceentryid"));
                cancelPmOrderNumbers.add(order.getString("entryentity.erpbillnumber"));
            } else {
                allCancelIds.add(order.getLong("id"));
                allCancelEntryIds.add(order.getLong("entryentity.id"));
            }
        }
        // Both tracker lookups below share these options.
        OperateOption option = OperateOption.create();
        option.setVariableValue("botp_track_only_dirt_link", Boolean.TRUE.toString());
        option.setVariableValue("botp_track_search_entry", Boolean.TRUE.toString());

        List<BFRow> bfRows = new ArrayList<>();
        if (!allCancelIds.isEmpty()) {
            bfRows.addAll(BFTrackerServiceHelper.loadTargetRowIds("mal_order",
                    "entryentity", new ArrayList<>(allCancelIds).toArray(new Long[0]),
                    new ArrayList<>(allCancelEntryIds).toArray(new Long[0]), option));
        }

        if (!cancelPmApplyIds.isEmpty()) {
            //找到需要取消的采购订单id
            List<BFRow> targetRows = BFTrackerServiceHelper.loadTargetRowIds(SrcBillTypeEnum.PM_PURAPPLYBILL.getVal(),
                    "billentry", new ArrayList<>(cancelPmApplyIds).toArray(new Long[0]),
                    new ArrayList<>(cancelPmApplyEntryIds).toArray(new Long[0]), option);
            // Target rows are reduced to their purchase order ids so that all the orders' bill
            // numbers can be read in one query.
            List<Long> orderIds = targetRows.stream().map(row -> row.getId().getBillId()).collect(Collectors.toList());

            DynamicObjectCollection pm_orders = QueryServiceHelper.query("pm_purorderbill", "id,billno",
                    new QFilter("id", "in", orderIds).toArray());
            // Keeps only purchase orders whose billno matches a recorded erpbillnumber; for
            // example, if an application row reached orders P1 and P2 and the entry recorded P2,
            // only P2's id is kept.
            Set<Long> effectOrderIds = pm_orders.stream().filter(pm_order -> cancelPmOrderNumbers.contains(pm_order.getString("billno"))).map(pm_order -> pm_order.getLong("id")).collect(Collectors.toSet());

            for (BFRow targetRow : targetRows) {
                if (effectOrderIds.contains(targetRow.getId().getBillId())) {
                    bfRows.add(targetRow);
                }
            }
        }
        //筛选 采购订单id 及 分录id
        Map<Long, Set<Long>> partCancelMap = new HashMap<>(16);
        // A target row is kept only when its source entry is one of the collected entries, which
        // drops rows reached through other entries of the same source bill; kept rows are grouped
        // by purchase order id, and the set merges duplicate entry ids.
        for (BFRow bfRow : bfRows) {
            if (cancelPmApplyEntryIds.contains(bfRow.getSId().getEntryId())
                    || allCancelEntryIds.contains(bfRow.getSId().getEntryId())) {
                Set<Long> entryIds = partCancelMap.computeIfAbsent(bfRow.getId().getBillId(), key -> new HashSet<>());
                entryIds.add(bfRow.getId().getEntryId());
            }
        }
        //终止采购行
        if (partCancelMap.size() > 0) {
            // A fresh option object keeps the tracker variables out of the termination call.
            option = OperateOption.create();
            option.setVariableValue("ishasright", String.valueOf(true));
            option.setVariableValue("isStrict", String.valueOf(false));
            // Each purchase order entry becomes its own selected row on billentry, so an order
            // with entries 11 and 12 contributes two rows sharing its bill id.
            ListSelectedRowCollection listSelectedRows = new ListSelectedRowCollection();
            //拼行选中对象
            for (Map.Entry<Long, Set<Long>> billAndEntryIds : partCancelMap.entrySet()) {
                Set<Long> entryIds = billAndEntryIds.getValue();
                for (Long entryId : entryIds) {
                    ListSelectedRow listSelectedRow = new ListSelectedRow(billAndEntryIds.getKey());
                    listSelectedRow.setEntryEntityKey("billentry");
                    listSelectedRow.setEntryPrimaryKeyValue(entryId);
                    listSelectedRows.add(listSelectedRow);
                }
            }
            String listSelectedRowsStr = SerializationUtils.toJsonString(listSelectedRows);
            // The operation receives every affected purchase order id, while this serialized
            // selection names the entries to terminate; CommonUtil.check is then applied to the
            // operation result.
            option.setVariableValue("bos_listselectedrowcollection", listSelectedRowsStr);


            //rowterminate
            CommonUtil.check(OperationServiceHelper.executeOperate("rowterminate", "pm_purorderbill", partCancelMap.keySet().toArray(), option));
        }
    }
}
