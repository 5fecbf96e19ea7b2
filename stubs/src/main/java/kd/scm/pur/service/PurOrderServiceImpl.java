// Stand-in for the purchase application's order service (scm/pur IPurOrderService): closes the pur_order rows made from the given mall-order rows.
package kd.scm.pur.service;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PurOrderServiceImpl {

    public void cancelOrderUpdateStatus(Collection<String> srcEntryIds) {
        DynamicObject[] purOrders = BusinessDataServiceHelper.load("pur_order", "billstatus,materialentry.srcentryid,materialentry.rowclosestatus",
                new QFilter[]{new QFilter("materialentry.srcentryid", "in", srcEntryIds)});
        for (DynamicObject purOrder : purOrders) {
            boolean allClosed = true;
            for (DynamicObject row : purOrder.getDynamicObjectCollection("materialentry")) {
                if (srcEntryIds.contains(row.getString("srcentryid"))) {
                    row.set("rowclosestatus", "B");
                }
                allClosed &= "B".equals(row.getString("rowclosestatus"));
            }
            // 所有行关闭则整单关闭
            if (allClosed) {
                purOrder.set("billstatus", "D");
            }
        }
        SaveServiceHelper.save(purOrders);
    }
}
