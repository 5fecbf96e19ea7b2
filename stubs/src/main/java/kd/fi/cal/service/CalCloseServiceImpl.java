// Stand-in for the costing application's close service (fi/cal CalCloseService): owners' latest costing close dates, read from entity cal_closeaccountrecord {owner, closedate}.
package kd.fi.cal.service;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CalCloseServiceImpl {

    public Map<String, Map<Long, Object[]>> getOwnerCloseDate(Set<Long> ownerIds) {
        Map<Long, Object[]> closeDates = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("cal_closeaccountrecord", "owner.id owner,closedate",
                new QFilter[]{new QFilter("owner.id", "in", ownerIds)}, "closedate desc")) {
            closeDates.putIfAbsent(row.getLong("owner"), new Object[]{row.getDate("closedate")});
        }
        Map<String, Map<Long, Object[]>> result = new HashMap<>(1);
        result.put("closeDate", closeDates);
        return result;
    }
}
