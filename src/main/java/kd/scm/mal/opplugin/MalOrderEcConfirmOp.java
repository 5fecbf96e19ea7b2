/*
 * After the confirm-receipt operation, refreshes the locally stored status of each selected
 * order's external platform orders, then passes the whole id list to the "STANDARD" confirm
 * service. updateEcStatus reloads the selected orders that are audited and not self-operated,
 * groups them by platform, and hands each group to that platform's updater. Each updater asks the
 * platform API for the current state. It then writes the state into a local platform order table
 * (pbd_order_xfs, pbd_order_xy, pbd_order_zkh, or rows that DlApiParser loads), or hands the state
 * map to a parser that writes it. A non-blank error message from confirmReceived aborts the
 * operation with KDBizException.
 */
package kd.scm.mal.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.helper.apiconnector.api.parser.CgApiParser;
import kd.scm.common.helper.apiconnector.api.parser.DlApiParser;
import kd.scm.common.helper.apiconnector.api.parser.JdApiParser;
import kd.scm.common.helper.apiconnector.api.parser.SnApiParser;
import kd.scm.common.helper.apiconnector.api.util.EcApiUtil;
import kd.scm.common.helper.apiconnector.api.util.EcGroupApiUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.mal.MalNewOrderUtils;
import kd.scm.mal.business.factory.MalBusinessFactory;
import kd.scm.mal.business.order.entity.MalEcOrderConfirmResult;
import kd.scm.mal.business.order.service.MalEcOrderConfirmService;

/**
 * 商城订单 确认收货 操作插件
 * 确认收货,更新确认收货后的分平台状态
 */
public class MalOrderEcConfirmOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(MalOrderEcConfirmOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // ecorderid and orderstatus are requested only under the new mall version flag; the other
        // fields are always loaded.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("cfmstatus");
        fieldKeys.add("jdorderstatus");
        fieldKeys.add("jdorderid");
        fieldKeys.add("platform");
        fieldKeys.add("billno");
        fieldKeys.add("billstatus");
        fieldKeys.add("entryentity.erpbillnumber");
        fieldKeys.add("entryentity.erpbillstatus");
        fieldKeys.add("entryentity.erplogstatus");
        fieldKeys.add("asyncstatus");
        fieldKeys.add("entryentity.erpsourceentryid");
        fieldKeys.add("entryentity.qty");
        boolean isNewVersion = MalOrderUtil.getDefaultMalVersion();
        if(isNewVersion){
            fieldKeys.add("ecorderid");
            fieldKeys.add("orderstatus");
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        log.info("电商确认收货并更新电商状态");
        // The primary keys are collected in the same order as the data entities.
        List<Object> malOrderIds = new ArrayList<>(e.getDataEntities().length);
        for (DynamicObject dynamicObject : e.getDataEntities()) {
            malOrderIds.add(dynamicObject.getPkValue());
        }
        // 更新分平台订单状态
        updateEcStatus(malOrderIds.toArray());

        // A single service under the key "STANDARD" handles all orders in one call, whatever their
        // platform.
        MalEcOrderConfirmResult malEcOrderConfirmResult = MalBusinessFactory.serviceOf(
                MalEcOrderConfirmService.class, "STANDARD").confirmReceived(malOrderIds);
        // A null or blank message counts as success. Any other message is thrown as a business
        // exception with that text.
        if (StringUtils.isNotBlank(malEcOrderConfirmResult.getErrorMsg())) {
            throw new KDBizException(malEcOrderConfirmResult.getErrorMsg());
        }
    }

    private void updateEcStatus(Object[] ids) {
        Map<String, DynamicObjectCollection> malOrdersMap = querySelectedMalOrderByPks(ids);
        // The map is empty when none of the ids belongs to an audited order that is not
        // self-operated.
        if (malOrdersMap.isEmpty()) {
            return;
        }
        // JD and JDPRO share one updater and are told apart by the source code. Platforms with no
        // updater here are ignored. A missing group comes back as null, and each updater returns
        // early on null.
        updateJdStatus(malOrdersMap.get(EcPlatformEnum.ECPLATFORM_JD.getVal()), EcPlatformEnum.ECPLATFORM_JD.getVal());
        updateJdStatus(malOrdersMap.get(EcPlatformEnum.ECPLATFORM_JDPRO.getVal()), EcPlatformEnum.ECPLATFORM_JDPRO.getVal());
        updateSnStatus(malOrdersMap.get(EcPlatformEnum.ECPLATFORM_SUNING.getVal()));
        updateXyStatus(malOrdersMap.get(EcPlatformEnum.ECPLATFORM_XY.getVal()));
        updateCgStatus(malOrdersMap.get(EcPlatformEnum.ECPLATFORM_CG.getVal()));
        updateDlStatus(malOrdersMap.get(EcPlatformEnum.ECPLATFORM_DL.getVal()));
        updateXfsStatus(malOrdersMap.get(EcPlatformEnum.ECPLATFORM_XFS.getVal()));
        updateZkhStatus(malOrdersMap.get(EcPlatformEnum.ECPLATFORM_ZKH.getVal()));
    }

    private void updateXfsStatus(DynamicObjectCollection malOrders) {
        if (malOrders == null || malOrders.isEmpty()) {
            return;
        }
        Map<String, String> orderIdStateMap = new HashMap<>(malOrders.size() * 2);
        for (DynamicObject malOrder : malOrders) {
            // 电商订单Pkid
            String ecOrderPkId = malOrder.getString("order");
            // Each row makes its own detail call to the platform, using the parent order id
            // derived from the e-commerce order key.
            String pOrderId = MalNewOrderUtils.getOrderId(EcPlatformEnum.ECPLATFORM_XFS.getVal(), ecOrderPkId);
            Map<String, Object> data = (Map<String, Object>) EcGroupApiUtil.getEcOrderDetail(pOrderId, EcPlatformEnum.ECPLATFORM_XFS.getVal())
                    .get(EcPlatformEnum.ECPLATFORM_XFS.getVal());
            // Orders with no reply or no state are left out of the map, so the query below does
            // not load them.
            if (null != data && null != data.get("state")) {
                orderIdStateMap.put(pOrderId, String.valueOf(data.get("state")));
            }
        }
        QFilter filter = new QFilter("orderid", "in", orderIdStateMap.keySet());
        DynamicObject[] xfsOrders = BusinessDataServiceHelper.load("pbd_order_xfs",
                "id," + "orderid," + "orderstate," + "submitstate," + "state", new QFilter[] {filter });
        for (DynamicObject xfsOrder : xfsOrders) {
            String orderId = xfsOrder.getString("orderid");
            // Only the state column is changed, although orderstate and submitstate are loaded as
            // well.
            xfsOrder.set("state", orderIdStateMap.get(orderId));
        }
        SaveServiceHelper.save(xfsOrders);
    }

    private void updateJdStatus(DynamicObjectCollection malOrders, String source) {
        if (malOrders == null || malOrders.isEmpty()) {
            return;
        }
        // Groups sub-order ids by state so that each distinct state needs only one update call.
        // For example, orders A and B in state "5" and C in state "7" give two calls.
        Map<String, Set<String>> stateOrderIdSetMap = new HashMap<>(malOrders.size() * 2);
        for (DynamicObject malOrder : malOrders) {
            String orderPk = malOrder.getString("order");
            // Entry rows with a blank order key or "0" are skipped, with no API call.
            if (StringUtils.isNotBlank(orderPk) && !"0".equals(orderPk)) {
                String orderId = MalNewOrderUtils.getSubOrderId(source, orderPk);
                Map<String, Object> data = EcApiUtil.JdChildOrder(orderId, source);
                // Only a "success" value equal to "true", ignoring case, is used; any other reply
                // is dropped without logging.
                if (null != data && null != data.get("success") && data.get("success").toString().equalsIgnoreCase("true")) {
                    Map<String, Object> detail = (Map<String, Object>) data.get("result");
                    if (null != detail && null != detail.get("state")) {
                        String state = detail.get("state").toString();
                        // Repeated entry rows for the same sub-order collapse in the set. The set
                        // is put back after each add, which also stores a newly created set.
                        Set<String> orderIdSet = stateOrderIdSetMap.get(detail.get("state").toString());
                        if (orderIdSet == null) {
                            orderIdSet = new HashSet<>(malOrders.size());
                        }
                        orderIdSet.add(orderId);
                        stateOrderIdSetMap.put(state, orderIdSet);
                    }
                }
            }
        }
        log.info("@@updateJdStatus.stateOrderIdSetMap:" + stateOrderIdSetMap);
        // Writes the "jdstate" field once per state for all sub-order ids in that state.
        stateOrderIdSetMap.forEach((state, orderIdSet) -> JdApiParser.updateJdOrderStatus("jdstate", orderIdSet, state));
    }

    private void updateSnStatus(DynamicObjectCollection malOrders) {
        if (malOrders == null || malOrders.isEmpty()) {
            return;
        }
        for (DynamicObject malOrder : malOrders) {
            // 父订单id
            String pOrderPkId = malOrder.getString("pOrder");
            String pOrderId = MalNewOrderUtils.getOrderId(EcPlatformEnum.ECPLATFORM_SUNING.getVal(), pOrderPkId);
            // One status call and one parser update per row, so entry rows from the same mall
            // order repeat the same call.
            Map<String, String> orderIdStatusMap = EcApiUtil.getSnOrderStatusMap(pOrderId);
            SnApiParser.updateSnOrderStatus(orderIdStatusMap);
        }
    }

    private void updateXyStatus(DynamicObjectCollection malOrders) {
        if (malOrders == null || malOrders.isEmpty()) {
            return;
        }
        // The three maps are keyed by parent order id and filled together, only when a state
        // exists. A missing orderState or submitState is stored as the string "null" by
        // String.valueOf.
        Map<String, String> orderIdStateMap = new HashMap<>(malOrders.size() * 2);
        Map<String, String> orderIdSubmitStateMap = new HashMap<>(malOrders.size() * 2);
        Map<String, String> orderIdOrderStateMap = new HashMap<>(malOrders.size() * 2);
        for (DynamicObject malOrder : malOrders) {
            // 父订单id
            String pOrderPkId = malOrder.getString("pOrder");
            String pOrderId = MalNewOrderUtils.getOrderId(EcPlatformEnum.ECPLATFORM_XY.getVal(), pOrderPkId);
            Map<String, Object> data = EcApiUtil.getXyOrderDetail(pOrderId);
            if (null != data && null != data.get("state")) {
                orderIdStateMap.put(pOrderId, String.valueOf(data.get("state")));
                orderIdOrderStateMap.put(pOrderId, String.valueOf(data.get("orderState")));
                orderIdSubmitStateMap.put(pOrderId, String.valueOf(data.get("submitState")));
            }
        }
        QFilter filter = new QFilter("orderid", "in", orderIdStateMap.keySet());
        DynamicObject[] xyOrders = BusinessDataServiceHelper.load("pbd_order_xy",
                "id," + "orderid," + "orderstate," + "submitstate," + "state",
                new QFilter[] {filter });
        // Each loaded row gets all three values from the maps, keyed by its orderid.
        for (DynamicObject xyOrder : xyOrders) {
            String orderId = xyOrder.getString("orderid");
            xyOrder.set("submitstate", orderIdSubmitStateMap.get(orderId));
            xyOrder.set("orderstate", orderIdOrderStateMap.get(orderId));
            xyOrder.set("state", orderIdStateMap.get(orderId));
        }
        SaveServiceHelper.save(xyOrders);
    }

    private void updateDlStatus(DynamicObjectCollection malOrders) {
        if (malOrders == null || malOrders.isEmpty()) {
            return;
        }
        // The Long set removes duplicate parent keys that come from several entry rows.
        Set<Long> pOrderPkSet = new HashSet<>(malOrders.size() * 2);
        for (DynamicObject malOrder : malOrders) {
            pOrderPkSet.add(malOrder.getLong("pOrder"));
        }
        // The parser loads the platform's own order rows for these parent keys; each row carries
        // its platform orderid.
        DynamicObject[] dlDyos = DlApiParser.getDlOrderByPks(pOrderPkSet);
        for (DynamicObject dyo : dlDyos) {
            String orderId = dyo.getString("orderid");
            // One status call per loaded row; only the entry for that row's orderid is read from
            // the result.
            Map<String, Object> orderIdStatusMap = (Map<String, Object>) EcGroupApiUtil.getEcOrderStatusMap(orderId, EcPlatformEnum.ECPLATFORM_DL.getVal())
                    .get(EcPlatformEnum.ECPLATFORM_DL.getVal());
            // A missing status is stored as the string "null", because String.valueOf does not
            // fail on null.
            dyo.set("state", String.valueOf(orderIdStatusMap.get(orderId)));
        }
        SaveServiceHelper.save(dlDyos);
    }

    private void updateCgStatus(DynamicObjectCollection malOrders) {
        if (malOrders == null || malOrders.isEmpty()) {
            return;
        }
        Set<Long> pOrderPkSet = new HashSet<>(malOrders.size() * 2);
        for (DynamicObject malOrder : malOrders) {
            pOrderPkSet.add(malOrder.getLong("pOrder"));
        }
        // Fetches only the platform parent order ids (porderid) for the collected keys.
        DynamicObjectCollection cgOrders = QueryServiceHelper.query("pbd_order_cg",
                "porderid", new QFilter[] {new QFilter("id", "in", pOrderPkSet)});
        Set<String> pOrderSet = new HashSet<>(malOrders.size() * 2);
        for (DynamicObject cgOrder : cgOrders) {
            pOrderSet.add(cgOrder.getString("porderid"));
        }
        // A single batch status call covers all parent ids; the parser then writes the returned
        // states.
        Map<String, String> orderIdStateMap = EcApiUtil.batchGetCgOrderStatusMap(pOrderSet);
        CgApiParser.updateCgOrderState(orderIdStateMap);
    }

    private void updateZkhStatus(DynamicObjectCollection malOrders) {
        if (malOrders == null || malOrders.isEmpty()) {
            return;
        }
        Map<String, String> orderIdStateMap = new HashMap<>(malOrders.size() * 2);
        for (DynamicObject malOrder : malOrders) {
            // 电商订单Pkid
            String ecOrderPkId = malOrder.getString("order");
            // Works like updateXfsStatus: one detail call per row and one saved state column.
            String pOrderId = MalNewOrderUtils.getOrderId(EcPlatformEnum.ECPLATFORM_ZKH.getVal(), ecOrderPkId);
            Map<String, Object> data = (Map<String, Object>) EcGroupApiUtil.getEcOrderDetail(pOrderId, EcPlatformEnum.ECPLATFORM_ZKH.getVal())
                    .get(EcPlatformEnum.ECPLATFORM_ZKH.getVal());
            if (null != data && null != data.get("state")) {
                orderIdStateMap.put(pOrderId, String.valueOf(data.get("state")));
            }
        }
        QFilter filter = new QFilter("orderid", "in", orderIdStateMap.keySet());
        DynamicObject[] zkhOrders = BusinessDataServiceHelper.load("pbd_order_zkh",
                "id," + "orderid," + "orderstate," + "submitstate," + "state", new QFilter[] {filter });
        for (DynamicObject zkhOrder : zkhOrders) {
            String orderId = zkhOrder.getString("orderid");
            zkhOrder.set("state", orderIdStateMap.get(orderId));
        }
        SaveServiceHelper.save(zkhOrders);
    }

    private Map<String, DynamicObjectCollection> querySelectedMalOrderByPks(Object[] ids) {
        // Keeps only the given ids that are audited and not self-operated, so unaudited orders
        // never reach any platform call.
        QFilter filter = new QFilter("id", "in", ids)
                .and("billstatus", "=", BillStatusEnum.AUDIT.getVal())
                .and("platform", "!=", EcPlatformEnum.ECPLATFORM_SELF.getVal());
        return querySelectMalOrderByFilter(filter);
    }

    /**
     * 查询分平台的商城订单
     *
     * @return 按平台分组的商城订单集合
     */
    private Map<String, DynamicObjectCollection> querySelectMalOrderByFilter(QFilter filter) {
        Map<String, DynamicObjectCollection> res = new HashMap<>(16);
        QFilter[] filters = {filter };
        // The aliases pOrder and order are the keys the updaters read. Selecting an entry field
        // returns one row per entry line.
        String selectProperties = "id," + "billno," + "platform," + "ecorderid pOrder," + "entryentity.order order";
        DynamicObjectCollection malOrders = QueryServiceHelper.query("mal_order", selectProperties, filters);
        for (DynamicObject malOrder : malOrders) {
            String platform = malOrder.getString("platform");
            // Self-operated rows are filtered out again while grouping by platform code.
            if (!EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(malOrder.getString("platform"))) {
                DynamicObjectCollection col = res.get(platform);
                if (col == null) {
                    col = new DynamicObjectCollection();
                }
                col.add(malOrder);
                // The collection is put back after every add, so a newly created collection ends
                // up in the map.
                res.put(platform, col);
            }
        }
        return res;
    }

}
