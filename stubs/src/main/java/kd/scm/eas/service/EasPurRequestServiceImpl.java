// Stand-in for the EAS purchase-request service (scm/eas IEasPurRequestService): records each request it receives in entity eas_purrequest.
package kd.scm.eas.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class EasPurRequestServiceImpl {

    public void createPurRequest(List<Map<String, Object>> requests) {
        DynamicObject[] bills = new DynamicObject[requests.size()];
        for (int i = 0; i < bills.length; i++) {
            bills[i] = BusinessDataServiceHelper.newDynamicObject("eas_purrequest");
            requests.get(i).forEach(bills[i]::set);
        }
        SaveServiceHelper.save(bills);
    }
}
