/*
 * Bridges return requests and one e-commerce platform's after-sale API. submitAfterSale opens one
 * platform service per return row, stores it as a service bill and links that bill from the
 * request's aftersaleentry. updateAfterServiceSchedule later refreshes those linked bills, and the
 * cancel methods ask the platform to cancel by service number.
 */
package kd.scm.mal.common.aftersale;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.helper.apiconnector.api.util.EcGroupApiUtil;
import kd.scm.common.util.mal.MalNewOrderUtils;

/**
 * 一个电商平台的售后服务；服务单在本地记为 pbd_eafservicebill
 */
public class EcAfterSaleServiceImpl implements IAfterSaleService {
    /**
     * The platform code passed to every EcGroupApiUtil call.
     */
    private final String platform;

    public EcAfterSaleServiceImpl(String platform) {
        this.platform = platform;
    }

    @Override
    public void submitAfterSale(DynamicObject returnReq) {
        DynamicObjectCollection serviceRows = returnReq.getDynamicObjectCollection("aftersaleentry");
        for (DynamicObject row : returnReq.getDynamicObjectCollection("entryentity")) {
            // The row's ecorder is first turned into the platform's sub-order id; the goods
            // number, quantity and return type are sent as given.
            Map<String, Object> service = EcGroupApiUtil.submitAfterSale(platform, MalNewOrderUtils.getSubOrderId(platform, row.getString("ecorder")),
                    row.getString("goods.number"), row.getBigDecimal("qty"), row.getString("returntype"));
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("pbd_eafservicebill");
            bill.set("number", service.get("number"));
            bill.set("orderid", service.get("orderId"));
            setSchedule(bill, service);
            // Each bill is saved on its own before its pk is written onto the request row.
            SaveServiceHelper.save(new DynamicObject[]{bill});
            serviceRows.addNew().set("afservicebill", bill.getPkValue());
        }
        // The request is saved once, after all rows; if a platform call throws midway, the bills
        // already saved remain, but the request keeps no link to them.
        SaveServiceHelper.save(new DynamicObject[]{returnReq});
    }

    /**
     * Step and cancel status are the only fields refreshed, both here and in
     * updateAfterServiceSchedule.
     */
    private static void setSchedule(DynamicObject bill, Map<String, Object> service) {
        bill.set("afsservicestep", service.get("step"));
        bill.set("cancelstatus", service.get("cancelStatus"));
    }

    @Override
    public void updateAfterServiceSchedule(DynamicObject returnReq) {
        for (DynamicObject row : returnReq.getDynamicObjectCollection("aftersaleentry")) {
            DynamicObject bill = row.getDynamicObject("afservicebill");
            // Rows with no linked bill are skipped without a platform call, and a null answer
            // leaves the bill unchanged; the request itself is never saved here.
            Map<String, Object> service = bill == null ? null : EcGroupApiUtil.getAfterSale(platform, bill.getString("number"));
            if (service != null) {
                setSchedule(bill, service);
                SaveServiceHelper.save(new DynamicObject[]{bill});
            }
        }
    }

    @Override
    public List<Long> cancelAfterSale(List<String> ecOrderIds, List<String> serviceBillNumbers) {
        List<Long> cancelled = new ArrayList<>();
        for (String number : serviceBillNumbers) {
            if (EcGroupApiUtil.cancelAfterSale(platform, number)) {
                // Numbers must be numeric, since each cancelled one is returned through
                // Long.valueOf; numbers the platform refuses are left out.
                cancelled.add(Long.valueOf(number));
            }
        }
        return cancelled;
    }

    @Override
    public void cancelAfterSale(Map<String, String> orderIdToSkuNumber, String parentOrderId, String returnType, String serviceBillNumber) {
        if (!EcGroupApiUtil.cancelAfterSale(platform, serviceBillNumber)) {
            throw new KDBizException(ResManager.loadKDString("售后服务单{0}不能取消。", "EcAfterSaleServiceImpl_0",
                    "scm-mal-common", serviceBillNumber));
        }
    }
}
