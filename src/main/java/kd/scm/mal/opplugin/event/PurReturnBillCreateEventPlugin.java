/*
 * Finishes mall after-sale requests once a return bill exists for the purchase order entries they
 * reference. The entity to read comes from the event number, so any entity with a
 * materialentry.poentryid field works. Two queries run in order: one collects purchase order entry
 * ids from the bill, and the next uses them to find requests to finish.
 */
package kd.scm.mal.opplugin.event;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.CommonUtil;

/**
 * 售后完成事件订阅：pur_return
 *
 */
public class PurReturnBillCreateEventPlugin implements IEventServicePlugin {
    private static final Log logger = LogFactory.getLog(PurReturnBillCreateEventPlugin.class);

    /**
     * Returns the event id on every path; a non-EntityEvent event does nothing.
     */
    @Override
    public Object handleEvent(KDBizEvent evt) {
        logger.info("PurReturnBillCreateEventPlugin start");
        logger.info("EntityEventNumber:" + evt.getEventNumber() + ", EntityEventId" + evt.getEventId());
        //获取事件单据信息
        EntityEvent entityEvent = null;
        if (evt instanceof EntityEvent) {
            entityEvent = (EntityEvent) evt;
        }
        if (entityEvent == null) {
            logger.info("pur_return.executePlugin: evt == null");
            return evt.getEventId();
        }
        List<Long> pkIds = new ArrayList<>(entityEvent.getBusinesskeys().size());
        for (String businesskey : entityEvent.getBusinesskeys()) {
            pkIds.add(Long.valueOf(businesskey));
        }
        // The bill entity is the part of the event number before the first dot, e.g. key.op gives
        // key.
        String billKey = evt.getEventNumber().split("\\.")[0];
        executeMalAfterSaleFinishOp(pkIds, billKey);
        logger.info("PurReturnBillCreateEventPlugin end");
        return evt.getEventId();
    }

    /**
     * Does nothing beyond the two queries when no request matches; the finish operation runs only
     * on a non-empty id list.
     */
    private void executeMalAfterSaleFinishOp(List<Long> pkIds, String billKey) {
        List<String> poEntryIds = new ArrayList<>(pkIds.size() * 2);
        //根据采购退料单找到关联的采购单明细id
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("PurReturnBillCreateEventPlugin.getPurReturnBill",
                billKey,
                "materialentry.poentryid",
                new QFilter[]{new QFilter("id", "in", pkIds)}, null)) {
            // Entry ids are collected as strings and used as-is in the request filter below.
            dataSet.forEach(row -> poEntryIds.add(row.getString("materialentry.poentryid")));
        }
        logger.info("poEntryIds:" + SerializationUtils.toJsonString(poEntryIds));
        //根据采购单明细id，找到售后申请单id
        List<Long> malReturnIds = new ArrayList<>(pkIds.size() * 2);
        //仅处理确认状态为B、G的售后申请单
        QFilter qFilter = new QFilter("entryentity.poentryid", "in", poEntryIds);
        // Requests in any other confirm status are skipped even when they reference the same
        // purchase order entries.
        qFilter.and("cfmstatus","in", Arrays.asList("B","G"));
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("PurReturnBillCreateEventPlugin.getMalReturnReq",
                "mal_returnreq",
                "id",
                qFilter.toArray(),
                null)) {
            dataSet.forEach(row -> malReturnIds.add(row.getLong("id")));
        }
        logger.info("malReturnIds:" + SerializationUtils.toJsonString(malReturnIds));
        //售后申请单完成
        if (!malReturnIds.isEmpty()) {
            // Options are passed as strings: ishasright true and isStrict false; the operation
            // result is then handed to CommonUtil.check.
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", String.valueOf(true));
            option.setVariableValue("isStrict", String.valueOf(false));
            CommonUtil.check(OperationServiceHelper.executeOperate("finish", "mal_returnreq", malReturnIds.toArray(), option));
        }
    }
}
