/*
 * Looks up organizational delegation rows in bos_org_biz to find which organizations a given one
 * hands work to.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUtil {

    /** Orgs of type toOrgType that org orgId (of type fromOrgType) delegates to (bos_org_biz). */
    public static List<Long> getToOrg(String fromOrgType, String toOrgType, long orgId) {
        // All three conditions must hold: from type, to type and the source org id.
        QFilter filter = new QFilter("fromtype", "=", fromOrgType).and("totype", "=", toOrgType)
                .and("fromorg.id", "=", orgId);
        List<Long> toOrgIds = new ArrayList<>();
        // toorg.id is aliased to "toorg" so the row can be read with getLong("toorg"); no rows
        // give an empty list and duplicate rows are kept.
        for (DynamicObject row : QueryServiceHelper.query("bos_org_biz", "toorg.id toorg", filter.toArray())) {
            toOrgIds.add(row.getLong("toorg"));
        }
        return toOrgIds;
    }
}
