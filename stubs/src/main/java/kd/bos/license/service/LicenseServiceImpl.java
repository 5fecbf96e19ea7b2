// Stand-in for the licence service (bos/license ILicenseService): no licence can be had here, so every check is refused.
package kd.bos.license.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LicenseServiceImpl {

    public Map<String, Object> checkLicense(String appId, List<Object> billPks) {
        Map<String, Object> result = new HashMap<>(2);
        result.put("pass", false);
        result.put("message", "应用 " + appId + " 未获得许可，" + billPks.size() + " 张单据未通过。");
        return result;
    }
}
