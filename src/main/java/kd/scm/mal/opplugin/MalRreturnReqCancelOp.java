/*
 * Cancels after-sale return requests on the e-commerce platform and then closes them locally.
 * onPreparePropertys loads the fields that beforeExecuteOperationTransaction reads, and
 * MalReqCancelValidator runs first, so only bills that pass it reach the cancel loop. For each
 * bill not from the self-operated platform, the after-sale service chosen for its platform is
 * asked to cancel the linked service bills. JD and JD-pro cancel by lists of order ids and service
 * numbers, then update the matching local service bills. Other platforms cancel one order item
 * looked up from the stored request. Every bill that is reached gets confirm status E, and one
 * write-back then updates the mall and purchase orders for all of them.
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.util.AfterSaleUtil;
import kd.scm.mal.common.aftersale.AfterSaleFactory;
import kd.scm.mal.common.aftersale.IAfterSaleService;
import kd.scm.mal.common.util.MalPlaceOrderUtils;
import kd.scm.mal.opplugin.validator.MalReqCancelValidator;

public class MalRreturnReqCancelOp extends AbstractOperationServicePlugIn {
    private static Log log = LogFactory.getLog(MalRreturnReqCancelOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Only the keys listed here are loaded onto the entities; the aftersaleentry.afservicebill
        // sub-keys supply the service numbers and order ids sent to the platform.
        e.getFieldKeys().add("jdserviceid");
        e.getFieldKeys().add("poentryid");
        e.getFieldKeys().add("qty");
        e.getFieldKeys().add("platform");
        e.getFieldKeys().add("jdchildorderid");
        e.getFieldKeys().add("aftersaleentry");
        e.getFieldKeys().add("aftersaleentry.afservicebill");
        e.getFieldKeys().add("aftersaleentry.afservicebill.id");
        e.getFieldKeys().add("aftersaleentry.afservicebill.number");
        e.getFieldKeys().add("aftersaleentry.afservicebill.orderid");
        e.getFieldKeys().add("entryentity");
        e.getFieldKeys().add("entryentity.ecorder");
        e.getFieldKeys().add("entryentity.goods");
        e.getFieldKeys().add("entryentity.goods.number");
        e.getFieldKeys().add("entryentity.returntype");
        e.getFieldKeys().add("billno");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // Each valid entity is also gathered into dynamicObjectCollection, so the single
        // write-back after the loop covers self-operated and platform bills alike.
        List<ExtendedDataEntity> validEntities = e.getValidExtDataEntities();
        List<String> serviceIDlist = new ArrayList<>();
        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
        List<String> ecOrders = new ArrayList<>(validEntities.size());
        StringBuilder logString = new StringBuilder();
        for(ExtendedDataEntity extendedDataEntity : validEntities){
            DynamicObject returnReq = extendedDataEntity.getDataEntity();
            dynamicObjectCollection.add(returnReq);
            String source = returnReq.getString("platform");
            // 只针对电商单的取消进行处理
            if(!EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(source)) {
                // Each bill sends only its own service bills and orders.
                serviceIDlist.clear();
                ecOrders.clear();
                // Each after-sale entry adds its service number and order id at the same position
                // in the two lists; for example, entries (S1,O1) and (S2,O2) give serviceIDlist
                // [S1,S2] and ecOrders [O1,O2].
                DynamicObjectCollection ecAfterSaleEntryCol = returnReq.getDynamicObjectCollection("aftersaleentry");
                DynamicObjectCollection entryentityCol = returnReq.getDynamicObjectCollection("entryentity");
                for (DynamicObject ecAfterSaleEntry : ecAfterSaleEntryCol) {
                    serviceIDlist.add(ecAfterSaleEntry.getString("afservicebill.number"));
                    ecOrders.add(ecAfterSaleEntry.getString("afservicebill.orderid"));
                }
                // If the factory has no service for the platform, nothing is sent to the platform,
                // but the bill is still set to status E further down.
                IAfterSaleService afterSaleService = AfterSaleFactory.getAfterSaleServiceBySource(returnReq.getString("platform"));
                if (null != afterSaleService) {
                    if (EcPlatformEnum.ECPLATFORM_JD.getVal().equals(source) || EcPlatformEnum.ECPLATFORM_JDPRO.getVal().equals(source)) {
                        List<Long> successCancelServIds = afterSaleService.cancelAfterSale(ecOrders, serviceIDlist);
                        logString.append("successCancelServIds:").append(successCancelServIds).append(System.lineSeparator());
                        // An empty list means the platform cancelled none of the service bills.
                        // The whole operation is then cancelled and the method returns before the
                        // status change and the write-back.
                        if (successCancelServIds.isEmpty()) {
                            e.setCancel(true);
                            e.setCancelMessage(ResManager.loadKDString("取消售后申请失败，请联系管理员。", "MalRreturnReqCancelOp_0", "scm-mal-opplugin", new Object[0]));
                            return;
                        } else {
                            // The platform returns Long ids, but local service bills are matched
                            // by their string number, so each id is converted; for example, 12345L
                            // becomes "12345".
                            Set<String> successCancelServIdSet = new HashSet<>(successCancelServIds.size());
                            successCancelServIds.forEach(id -> successCancelServIdSet.add(String.valueOf(id)));

                            QFilter numberFilter = new QFilter("number", "in", successCancelServIdSet);
                            // Only the service bills the platform confirmed are loaded and set to
                            // the cancel step with cancelstatus "0". Service numbers it did not
                            // return keep their current state.
                            DynamicObject[] afsBills = BusinessDataServiceHelper.load("pbd_eafservicebill", "afsservicestep,cancelstatus", new QFilter[]{numberFilter});
                            for (DynamicObject afsBill : afsBills) {
                                afsBill.set("afsservicestep", ResManager.loadKDString("取消", "MalRreturnReqCancelOp_1", "scm-mal-opplugin", new Object[0]));
                                afsBill.set("cancelstatus", "0");
                            }

                            // These service bills are saved here, on their own, apart from the
                            // return request's operation.
                            SaveServiceHelper.save(afsBills);
                        }
                    } else {
                        // The order link is re-read from the database by the bill's primary key.
                        // queryOne returns a single flat row, so only one entry's ecorder value is
                        // read.
                        DynamicObject returnreqDyn = QueryServiceHelper.queryOne("mal_returnreq", "entryentity.ecorder", new QFilter[]{new QFilter("id", "=", returnReq.getPkValue())});
                        String ecOrderPk = returnreqDyn.getString("entryentity.ecorder");
                        DynamicObject ecOrderDyn = null;
                        // A blank value or "0" means no order is linked, so no lookup is made and
                        // ecOrderDyn stays null.
                        if (StringUtils.isNotEmpty(ecOrderPk) && !"0".equals(ecOrderPk)) {
                            ecOrderDyn = MalPlaceOrderUtils.getOrderDyn(ecOrderPk, source);
                        }
                        if (ecOrderDyn != null) {
                            Map<String, String> orderItemIdSkuIdMap = new HashMap<>();
                            // Only the first goods entry and the first after-sale entry are used.
                            // The map pairs the order's orderid with that entry's goods number,
                            // and the call also passes the parent porderid, the return type and
                            // the first service number.
                            orderItemIdSkuIdMap.put(ecOrderDyn.getString("orderid"), entryentityCol.get(0).getString("goods.number"));
                            afterSaleService.cancelAfterSale(orderItemIdSkuIdMap, ecOrderDyn.getString("porderid"), entryentityCol.get(0).getString("returntype"), ecAfterSaleEntryCol.get(0).getString("afservicebill.number"));
                        } else {
                            // With no order found, nothing is cancelled on the platform; the order
                            // key is logged and the bill still gets status E.
                            logString.append(ResManager.loadKDString("@@电商订单ecOrderDyn为空。", "MalRreturnReqCancelOp_3", "scm-mal-opplugin", new Object[0])).append(ecOrderPk).append("\n");
                        }
                    }
                }
                // At this point the two lists hold only the current bill's values, so each
                // platform bill adds its own segment to the log text.
                logString.append("ecOrder：").append(ecOrders).append(",serviceIDlist:").append(serviceIDlist);
            }
            // Self-operated bills skip every platform call and get here directly.
            returnReq.set("cfmstatus", "E");
        }
        // The write-back runs once for the whole batch, after all bills have their status set.
        AfterSaleUtil.writeBackMalOrderAndPurOrder(dynamicObjectCollection);

        // The whole batch produces a single info entry.
        log.info(logString.toString());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Entities rejected by this validator are left out of getValidExtDataEntities, so no
        // cancel is sent for them.
        e.addValidator(new MalReqCancelValidator());
    }
}
