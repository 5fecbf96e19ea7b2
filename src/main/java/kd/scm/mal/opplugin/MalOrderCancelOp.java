/*
 * Cancels mall orders as an operation plugin: it cancels the linked platform orders, marks rows
 * and headers cancelled, releases stock or updates purchase orders, then writes back plan
 * quantities and stops approval workflows. beginOperationTransaction first runs the batch platform
 * cancel, which applies only to the first entity and only on the ECPLATFORM_JD or ECPLATFORM_JDPRO
 * path with the default mall version. That step rewrites the "entryIds" option variable and stores
 * a serialized batch result in operationResult custom data. It then snapshots already-cancelled
 * rows into cancelEntryIdMap, runs the self or platform branch for each order and saves.
 * afterExecuteOperationTransaction relies on that custom data and cancelEntryIdMap, so it must run
 * on the same plugin instance after the begin step. Many steps call getPartEntryIds and
 * isPartCancelOrder again, so rewriting "entryIds" early changes every later decision.
 */
package kd.scm.mal.opplugin;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOptionPrivate;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.ecapi.jd.JDAccessTokenUtil;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.JDOrderStatusEnum;
import kd.scm.common.helper.apiconnector.api.util.EcGroupApiUtil;
import kd.scm.common.jd.util.JDHttpsUtil;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.mal.MalNewOrderUtils;
import kd.scm.mal.business.factory.MalBusinessFactory;
import kd.scm.mal.business.order.entity.MalCancelEcOrdersAllResult;
import kd.scm.mal.business.order.entity.MalEcOrderCancelParam;
import kd.scm.mal.business.order.entity.MalEcOrderCancelResult;
import kd.scm.mal.business.order.service.MalEcOrderCancelService;
import kd.scm.mal.common.util.MalPlaceOrderUtils;
import kd.scm.mal.domain.model.plan.MalPlan;
import kd.scm.mal.opplugin.validator.MalOrderValidator;
import kd.scm.malcore.domain.GoodsInventoryHandleOrder;
import kd.scm.malcore.domain.GoodsInventoryHandleParam;
import kd.scm.malcore.domain.GoodsInventoryHandleSku;

import net.sf.json.JSONObject;

/**
 * 商城订单取消
 */
public class MalOrderCancelOp extends AbstractOperationServicePlugIn {
    private static final Log log = LogFactory.getLog(MalOrderCancelOp.class);

    /**
     * Registers the fields that the cancel steps read or set, so the loaded entities carry them.
     * ecorderid and orderstatus are requested only when the default mall version is on.
     */
    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("cfmstatus");
        fieldKeys.add("jdorderstatus");
        fieldKeys.add("jdorderid");
        fieldKeys.add("platform");
        fieldKeys.add("invoiceorg");
        fieldKeys.add("billno");
        fieldKeys.add("billstatus");
        fieldKeys.add("auditdate");
        fieldKeys.add("entryentity.erpbillnumber");
        fieldKeys.add("entryentity.erpbillstatus");
        fieldKeys.add("entryentity.erplogstatus");
        fieldKeys.add("entryentity.goods");
        fieldKeys.add("entryentity.order");
        fieldKeys.add("asyncstatus");
        fieldKeys.add("entryentity.erpsourceentryid");
        fieldKeys.add("entryentity.qty");
        fieldKeys.add("entryentity.entrystatus");
        if (MalOrderUtil.getDefaultMalVersion()) {
            fieldKeys.add("ecorderid");
            fieldKeys.add("orderstatus");
        }
    }

    /**
     * 取消电商侧订单
     *
     * @param malOrder 订单
     */
    private void cancelEcOrder(DynamicObject malOrder) {
        // Builds one cancel request per platform order that the chosen rows reference and sends
        // them in one batch. Rows whose platform order failed to cancel are then removed, and the
        // remaining row ids are written back to the "entryIds" variable, which later
        // getPartEntryIds calls read.
        String platform = malOrder.getString("platform");
        // The cast to OperateOptionPrivate gives access to setVariableValue, which the method uses
        // below to pass the surviving row ids on to later steps.
        OperateOptionPrivate operation = (OperateOptionPrivate) this.getOption();
        Map<String, String> paramMap = operation.getVariables();
        List<MalEcOrderCancelParam> malEcOrderCancelParams = new ArrayList<>();
        //获取要取消的订单行id
        List<String> partEntryIds = this.getPartEntryIds(malOrder);
        //key为电商订单id value 为订单行id
        Map<Long, List<String>> ecOrderIdAndMalOrderEntryIdsMap = new HashMap<>(partEntryIds.size());
        //key为电商订单编号 value 为电商订单id
        Map<String, Long> ecOrderNumberAndIdMap = new HashMap<>(partEntryIds.size());
        //判断部分取消还是全部取消
        boolean partCancelOrder = this.isPartCancelOrder(platform, malOrder);
        log.info("MalOrderCancelOp.cancelEcOrder.partCancelOrder" + partCancelOrder);
        DynamicObjectCollection entryCol = malOrder.getDynamicObjectCollection("entryentity");
        //要部分取消的电商订单id集合
        Set<Long> childOrderIds = new HashSet<>(16);

        // Partial cancel: the first pass collects the platform order ids of the chosen rows. The
        // second pass adds every other row of those same orders. Example: rows r1, r2, r3, where
        // r2 and r3 carry order.id 500 and only r2 is chosen. After both passes childOrderIds is
        // {500} and the map holds 500 -> [r2, r3].
        if (partCancelOrder) {
            for (DynamicObject row : entryCol) {
                String ecOrderId = row.getString("order.id");
                if (StringUtils.isEmpty(ecOrderId)) {
                    continue;
                }
                if (partEntryIds.contains(row.getString("id"))) {
                    // order.id is read as a string and parsed, so a non-numeric value throws
                    // NumberFormatException here. Rows with an empty order.id were skipped just
                    // above.
                    childOrderIds.add(Long.parseLong(ecOrderId));
                    List<String> entryIds = ecOrderIdAndMalOrderEntryIdsMap.computeIfAbsent(Long.valueOf(ecOrderId),
                            k -> new ArrayList<>());
                    entryIds.add(row.getString("id"));
                }
            }
            //注意:需要处理一种特殊情况 选中序号2,三号待定 但是他们都是同一个电商订单，那电商的取消接口不能只传2的电商id行不通 需要把2和3都传过去
            for (DynamicObject row : entryCol) {
                String ecOrderId = row.getString("order.id");
                if (StringUtils.isEmpty(ecOrderId)) {
                    continue;
                }
                if (childOrderIds.contains(Long.parseLong(ecOrderId))) {
                    if (!partEntryIds.contains(row.getString("id"))) {
                        partEntryIds.add(row.getString("id"));
                        List<String> entryIds = ecOrderIdAndMalOrderEntryIdsMap.computeIfAbsent(Long.valueOf(ecOrderId),
                                k -> new ArrayList<>());
                        entryIds.add(row.getString("id"));
                    }
                }
            }

        } else {
            // Whole cancel: the chosen list is discarded and rebuilt from every row that has a
            // platform order and is not already "F". Rows with no order.id never enter the list,
            // so none of the later per-row steps will touch them.
            partEntryIds.clear();
            //取电商订单id
            for (DynamicObject row : entryCol) {
                String ecOrderId = row.getString("order.id");
                if (!StringUtils.isEmpty(ecOrderId)) {
                    if ("F".equals(row.getString("entrystatus"))) {
                        continue;
                    }
                    childOrderIds.add(Long.parseLong(ecOrderId));
                    List<String> entryIds = ecOrderIdAndMalOrderEntryIdsMap.computeIfAbsent(Long.valueOf(ecOrderId),
                            k -> new ArrayList<>());
                    entryIds.add(row.getString("id"));
                    partEntryIds.add(row.getString("id"));
                }
            }

        }
        // One token, taken from the invoicing org and the platform, is shared by every request in
        // the batch.
        String token = JDAccessTokenUtil.getValidToken(malOrder.getString("invoiceorg_id"), platform);
        //通过电商id找到电商number
        QFilter qFilter = new QFilter("id", "in", childOrderIds);
        // The cancel request carries the platform order number, not its id. ecOrderNumberAndIdMap
        // keeps the way back from number to id so that a failed result can be traced to its rows.
        DynamicObjectCollection jdOrders = QueryServiceHelper.query("pbd_jdorder", "id,number", qFilter.toArray());
        for (DynamicObject jdOrder : jdOrders) {

            MalEcOrderCancelParam malEcOrderCancelParam = new MalEcOrderCancelParam();
            malEcOrderCancelParam.setPlatForm(platform);
            malEcOrderCancelParam.setEcOrderId(jdOrder.getString("number"));
            malEcOrderCancelParam.setToken(token);
            malEcOrderCancelParams.add(malEcOrderCancelParam);
            ecOrderNumberAndIdMap.put(jdOrder.getString("number"), jdOrder.getLong("id"));
        }
        //根据电商订单id 取消电商订单
        MalCancelEcOrdersAllResult malCancelEcOrdersAllResult = MalBusinessFactory.serviceOf(MalEcOrderCancelService.class).cancelEcOrders(malEcOrderCancelParams);
        // Each failed result is resolved from number to id to rows, and those rows leave
        // partEntryIds. Example: number N1 maps to id 500, which maps to [r2, r3]. If N1 fails,
        // both r2 and r3 drop out, so neither is marked cancelled later.
        for (MalEcOrderCancelResult cancelResult : malCancelEcOrdersAllResult.getMalEcOrderCancelResults()) {
            if (!cancelResult.isSuccess()) {
                //取消电商订单失败 把partEntryIds 对应的电商订单行去掉
                List<String> errorEntryIds = ecOrderIdAndMalOrderEntryIdsMap.get(ecOrderNumberAndIdMap.get(cancelResult.getEcOrderId()));
                // A returned number that is not in the maps yields null here, and the list is then
                // left as it is.
                if (errorEntryIds != null) {
                    partEntryIds.removeAll(errorEntryIds);
                }
            }

        }
        // From here on, every getPartEntryIds call sees only the rows whose platform order was
        // cancelled. closeentryIds is overwritten only when the caller supplied it.
        operation.setVariableValue("entryIds", SerializationUtils.toJsonString(partEntryIds));
        String entrIdListStr = paramMap.get("closeentryIds");
        if (!StringUtils.isEmpty(entrIdListStr)) {
            operation.setVariableValue("closeentryIds", SerializationUtils.toJsonString(partEntryIds));
        }
        // beginOperationTransaction and afterExecuteOperationTransaction both read this serialized
        // result and stop early when its success count is zero.
        Map<String, String> customData = operationResult.getCustomData();
        customData.put("malCancelEcOrdersAllResult", SerializationUtils.toJsonString(malCancelEcOrdersAllResult));

        // When opSource is "mal_order", a batch with no success does not throw. The callers then
        // return early through the zero success count kept in custom data.
        if (!"mal_order".equals(paramMap.get("opSource"))) {
            //电商订单全部取消失败则中断操作
            if (malCancelEcOrdersAllResult.getSuccessNum() == 0) {
                throw new KDBizException(malCancelEcOrdersAllResult.getCancelResultMessageTitle() + ":" + malCancelEcOrdersAllResult.getErrorMessage());
            }
        }
    }

    /**
     * 设置电商订单状态为取消
     *
     * @param source
     * @param ecOrderId
     */
    protected void setEcOrderStatus(String source, String ecOrderId) {

        // Loads the stored platform order record, sets its state fields to fixed codes and saves
        // it. source is dereferenced at once, so it must not be null. For platforms other than
        // ECPLATFORM_JD and ECPLATFORM_JDPRO, ecOrderId is parsed as a long id, and the entity
        // name comes from MalNewOrderUtils.getPlatformId.
        DynamicObject[] dyos = null;
        if (!source.equalsIgnoreCase(EcPlatformEnum.ECPLATFORM_JD.getVal()) && !EcPlatformEnum.ECPLATFORM_JDPRO.getVal().equalsIgnoreCase(source)) {

            QFilter filter = new QFilter("id", "=", Long.parseLong(ecOrderId));
            String orderMark = MalNewOrderUtils.getPlatformId(source);
            dyos = BusinessDataServiceHelper.load(orderMark, "orderid,orderstate,state", new QFilter[]{filter});
            for (DynamicObject bill : dyos) {
                // The platform checks are independent, so one source can meet more than one.
                // ECPLATFORM_XFS gets both orderstate and state. ECPLATFORM_XFS and ECPLATFORM_ZKH
                // are matched case-sensitively, while the other platforms ignore case.
                if (source.equalsIgnoreCase(EcPlatformEnum.ECPLATFORM_SUNING.getVal())) {
                    bill.set("orderstate", "5");
                }
                //按已取消处理
                if (EcPlatformEnum.ECPLATFORM_XY.getVal().equalsIgnoreCase(source) || EcPlatformEnum.ECPLATFORM_CG.getVal().equalsIgnoreCase(source) || EcPlatformEnum.ECPLATFORM_DL.getVal().equalsIgnoreCase(source)
                        || EcPlatformEnum.ECPLATFORM_XFS.getVal().equals(source) || EcPlatformEnum.ECPLATFORM_ZKH.getVal().equals(source)) {
                    bill.set("orderstate", "0");
                }
                if (EcPlatformEnum.ECPLATFORM_XFS.getVal().equals(source)) {
                    bill.set("state", "90");
                }
            }
        } else {
            // The meaning of ecOrderId depends on the version. The default version passes the
            // pbd_jdorder primary key, which modifyOrderStatus takes from ecorderid_id. The other
            // version passes the order number, which handleEcOrder takes from jdorderid.
            QFilter filter = MalOrderUtil.getDefaultMalVersion() ? new QFilter("id", "=", Long.valueOf(ecOrderId)) : new QFilter("number", "=", ecOrderId);
            dyos = BusinessDataServiceHelper.load("pbd_jdorder", "number,jdorderstate", new QFilter[]{filter});
            if (null != dyos) {
                for (DynamicObject bill : dyos) {
                    bill.set("jdorderstate", "0");
                }

            }
        }
        // Both branches assign dyos before this point, so the save covers whichever records were
        // loaded.
        if (null != dyos) {
            SaveServiceHelper.save(dyos);
        }
        log.info("@@@MalOrderCancelOp.setEcOrderStatus设置电商状态成功");
    }

    /**
     * 每个商城订单id对应的已取消分录id
     */
    private Map<Long, Set<Long>> cancelEntryIdMap = new HashMap<>(16);

    /**
     * Runs inside the operation transaction. First comes the batch platform cancel, then a
     * snapshot of already-cancelled rows, then the per-order local cancel. One save at the end
     * covers every entity.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dynamicObjs = e.getDataEntities();
        // This must come first: it rewrites "entryIds" and may mark rows "F", and the snapshot and
        // branch logic below depend on both.
        cancelEcOrderAndSetEcOrderStatus(dynamicObjs);
        Map<String, String> customData = operationResult.getCustomData();
        // When every platform cancel failed, the method returns without any local change or save,
        // and afterExecuteOperationTransaction makes the same check.
        if (customData.get("malCancelEcOrdersAllResult") != null) {
            MalCancelEcOrdersAllResult malCancelEcOrdersAllResult = SerializationUtils.fromJsonString(customData.get("malCancelEcOrdersAllResult"), MalCancelEcOrdersAllResult.class);
            if (malCancelEcOrdersAllResult.getSuccessNum() == 0) {
                return;
            }
        }
        //记录已经取消的订单行
        for (DynamicObject info : dynamicObjs) {
            DynamicObjectCollection entryCol = info.getDynamicObjectCollection("entryentity");
            Set<Long> entryIds = new HashSet<>(16);
            for (DynamicObject row : entryCol) {
                if ("F".equals(row.getString("entrystatus"))) {
                    entryIds.add(row.getLong("id"));
                }
            }
            cancelEntryIdMap.put(info.getLong("id"), entryIds);
        }
        // Each data entity goes through the cancel logic, and its own platform picks the branch.
        boolean defaultMalVersion = MalOrderUtil.getDefaultMalVersion();
        // Any exception from any order stops the loop before the save. The whole operation is then
        // cancelled, not just that order.
        try {
            for (DynamicObject malOrder : dynamicObjs) {
                String platform = malOrder.getString("platform");
                if (StringUtils.equals(platform, EcPlatformEnum.ECPLATFORM_SELF.getVal())) {
                    this.cancelMalOrder4Self(malOrder);
                } else {
                    this.cancelMalOrder4Ec(platform, defaultMalVersion, malOrder);
                }
            }
            SaveServiceHelper.save(dynamicObjs);
        } catch (Exception exception) {
            log.error("@@beginOperationTransaction取消订单失败--->" + ExceptionUtil.getStackTrace(exception));
            // The error code bos.wf.withdrawError gets a dedicated message that includes the
            // error's own text. Other KDException errors pass their message through loadKDString.
            // Every other exception becomes a generic failure message.
            e.setCancelOperation(true);
            if (exception instanceof KDException) {
                if (((KDException) exception).getErrorCode().getCode().equalsIgnoreCase("bos.wf.withdrawError")) {
                    throw new KDBizException(
                            MessageFormat.format(ResManager.loadKDString("单据对应的采购订单已被处理，取消订单失败，失败原因：{0}请联系对应单据节点处理人。", "MalOrderCancelOp_2", "scm-mal-opplugin", new Object[]{}), ((KDException) exception).getErrorCode().getMessage()));
                } else {
                    throw new KDBizException(ResManager.loadKDString(exception.getMessage(), "MalOrderCancelOp_2", "MalOrderCancelOp_5", new Object[0]));
                }
            } else {
                throw new KDBizException(ResManager.loadKDString("取消订单失败，请联系管理员。", "MalOrderCancelOp_1", "scm-mal-opplugin", new Object[]{}));
            }
        }
    }

    /**
     * 取消电商侧订单
     *
     * @param dataEntities
     */
    private void cancelEcOrderAndSetEcOrderStatus(DynamicObject[] dataEntities) {
        // Only dataEntities[0] is looked at here. Its platform decides whether the batch platform
        // cancel runs, and only that order's rows are sent.
        DynamicObject malOrder = dataEntities[0];
        //获取商城订单平台属性
        String platform = malOrder.getString("platform");
        if (MalOrderUtil.getDefaultMalVersion() && (EcPlatformEnum.ECPLATFORM_JD.getVal().equals(platform) || EcPlatformEnum.ECPLATFORM_JDPRO.getVal().equals(platform))) {
            OperateOptionPrivate operation = (OperateOptionPrivate) this.getOption();
            Map<String, String> paramMap = operation.getVariables();
            // A non-empty ismsg skips both the platform call and the row status update;
            // cancelMalOrder makes the same check for other platforms.
            String ismsg = paramMap.get("ismsg");
            if (!StringUtils.isEmpty(ismsg)) {
                //ismsg 有值时不调用电商取消接口
                return;
            }
            // The order of these two calls matters. cancelEcOrder narrows "entryIds" to the
            // successful rows first, so the status update below marks only those rows "F".
            cancelEcOrder(malOrder);
            setEcOrderStatusAfterCancelEcOrder(malOrder);
        }
    }

    /**
     * Reads the "entryIds" JSON list and widens it by merged package. When a chosen row has
     * erpbillstatus "A" or "B", every row with that erpbillnumber is added. Example: chosen r1 has
     * P100 and status "A", and r2 also has P100, so the result is [r1, r1, r2]. The chosen rows
     * are added again, so duplicates can occur. An absent variable yields an empty list with
     * nothing added.
     */
    private List<String> getPartEntryIds(DynamicObject malOrder) {
        OperateOptionPrivate operation = (OperateOptionPrivate) this.getOption();
        Map<String, String> paramMap = operation.getVariables();
        String entrIdListStr = paramMap.get("entryIds");
        List<String> entrIdList = new ArrayList<>(16);
        if (!StringUtils.isEmpty(entrIdListStr)) {
            entrIdList = SerializationUtils.fromJsonString(entrIdListStr, List.class);
        }
        //合包
        DynamicObjectCollection entryCol = malOrder.getDynamicObjectCollection("entryentity");
        Set<String> cancelBillnos = new HashSet<>(16);
        for (DynamicObject row : entryCol) {
            if (entrIdList.contains(row.getString("id"))) {
                String erpbillstatus = row.getString("erpbillstatus");
                if ("A".equals(erpbillstatus) || "B".equals(erpbillstatus)) {
                    cancelBillnos.add(row.getString("erpbillnumber"));
                }

            }
        }
        // This pass scans every row, chosen or not, so a row enters the list whenever its
        // erpbillnumber was collected above.
        for (DynamicObject row : entryCol) {
            String entryId = row.getString("id");
            String erpbillnumber = row.getString("erpbillnumber");
            if (cancelBillnos.contains(erpbillnumber)) {
                entrIdList.add(entryId);
            }
        }
        return entrIdList;
    }

    /**
     * Default version: cancelMalOrder makes the platform API call, which it skips for
     * ECPLATFORM_JD and ECPLATFORM_JDPRO, and then a full status change follows unless the cancel
     * is partial. Otherwise jdorderstatus is set, the HTTP cancel runs and the pbd_jdorder record
     * is updated by jdorderid.
     */
    private void handleEcOrder(String platform, boolean defaultMalVersion, DynamicObject dataEntity) {
        if (defaultMalVersion) {
            cancelMalOrder(dataEntity);
            if (!isPartCancelOrder(platform, dataEntity)) {
                modifyOrderStatus(platform, dataEntity);
            }
        } else {
            //向电商平台发起取消，修改平台订单状态，且需要实际取消掉订单
            dataEntity.set("jdorderstatus", JDOrderStatusEnum.CANCEL.getName());
            this.cancelJdOrder(dataEntity);
            this.setEcOrderStatus(platform, dataEntity.getString("jdorderid"));
        }
    }

    /**
     * Whole-order cancel: updates the stored platform order, sets every row to "F" and sets the
     * header billstatus to "Z" and the orderstatus.
     */
    private void modifyOrderStatus(String platform, DynamicObject dataEntity) {
        this.setEcOrderStatus(platform, dataEntity.getString("ecorderid_id"));
        DynamicObjectCollection entryCol = dataEntity.getDynamicObjectCollection("entryentity");
        for (DynamicObject row : entryCol) {
            row.set("entrystatus", "F");
        }
        dataEntity.set("billstatus", "Z");
        dataEntity.set("orderstatus", JDOrderStatusEnum.CANCEL.getVal());
    }

    /**
     * Reads the "entryIds" list that cancelEcOrder just narrowed. It marks those rows "F", gathers
     * their platform order ids and sets jdorderstate on the matching pbd_jdorder records. Rows
     * without an order.id are never marked here.
     */
    private void setEcOrderStatusAfterCancelEcOrder(DynamicObject dataEntity) {
        List<String> partEntryIds = getPartEntryIds(dataEntity);

        //合包
        DynamicObjectCollection entryCol = dataEntity.getDynamicObjectCollection("entryentity");
        //要部分取消的电商订单id集合
        Set<Long> childOrderIds = new HashSet<>(16);
        for (DynamicObject row : entryCol) {
            String ecOrderId = row.getString("order.id");
            if (StringUtils.isEmpty(ecOrderId)) {
                continue;
            }
            if (partEntryIds.contains(row.getString("id"))) {
                childOrderIds.add(Long.parseLong(ecOrderId));
                row.set("entrystatus", "F");
            }
        }
        // Bill-level cancel only when every row is cancelled.
        if (entryCol.stream().allMatch(row -> "F".equals(row.getString("entrystatus")))) {
            dataEntity.set("billstatus", "Z");
            dataEntity.set("orderstatus", JDOrderStatusEnum.CANCEL.getVal());

        }
        //修改电商订单状态
        QFilter filter = new QFilter("id", "in", childOrderIds);
        DynamicObject[] dyos = BusinessDataServiceHelper.load("pbd_jdorder", "number,jdorderstate", new QFilter[]{filter});
        for (DynamicObject bill : dyos) {
            bill.set("jdorderstate", "0");
        }
        // When no row had a platform order, nothing loads and the save is skipped.
        if (dyos.length > 0) {
            SaveServiceHelper.save(dyos);
        }
    }

    /**
     * 平台订单取消业务处理
     *
     * @param platform
     * @param defaultMalVersion
     * @param dataEntity
     */
    protected void cancelMalOrder4Ec(String platform, boolean defaultMalVersion, DynamicObject dataEntity) {
        // billStatus is read from the database rather than from the in-memory entity. Values other
        // than save, submit or audit match neither branch below, and the order is left unchanged.
        String billStatus = getBillStatus(dataEntity);
        // 步骤一：商城订单状态为暂存与提交中
        if (Arrays.asList(BillStatusEnum.SAVE.getVal(), BillStatusEnum.SUBMIT.getVal()).contains(billStatus)) {
            //判断当前京东订单是否已取消，避免重复调用取消接口。
            if (platform.equals(EcPlatformEnum.ECPLATFORM_JD.getVal()) || platform.equals(EcPlatformEnum.ECPLATFORM_JDPRO.getVal())) {
                // For ECPLATFORM_JD and ECPLATFORM_JDPRO, the platform order detail is fetched
                // before cancelling. A Throwable result is rethrown with its message. Any non-Map
                // result ends with a generic query failure.
                String orderPkId = dataEntity.get("ecorderid_id").toString();
                String parentOrderId = MalPlaceOrderUtils.getOrderId(platform, orderPkId);
                Object resultObj = EcGroupApiUtil.getEcOrderDetail(parentOrderId, platform).get(platform);
                Map<String, Object> orderDetail;
                if (resultObj instanceof Map) {
                    orderDetail = (Map<String, Object>) resultObj;
                } else if (resultObj instanceof Throwable) {
                    throw new KDBizException(((Throwable) resultObj).getMessage());
                } else {
                    throw new KDBizException(ResManager.loadKDString("查询订单详情失败，请联系管理员。", "MalOrderCancelOp_7", "scm-mal-opplugin", new Object[0]));
                }
                Object orderState = orderDetail.get("orderState");
                // 京东取消的订单状态是0
                if (String.valueOf(orderState).equals("0")) {
                    log.info(EcPlatformEnum.fromVal(platform).getName() + "订单 " + parentOrderId + "已经为取消状态，不再重复取消");
                    this.modifyOrderStatus(platform, dataEntity);
                    return;
                }
            }
            handleEcOrder(platform, defaultMalVersion, dataEntity);
        }
        // 当商城订单状态为已审核时
        if (StringUtils.equalsIgnoreCase(billStatus, BillStatusEnum.AUDIT.getVal())) {
            // 判断采购订单是否存在
            boolean existPurOrders = this.getPurOrderInfo(dataEntity);
            if (existPurOrders) {
                OperateOptionPrivate operation = (OperateOptionPrivate) this.getOption();
                Map<String, String> paramMap = operation.getVariables();

                // The raw "entryIds" list is used here without merged-package widening. When it is
                // absent, every row id goes to the purchase service. The call is skipped when
                // hasXKScmConfig is set.
                String entrIdListStr = paramMap.get("entryIds");
                List<String> entrIdList = new ArrayList<>(16);
                Collection<String> srcEntryIds = new ArrayList<>();
                if (!StringUtils.isEmpty(entrIdListStr)) {
                    entrIdList = SerializationUtils.fromJsonString(entrIdListStr, List.class);
                    srcEntryIds.addAll(entrIdList);
                } else {
                    DynamicObjectCollection entryCols = dataEntity.getDynamicObjectCollection("entryentity");
                    for (DynamicObject row : entryCols) {
                        srcEntryIds.add(row.getString("id"));
                    }
                }
                if (srcEntryIds.size() > 0 && !ApiConfigUtil.hasXKScmConfig()) {
                    log.info("cancelMalOrder4Ec_srcEntryIds=" + SerializationUtils.toJsonString(srcEntryIds));
                    DispatchServiceHelper.invokeBizService("scm", "pur", "IPurOrderService", "cancelOrderUpdateStatus"
                            , new Object[]{srcEntryIds});
                }
                // This branch never sets rows to "F" itself. Rows must already be "F" from earlier
                // steps before the header becomes CANCELED and every row's erpbillstatus becomes
                // CLOSED.
                DynamicObjectCollection entryCol = dataEntity.getDynamicObjectCollection("entryentity");
                //所有行都取消了，单据状态也取消
                boolean isAllCancel = true;
                for (DynamicObject row : entryCol) {
                    if (!"F".equals(row.getString("entrystatus"))) {
                        isAllCancel = false;
                        break;
                    }
                }
                if (isAllCancel) {
                    dataEntity.set("billstatus", BillStatusEnum.CANCELED.getVal());
                    for (DynamicObject row : entryCol) {
                        row.set("erpbillstatus", BillStatusEnum.CLOSED.getVal());
                    }
                }
            } else {
                handleEcOrder(platform, defaultMalVersion, dataEntity);
            }

        }
    }

    /**
     * 商城单据取消
     *
     * @param dataEntity 商城单据
     */
    protected void cancelMalOrder4Self(DynamicObject dataEntity) {
        // Stock is released first, while the stored status still tells submitted from audited. For
        // audited orders the purchase side, row statuses, header and logistics are then updated in
        // that order. setMalOrderBillStatus reads the "F" values that setMalOrderEntryStatus has
        // just set.
        boolean defaultMalVersion = MalOrderUtil.getDefaultMalVersion();
        String billStatus = getBillStatus(dataEntity);
        // 如果是自营,1.释放商品库存
        this.cancelGoodsLockInventory(dataEntity, billStatus, defaultMalVersion);
        if (StringUtils.equalsIgnoreCase(billStatus, BillStatusEnum.AUDIT.getVal())) {
            // 步骤一：更新采购订单状态
            this.setPurorderStatus(dataEntity, defaultMalVersion);
            log.info("@@@MalOrderCancelOp.cancelMalOrder4Self设置商城订单物流状态成功");
            // 步骤二，设置协同订单状态 为取消
            this.setMalOrderEntryStatus(dataEntity, defaultMalVersion);
            this.setMalOrderBillStatus(dataEntity, defaultMalVersion);
            log.info("@@@MalOrderCancelOp.cancelMalOrder4Self设置协同订单状态成功");
            // 步骤三，设置协同订单物流状态为取消状态
            this.setMalOrderLogisticStatus(dataEntity, defaultMalVersion);

        } else {
            // Any non-audited status cancels the header and every row, whatever "entryIds" holds.
            dataEntity.set("billstatus", "Z");
            //非审核状态直接取消单据及全部分录
            DynamicObjectCollection entryCols = dataEntity.getDynamicObjectCollection("entryentity");
            for (DynamicObject row : entryCols) {
                row.set("entrystatus", "F");
            }
        }
    }

    /**
     * Sends the widened chosen rows only for a partial cancel under the default version. In every
     * other case all row ids go, including rows cancelled earlier. The call is skipped when
     * hasXKScmConfig is set.
     */
    private void setPurorderStatus(DynamicObject dataEntity, boolean defaultMalVersion) {
        List<String> partEntryIds = getPartEntryIds(dataEntity);
        String source = dataEntity.getString("platform");
        DynamicObjectCollection entryCols = dataEntity.getDynamicObjectCollection("entryentity");
        Collection<String> srcEntryIds = new ArrayList<>();
        if (defaultMalVersion && this.isPartCancelOrder(source, dataEntity)) {
            //部分取消
            srcEntryIds.addAll(partEntryIds);
        } else {
            for (DynamicObject row : entryCols) {
                srcEntryIds.add(row.getString("id"));
            }
        }
        if (srcEntryIds.size() > 0 && !ApiConfigUtil.hasXKScmConfig()) {
            log.info("srcEntryIds=" + SerializationUtils.toJsonString(srcEntryIds));
            DispatchServiceHelper.invokeBizService("scm", "pur", "IPurOrderService", "cancelOrderUpdateStatus"
                    , new Object[]{srcEntryIds});
        }
    }


    /**
     * For a partial cancel, the header becomes "Z" only when no live row is left after
     * setMalOrderEntryStatus. Example: three rows, two chosen and set to "F", one still live, so
     * the header keeps its status. isPartCancelOrder is evaluated against the row statuses as they
     * stand after that update.
     */
    private void setMalOrderBillStatus(DynamicObject dataEntity, boolean defaultMalVersion) {
        String source = dataEntity.getString("platform");
        DynamicObjectCollection entryCols = dataEntity.getDynamicObjectCollection("entryentity");
        if (defaultMalVersion && this.isPartCancelOrder(source, dataEntity)) {
            //部分取消
            boolean isPart = false;
            for (DynamicObject row : entryCols) {
                if (!row.getString("entrystatus").equals("F")) {
                    isPart = true;
                }
            }
            if (!isPart) {
                dataEntity.set("billstatus", "Z");
            }
        } else {
            dataEntity.set("billstatus", "Z");
        }

    }

    /**
     * A partial cancel marks only the widened chosen rows "F". Every other case marks all rows
     * "F".
     */
    private void setMalOrderEntryStatus(DynamicObject dataEntity, boolean defaultMalVersion) {
        List<String> partEntryIds = getPartEntryIds(dataEntity);
        String source = dataEntity.getString("platform");
        DynamicObjectCollection entryCols = dataEntity.getDynamicObjectCollection("entryentity");
        if (defaultMalVersion && this.isPartCancelOrder(source, dataEntity)) {
            //部分取消
            for (DynamicObject row : entryCols) {
                if (partEntryIds.contains(row.getString("id"))) {
                    row.set("entrystatus", "F");
                }
            }
        } else {
            for (DynamicObject row : entryCols) {
                row.set("entrystatus", "F");
            }
        }
    }

    /**
     * Assumes the order is stored, since dyo is dereferenced without a check. The stored
     * billstatus, not in-memory edits, picks the branch.
     */
    private String getBillStatus(DynamicObject dataEntity) {
        // 查询单据状态
        DynamicObject dyo = QueryServiceHelper.queryOne(dataEntity.getDataEntityType().getName(), "billstatus", new QFilter[]{new QFilter("id", "=", dataEntity.getLong("id"))});
        return dyo.getString("billstatus");
    }


    /**
     * 取消锁定:释放商品库存
     */
    private void cancelGoodsLockInventory(DynamicObject dynamicObject, String billStatus, boolean malVersion) {
        // Runs only under the default version. It builds one inventory order holding one SKU per
        // row, limited to the widened chosen rows when there are any, and all rows otherwise.
        // Submitted orders return locked stock, audited orders add back current stock, and other
        // statuses call nothing.
        if (malVersion) {
            GoodsInventoryHandleParam goodsInventoryHandleParam = new GoodsInventoryHandleParam();
            List<GoodsInventoryHandleOrder> orderList = new ArrayList<>();

            GoodsInventoryHandleOrder goodsInventoryHandleOrder = new GoodsInventoryHandleOrder();
            goodsInventoryHandleOrder.setOperationName("cancel");
            goodsInventoryHandleOrder.setEntityName("mal_order");
            goodsInventoryHandleOrder.setBillNo(dynamicObject.getString("billno"));
            goodsInventoryHandleOrder.setAuditDate(dynamicObject.getDate("auditdate"));

            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("entryentity");
            List<GoodsInventoryHandleSku> skuList = new ArrayList<>(dynamicObjectCollection.size());
            List<String> entrIdList = getPartEntryIds(dynamicObject);
            for (DynamicObject entry : dynamicObjectCollection) {
                if (entrIdList.size() > 0) {
                    if (!entrIdList.contains(entry.getString("id"))) {
                        continue;
                    }
                }
                long goodsId = entry.getLong("goods_id");
                GoodsInventoryHandleSku sku = new GoodsInventoryHandleSku();
                sku.setGoodsId(goodsId);
                // goods must be set on every row that is processed, since its number is read
                // directly.
                sku.setGoodsNumber(entry.getDynamicObject("goods").getString("number"));
                sku.setQty(entry.getBigDecimal("qty"));
                skuList.add(sku);
            }
            goodsInventoryHandleOrder.setSkuList(skuList);
            orderList.add(goodsInventoryHandleOrder);
            goodsInventoryHandleParam.setGoodsInventoryHandleOrderList(orderList);

            // orderList always holds the one order added just above, so this check always passes.
            if (!orderList.isEmpty()) {
                // 2.1 状态为已提交则退回可锁定库存
                if (BillStatusEnum.SUBMIT.getVal().equals(billStatus)) {
                    DispatchServiceHelper.invokeBizService("scm", "pmm", "IPmmGoodsInventoryService",
                            "cancelGoodsLockInventoryQty", new Object[]{goodsInventoryHandleParam});
                }//2.2 状态为已审核则增加商品当前库存
                else if (BillStatusEnum.AUDIT.getVal().equals(billStatus)) {
                    DispatchServiceHelper.invokeBizService("scm", "pmm", "IPmmGoodsInventoryService",
                            "addGoodsCurrentInventoryQty", new Object[]{goodsInventoryHandleParam});
                }
            }

        }
    }


    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        // MalOrderValidator runs before the transaction and can reject orders before any cancel
        // step runs.
        e.addValidator(new MalOrderValidator());
    }

    /**
     * 扩展点，默认不做处理
     *
     * @param dataEntity
     */
    public void handleCancelMalOrder(DynamicObject dataEntity) {

    }

    /**
     * Marks erp documents as cancelled on every row that shares a chosen erpbillnumber, and clears
     * erplogstatus. Example: r1 (P1, chosen), r2 (P1, live, not chosen), r3 (P2, chosen). The
     * first pass keeps P1 because r2 still uses it, so for a partial cancel only r3 is updated.
     */
    private void setMalOrderLogisticStatus(DynamicObject dataEntity, boolean defaultMalVersion) {
        DynamicObjectCollection entryDyoCol = dataEntity.getDynamicObjectCollection("entryentity");
        boolean isPartCancelOrder = this.isPartCancelOrder(dataEntity.getString("platform"), dataEntity);
        //合包
        List<String> entrIdList = getPartEntryIds(dataEntity);
        //未取消且不在本次取消范围内的行所对应的erp单号
        Set<String> erpNos = new HashSet<>(16);
        for (DynamicObject entryDyo : entryDyoCol) {
            if (StringUtils.isNotEmpty(entryDyo.getString("erpbillnumber"))) {
                // Outside the default version, or when nothing is chosen, erpNos stays empty and
                // nothing is held back.
                if (!defaultMalVersion || entrIdList.size() <= 0) {
                    continue;
                }
                if (entrIdList.size() > 0) {
                    if (!entrIdList.contains(entryDyo.getString("id"))) {
                        if (!"F".equals(entryDyo.getString("entrystatus"))) {
                            //合包
                            erpNos.add(entryDyo.getString("erpbillnumber"));
                        }
                    }
                }
            }
        }
        //合包 要取消的erpNumber
        Set<String> cancelErpNos = new HashSet<>(16);
        // A partial cancel with a selection collects the numbers of chosen rows not held by a live
        // unchosen row. Every other case collects every non-empty number, including those of rows
        // that were not chosen.
        for (DynamicObject entryDyo : entryDyoCol) {
            if (StringUtils.isNotEmpty(entryDyo.getString("erpbillnumber"))) {
                if (defaultMalVersion && isPartCancelOrder) {
                    if (entrIdList.size() > 0) {
                        if (entrIdList.contains(entryDyo.getString("id")) && !erpNos.contains(entryDyo.getString("erpbillnumber"))) {
                            cancelErpNos.add(entryDyo.getString("erpbillnumber"));
                        }
                    } else {
                        cancelErpNos.add(entryDyo.getString("erpbillnumber"));
                    }
                } else {
                    cancelErpNos.add(entryDyo.getString("erpbillnumber"));
                }
            }
        }


        for (DynamicObject entryDyo : entryDyoCol) {
            if (StringUtils.isNotEmpty(entryDyo.getString("erpbillnumber")) && cancelErpNos.size() > 0) {
                if (cancelErpNos.contains(entryDyo.getString("erpbillnumber"))) {
                    entryDyo.set("erpbillstatus", BillStatusEnum.CANCELED.getVal());
                    entryDyo.set("erplogstatus", "");
                }
            }
        }
    }

    /**
     * Acts only when the order is in a workflow and an instance id is found. Each of up to three
     * rounds tries abandon. If the error text equals the localized "instance in transit" message,
     * it waits 2 s and tries once more. The worst case is six calls and 6 s of waiting. Any other
     * KDException is logged and ends the attempts, and a final failure is only logged.
     */
    private void abandonWorkflow(String orderId) {
        if (WorkflowServiceHelper.inProcess(orderId)) {
            Long procInstId = WorkflowServiceHelper.getProcessInstanceIdByBusinessKey(orderId);
            if (null != procInstId) {
                int i = 0;
                while (i < 3) {
                    try {
                        WorkflowServiceHelper.abandon(procInstId);
                        log.info("终止流程成功：" + orderId);
                        return;
                    } catch (KDException e1) {
                        String msg = ResManager.loadKDString("当前执行实例正在流转，无法强制终止。", "MalOrderCancelOp_3", "scm-mal-opplugin", new Object[]{});
                        if (msg.equals(e1.getMessage())) {
                            //等待两秒后重试
                            try {
                                Thread.sleep(2000);
                                WorkflowServiceHelper.abandon(procInstId);
                                log.info("终止流程成功：" + orderId);
                                return;
                            } catch (InterruptedException interruptedException) {
                                log.warn("当前执行实例正在流转，无法强制终止,等待2s异常");
                            } catch (KDException retryException) {
                                // 仍未终止时进入下一轮
                            }
                            i++;
                        } else {
                            log.error("终止服务流程异常：" + ExceptionUtil.getStackTrace(e1));
                            break;
                        }
                    }
                }
            }
        }


    }


    /**
     * Runs only when jdorderid is non-blank. It gets a token from the current request org and
     * tenant and posts a form body with the order and reason. A false success flag throws the
     * generic failure message.
     */
    @SuppressWarnings("rawtypes")
    public void cancelJdOrder(DynamicObject dataEntity) {
        String jdOrderId = dataEntity.getString("jdorderid");
        if (StringUtils.isNotBlank(jdOrderId)) {
            String enterpriseId = RequestContext.getOrCreate().getTenantId();
            Long adminOrgId = RequestContext.getOrCreate().getOrgId();
            String token = kd.scm.common.jd.util.JDAccessTokenUtil.getAccessTokenByOrgID(String.valueOf(adminOrgId), enterpriseId);
            String reason = ResManager.loadKDString("同意取消", "MalOrderCancelOp_4", "scm-mal-opplugin", new Object[0]);
            String data = "token=" + token + "&jdOrderId=" + jdOrderId + "&cancelReason=" + reason;
            String json = JDHttpsUtil.httpsJDPost("https://bizapi.jd.com/api/order/cancel", data);
            log.info("@@@cancalJdOrder:" + json);
            JSONObject node = JSONObject.fromObject(json);
            if (node.getBoolean("success")) {
                log.info("取消京东订单 " + jdOrderId + "成功！");
            } else {
                log.error("@@@cancalJdOrder:" + json);
                throw new KDBizException(ResManager.loadKDString("取消订单失败，请联系管理员。", "MalOrderCancelOp_1", "scm-mal-opplugin", new Object[]{}));
            }
        }
    }


    /**
     * Collects the non-blank erpbillnumber values of all rows and tests whether any pur_order has
     * one of them as billno.
     */
    private Boolean getPurOrderInfo(final DynamicObject dataEntity) {
        Set<String> noSet = new HashSet<>();

        // 商城订单信息
        DynamicObjectCollection entryDyoCol = dataEntity.getDynamicObjectCollection("entryentity");
        for (DynamicObject entryDyo : entryDyoCol) {
            String purOrderNo = entryDyo.getString("erpbillnumber");
            if (StringUtils.isNotBlank(purOrderNo)) {
                noSet.add(purOrderNo);
            }
        }
        // 查询是否存在单号为erpbillnumber的采购订单
        QFilter filter = new QFilter("billno", "in", noSet);
        return QueryServiceHelper.exists("pur_order", new QFilter[]{filter});
    }


    /**
     * Partial cancelling is allowed when hasCQScmConfig is set or no ispartcancel=N row exists;
     * otherwise it always answers false. An empty widened selection also gives false. For
     * platforms other than ECPLATFORM_SELF, ECPLATFORM_JD and ECPLATFORM_JDPRO, every check below
     * is skipped and the answer is false.
     */
    private boolean isPartCancelOrder(String source, DynamicObject malOrder) {
        boolean isallcancelFlag = QueryServiceHelper.exists("pur_updateparamconfig", new QFilter[]{new QFilter("paramkey", "=", "ispartcancel").and(new QFilter("paramvalue", "=", "N"))});
        if (ApiConfigUtil.hasCQScmConfig() || !isallcancelFlag) {
            //判断要部分取消还是整个取消--针对单个行取消的情况
            List<String> partEntryIds = this.getPartEntryIds(malOrder);
            if (partEntryIds.size() == 0) {
                return false;
            }
            DynamicObjectCollection entryCol = malOrder.getDynamicObjectCollection("entryentity");
            if (EcPlatformEnum.ECPLATFORM_JD.getVal().equals(source) || EcPlatformEnum.ECPLATFORM_JDPRO.getVal().equals(source)) {
                // JD order split into child orders: the cancel is partial when a selected row that
                // is not yet F belongs to a platform order other than the header ecorderid. Otherwise
                // the merged-package check below decides (rows the platform step left live count).
                if (malOrder.getString("ecorderid") != null) {
                    // A chosen row that is still live and whose order.id differs from the header
                    // ecorderid belongs to a split child order, so the cancel is partial.
                    for (DynamicObject row : entryCol) {
                        String ecorderid = malOrder.getString("ecorderid");
                        if (partEntryIds.contains(row.getString("id"))) {
                            if (null != row.get("order.id") && !"F".equals(row.getString("entrystatus"))) {
                                //先判断是否是要电商部分取消的ids里面
                                if (!row.getString("order.id").equals(ecorderid)) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
            // Example (SELF): r1 (P1, "A", chosen), r2 (P1, live) and r3 (P2, live). Widening
            // gives [r1, r1, r2], cancelBillnos is {P1}, and live r3 with P2 makes it partial. If
            // r3 were "F", the SELF check below would find every live row chosen, and the answer
            // would be false.
            if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(source) || EcPlatformEnum.ECPLATFORM_JD.getVal().equals(source) || EcPlatformEnum.ECPLATFORM_JDPRO.getVal().equals(source)) {
                //合包时，被合包的单据一起额外取消掉 比如 取消1 订单里面有1和2行  2被合包了 单据是1，100，那么我需要把100的单据一起取消
                Set<String> cancelBillnos = new HashSet<>(16);
                for (DynamicObject row : entryCol) {
                    if (partEntryIds.contains(row.getString("id"))) {
                        String erpbillstatus = row.getString("erpbillstatus");
                        if ("A".equals(erpbillstatus) || "B".equals(erpbillstatus)) {
                            cancelBillnos.add(row.getString("erpbillnumber"));
                        }

                    }
                }
                for (DynamicObject row : entryCol) {
                    String erpbillnumber = row.getString("erpbillnumber");
                    if (!row.getString("entrystatus").equals("F")) {
                        if (!cancelBillnos.contains(erpbillnumber)) {
                            return true;
                        }
                    }
                }
            }
            // For SELF orders, any live row outside the widened selection also makes the cancel
            // partial.
            if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(source)) {
                for (DynamicObject row : entryCol) {
                    if (!row.getString("entrystatus").equals("F")) {
                        if (!partEntryIds.contains(row.getString("id"))) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Skipped for ECPLATFORM_JD and ECPLATFORM_JDPRO, which go through the batch cancel, and when
     * ismsg is set. It sends a map from platform to parent order id. An empty reply throws.
     * Otherwise the platform's entry is a map keyed by Boolean, where a true key means success and
     * the false key holds the failure text.
     */
    private void cancelMalOrder(DynamicObject malOrder) {
        String source = malOrder.getString("platform");
        if (EcPlatformEnum.ECPLATFORM_JD.getVal().equals(source) || EcPlatformEnum.ECPLATFORM_JDPRO.getVal().equals(source)) {
            return;
        }
        OperateOptionPrivate operation = (OperateOptionPrivate) this.getOption();
        Map<String, String> paramMap = operation.getVariables();
        String ismsg = paramMap.get("ismsg");
        if (!StringUtils.isEmpty(ismsg)) {
            //不需要去调用api，仅取消单据。
            return;
        }
        String orderPkId = malOrder.get("ecorderid_id").toString();
        String parentOrderId = MalPlaceOrderUtils.getOrderId(source, orderPkId);
        Map<String, String> request = new HashMap<>();
        request.put(source, parentOrderId);
        Map<String, Object> data = EcGroupApiUtil.cancelEcOrderWithMsg(request);
        if (data.isEmpty()) {
            String msg = ResManager.loadKDString("取消订单失败，请联系管理员。", "MalOrderCancelOp_1", "scm-mal-opplugin", new Object[]{});
            throw new KDBizException(EcPlatformEnum.fromVal(source).getName() + msg);
        }
        @SuppressWarnings("rawtypes") Map<Boolean, Object> result = (Map) data.get(source);
        if (result.containsKey(true)) {
            log.info(EcPlatformEnum.fromVal(source).getName() + "取消订单 " + parentOrderId + "成功！");
        } else {
            Object resultMessage = result.get(Boolean.FALSE);
            String msg;
            // A blank failure text gives the generic message. Otherwise the text is placed into
            // the message's %s, and the platform name is prefixed either way.
            if (StringUtils.isBlank(resultMessage)) {
                msg = ResManager.loadKDString("取消订单失败，请联系管理员。", "MalOrderCancelOp_1", "scm-mal-opplugin", new Object[]{});
            } else {
                msg = ResManager.loadKDString("取消订单失败，%s", "MalOrderCancelOp_6", "scm-mal-opplugin", new Object[]{(String) resultMessage});
            }
            throw new KDBizException(EcPlatformEnum.fromVal(source).getName() + msg);
        }
    }


    /**
     * After commit, this method builds a map from erpsourceentryid to negated quantity, so qty 5
     * becomes -5. Rows without erpsourceentryid are skipped. When two rows share a source id, the
     * later row's value replaces the earlier one. It then writes plan quantities back and abandons
     * workflows. A zero-success batch returns first and also skips the workflow step.
     */
    @Override
    public void afterExecuteOperationTransaction(final AfterOperationArgs e) {

        Map<String, String> customData = operationResult.getCustomData();
        if (customData.get("malCancelEcOrdersAllResult") != null) {
            MalCancelEcOrdersAllResult malCancelEcOrdersAllResult = SerializationUtils.fromJsonString(customData.get("malCancelEcOrdersAllResult"), MalCancelEcOrdersAllResult.class);
            if (malCancelEcOrdersAllResult.getSuccessNum() == 0) {
                return;
            }
        }
        //取消成功，才需要修改采购计划
        Map<String, BigDecimal> erpSourceEntryIdQtyMap = new HashMap<>();
        boolean defaultMalVersion = MalOrderUtil.getDefaultMalVersion();
        OperateOptionPrivate operation = (OperateOptionPrivate) this.getOption();
        final Map<String, String> paramMap = operation.getVariables();
        String entrIdListStr = paramMap.get("closeentryIds");
        List<String> closeentryIds = new ArrayList<>(16);
        if (!StringUtils.isEmpty(entrIdListStr)) {
            closeentryIds = SerializationUtils.fromJsonString(entrIdListStr, List.class);
        }
        StringBuilder logStr = new StringBuilder();
        logStr.append("closeentryIds=").append(SerializationUtils.toJsonString(closeentryIds)).append(System.lineSeparator());
        logStr.append("cancelEntryIdMap=").append(SerializationUtils.toJsonString(cancelEntryIdMap)).append(System.lineSeparator());
        for (DynamicObject obj : e.getDataEntities()) {
            String billstatus = obj.getString("billstatus");
            List<String> partEntryIds = this.getPartEntryIds(obj);
            logStr.append("partEntryIds=").append(SerializationUtils.toJsonString(partEntryIds)).append(System.lineSeparator());
            DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("entryentity");
            // cancelEntryIdMap is filled in beginOperationTransaction past the same zero-success
            // return, so both methods stop on the same condition.
            Set<Long> entryIds = cancelEntryIdMap.get(obj.getLong("id"));
            for (DynamicObject entry : entryCol) {
                if (!StringUtils.isNotEmpty(entry.getString("erpsourceentryid"))) {
                    continue;
                }
                // Under the default version, an order whose header is not "Z" writes back only its
                // widened chosen rows. All other orders fall to the rules below.
                if (defaultMalVersion && !"Z".equals(billstatus)) {
                    //有效订单才取消计划
                    if (partEntryIds.contains(entry.getString("id"))) {
                        erpSourceEntryIdQtyMap.put(entry.getString("erpsourceentryid"), entry.getBigDecimal("qty").negate());
                    }
                } else {
                    // When the order had "F" rows in the snapshot: with a selection, only the
                    // chosen rows write back. With no selection, only rows in closeentryIds write
                    // back, or every row when that list is empty. When the snapshot is empty,
                    // every row writes back.
                    if (entryIds.size() > 0) {
                        if (partEntryIds.size() > 0) {
                            if (partEntryIds.contains(entry.getString("id"))) {
                                erpSourceEntryIdQtyMap.put(entry.getString("erpsourceentryid"), entry.getBigDecimal("qty").negate());
                            }
                        }
                        if (partEntryIds.size() == 0) {
                            if (closeentryIds.size() == 0 || closeentryIds.contains(entry.getString("id"))) {
                                erpSourceEntryIdQtyMap.put(entry.getString("erpsourceentryid"), entry.getBigDecimal("qty").negate());
                            }
                        }

                    } else {
                        erpSourceEntryIdQtyMap.put(entry.getString("erpsourceentryid"), entry.getBigDecimal("qty").negate());
                    }

                }
            }
        }
        logStr.append("erpSourceEntryIdQtyMap=").append(SerializationUtils.toJsonString(erpSourceEntryIdQtyMap));
        log.info(logStr.toString());
        // writeBackMalPlan receives negated quantities, so each entry is passed as a decrease of
        // the source plan entry.
        this.writeBackMalPlan(erpSourceEntryIdQtyMap);

        // 关闭审批流流程
        for (DynamicObject obj : e.getDataEntities()) {
            // Uses each order id as the workflow business key.
            abandonWorkflow(obj.getString("id"));
        }
    }


    /**
     * 回写计划
     *
     * @param erpSourceEntryIdQtyMap 来源分录ID与回写数量的对照MAP
     */
    private void writeBackMalPlan(Map<String, BigDecimal> erpSourceEntryIdQtyMap) {
        // 判断传递数据是否为空
        if (erpSourceEntryIdQtyMap.isEmpty()) {
            // Empty maps return before MalPlan is called.
            return;
        }
        MalPlan.batchUpdateJoinQtyAndQty(erpSourceEntryIdQtyMap);
    }

}
