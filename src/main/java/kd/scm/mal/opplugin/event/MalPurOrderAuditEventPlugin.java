/*
 * Reacts to an audit event on purchase orders by writing the audited orders' data back to the mall
 * order entries they were created from, then possibly confirming the related e-commerce orders.
 * updateMalOrderInfo reads the purchase order material rows and fills several maps keyed by the
 * source entry id. The write loop reads those maps to fill matching mall order entries. The
 * write-back and save happen only when ApiConfigUtil.hasCQScmConfig is true. confirmEcOrder runs
 * afterwards on the same loaded mall orders whether or not anything was written.
 */
package kd.scm.mal.opplugin.event;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.LogisticsStatusEnum;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.mal.common.enums.MalBizflowParamEnum;
import kd.scm.mal.common.util.MalBizFowUtil;

/**
 * 事件订阅：采购订单审核后更新商城订单单据信息
 *
 */
public class MalPurOrderAuditEventPlugin implements IEventServicePlugin {
    private static final Log logger = LogFactory.getLog(MalPurOrderAuditEventPlugin.class);

    /**
     * Returns the event id on every path; a non-EntityEvent event causes no query or update.
     */
    @Override
    public Object handleEvent(KDBizEvent evt) {
        logger.info("pur_order.audit.executePlugin start");
        logger.info("EntityEventNumber:" + evt.getEventNumber() + ", EntityEventId" + evt.getEventId());
        //获取主订单信息
        EntityEvent entityEvent = null;
        if (evt instanceof EntityEvent) {
            entityEvent = (EntityEvent) evt;
        }
        if (entityEvent == null) {
            logger.info("pur_order.audit.executePlugin: evt == null");
            return evt.getEventId();
        }
        // A business key that is not a valid long makes Long.valueOf throw and stops the handler
        // before any update.
        List<Long> pkIds = new ArrayList<>(entityEvent.getBusinesskeys().size());
        for (String businesskey : entityEvent.getBusinesskeys()) {
            pkIds.add(Long.valueOf(businesskey));
        }
        updateMalOrderInfo(pkIds);
        return evt.getEventId();
    }

    /**
     * 采购订单审核后，更新商城订单单据状态
     * @param pkIds pur_order单据id
     */
    private void updateMalOrderInfo(List<Long> pkIds) {
        // One row comes back per material entry, and srcentryid is the id of the mall order entry
        // that entry was created from.
        String properties = "id,billno,logstatus,billstatus,cfmstatus,materialentry.srcentryid srcentryid,materialentry.qty";
        QFilter qFilter = new QFilter("id", "in", pkIds);
        // 以商城为来源下单校验
        qFilter.and("srctype", "in", Arrays.asList("1","2"));
        DynamicObjectCollection purOrderDyns = QueryServiceHelper.query("pur_order",
            properties,
            new QFilter[]{qFilter});
        logger.info("pur_order.audit.executePlugin: purOrderDyns:"+ SerializationUtils.toJsonString(purOrderDyns));
        List<Long> malEntryIdList = new ArrayList<>();
        Map<Long,String> malEntryIdNumberMap = new HashMap<>();
        Map<Long,String> malEntryIdLogStatusMap = new HashMap<>();
        Map<Long,String> malEntryIdBillStatusMap = new HashMap<>();
        Map<Long,BigDecimal> malEntryIdQtyMap = new HashMap<>();
        Map<Long,String> malEntryIdCfmstatusMap = new HashMap<>();
        // If two rows carry the same source entry id, the maps keep the values of the last row
        // read.
        for (DynamicObject purOrderDyn : purOrderDyns) {
            long srcentryid = purOrderDyn.getLong("srcentryid");
            malEntryIdList.add(srcentryid);
            malEntryIdNumberMap.put(srcentryid,purOrderDyn.getString("billno"));
            malEntryIdLogStatusMap.put(srcentryid,purOrderDyn.getString("logstatus"));
            malEntryIdBillStatusMap.put(srcentryid,purOrderDyn.getString("billstatus"));
            malEntryIdQtyMap.put(srcentryid,purOrderDyn.getBigDecimal("materialentry.qty"));
            malEntryIdCfmstatusMap.put(srcentryid,purOrderDyn.getString("cfmstatus"));
        }
        // Whole mall orders are loaded, including entries not in the list; those entries are left
        // unchanged but still count in the asyncstatus check.
        DynamicObject[] mal_orders = BusinessDataServiceHelper.load("mal_order",
            "id,asyncstatus,entryentity.id,entryentity.erpbillnumber,entryentity.erpbillstatus,entryentity.erplogstatus,entryentity.sumorderqty",
            new QFilter[]{new QFilter("entryentity.id", "in", malEntryIdList)});
        logger.info("pur_order.audit.executePlugin: malEntryIdLogStatusMap:" + malEntryIdLogStatusMap );

        // 存在相应集成配置时回写商城订单分录信息
        if (ApiConfigUtil.hasCQScmConfig()) {
            for (DynamicObject mal_order : mal_orders) {
                DynamicObjectCollection dynamicObjectCollection = mal_order.getDynamicObjectCollection("entryentity");
                for (DynamicObject entryentity : dynamicObjectCollection) {
                    long entryEntityId = entryentity.getLong("id");
                    if (malEntryIdList.contains(entryEntityId)) {
                        entryentity.set("erpbillnumber", malEntryIdNumberMap.get(entryEntityId));
                        entryentity.set("erpbillstatus", malEntryIdBillStatusMap.get(entryEntityId));
                        entryentity.set("sumorderqty", malEntryIdQtyMap.get(entryEntityId));
                        String logStatus = malEntryIdLogStatusMap.get(entryEntityId);
                        // With no logistics status on the purchase order, it is derived from the
                        // confirm status: A gives BECONFIRMING, B gives CONFIRMED, C gives REJECT,
                        // and any other value leaves erplogstatus as it was.
                        if(StringUtils.isEmpty(logStatus)){
                            String cfmstatus = malEntryIdCfmstatusMap.get(entryEntityId);
                            if("A".equals(cfmstatus)){
                                entryentity.set("erplogstatus", LogisticsStatusEnum.BECONFIRMING.getVal());
                            }
                            if("B".equals(cfmstatus)){
                                entryentity.set("erplogstatus", LogisticsStatusEnum.CONFIRMED.getVal());
                            }
                            if("C".equals(cfmstatus)){
                                entryentity.set("erplogstatus", LogisticsStatusEnum.REJECT.getVal());
                            }
                        }else {
                            entryentity.set("erplogstatus", malEntryIdLogStatusMap.get(entryEntityId));
                        }
                    }
                }
                // Set to B first and reset to A if any entry still has a blank ERP bill number,
                // e.g. two entries with one blank yield A.
                mal_order.set("asyncstatus", "B");
                for (DynamicObject dynamicObject : dynamicObjectCollection) {
                    if (StringUtils.isBlank(dynamicObject.getString("erpbillnumber"))) {
                        mal_order.set("asyncstatus", "A");
                        break;
                    }
                }
            }
            SaveServiceHelper.update(mal_orders);
        }
        confirmEcOrder(mal_orders);
        logger.info("pur_order.audit.executePlugin end");
    }

    /**
     * 默认商城版本且业务流程参数不是商城订单时，对商城订单执行电商订单确认
     * @param mal_orders 商城订单
     */
    private void confirmEcOrder(DynamicObject[] mal_orders){
        // Confirmation runs only on the default mall version and when the business-flow parameter
        // is not the mall-order value.
        if (MalOrderUtil.getDefaultMalVersion() && !MalBizflowParamEnum.MALORDER.getVal().equals(MalOrderUtil.getBizFlowParam())){
            // 确认对应的电商订单
            List<Long> malOrderIds = Arrays.stream(mal_orders).map(x -> x.getLong("id")).collect(Collectors.toList());
            // Errors from the operation are only written to the log; they are not thrown, so the
            // event still returns normally.
            OperationResult operationResult = OperationServiceHelper.executeOperate(
                    "confirmecorder", "mal_order", malOrderIds.toArray(), MalBizFowUtil.createDefaultOpiton());
            logger.info("pur_order.audit.confirmEcOrder error:" + ExceptionUtil.getErrorInfoDetails(operationResult.getAllErrorOrValidateInfo()));
        }
    }
}
