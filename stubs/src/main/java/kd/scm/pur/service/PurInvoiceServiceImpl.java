// Stand-in for the purchase application's invoice service (scm/pur IPurInvoiceService): asks the
// e-commerce platform for the invoice of each invoicing mark and copies its state and result onto
// the mall's local platform orders carrying that mark.
package kd.scm.pur.service;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.helper.apiconnector.api.util.EcGroupApiUtil;
import kd.scm.common.util.mal.MalNewOrderUtils;

public class PurInvoiceServiceImpl {

    /** markId -> {source (platform), markId, status}. */
    public void updateEcInvoice(Map<String, Map<String, String>> markIds2params) {
        for (Map<String, String> param : markIds2params.values()) {
            String platform = param.get("source");
            Map<String, Object> invoice = EcGroupApiUtil.getInvoice(platform, param.get("markId"));
            if (invoice == null) {
                continue;
            }
            DynamicObject[] orders = BusinessDataServiceHelper.load(MalNewOrderUtils.getPlatformId(platform),
                    "invoicestate,invoiceresult", new QFilter("markid", "=", param.get("markId")).toArray());
            for (DynamicObject order : orders) {
                order.set("invoicestate", invoice.get("state"));
                order.set("invoiceresult", invoice.get("result"));
            }
            SaveServiceHelper.save(orders);
        }
    }
}
