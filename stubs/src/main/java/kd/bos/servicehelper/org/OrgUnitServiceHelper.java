// Stand-in for the host platform (kd.bos): organisations from bos_org records (orgfunctions:
// comma list of function codes; company: the org's accounting org).
package kd.bos.servicehelper.org;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class OrgUnitServiceHelper {
    public static boolean checkOrgFunction(long orgId, String function) {
        return hasFunction(Store.find("bos_org", orgId), function);
    }

    private static boolean hasFunction(DynamicObject org, String function) {
        return org != null && Arrays.asList(org.getString("orgfunctions").split(",")).contains(function);
    }

    public static Map<String, Object> getCompanyByOrg(Long orgId, Boolean includeSelf, Boolean isCompany) {
        Map<String, Object> company = new HashMap<>();
        DynamicObject org = Store.find("bos_org", orgId);
        if (org != null) {
            long id = hasFunction(org, "10") ? orgId : org.getLong("company_id");
            if (id != 0) {
                company.put("id", id);
            }
        }
        return company;
    }
}
