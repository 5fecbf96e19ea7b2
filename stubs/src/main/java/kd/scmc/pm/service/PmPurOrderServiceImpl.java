// Stand-in for the supply-chain purchase application's order service (scmc/pm PurOrderService): fills default values on pm_purorderbill bills and returns them.
package kd.scmc.pm.service;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

public class PmPurOrderServiceImpl {

    public List<DynamicObject> batchSetPODefValue(List<DynamicObject> bills) {
        for (DynamicObject bill : bills) {
            if (StringUtils.isBlank(bill.getString("billstatus"))) {
                bill.set("billstatus", "A");
            }
            if (bill.get("biztime") == null) {
                bill.set("biztime", new Date());
            }
            // 供货、收票、收货供应商默认取订货供应商
            for (String field : new String[]{"providersupplier", "invoicesupplier", "receivesupplier"}) {
                if (bill.get(field) == null) {
                    bill.set(field, bill.get("supplier"));
                }
            }
        }
        return bills;
    }
}
