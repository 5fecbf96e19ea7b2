/*
 * Answers one yes/no question with an existence query on bos_org_biz for any row whose totype is
 * the accounting org type value; no such row gives false.
 */
package kd.scm.mal.common.org;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.OrgTypeEnum;

public class MalOrgServiceFactory {

    /** @return whether any org delegates to an accounting org (bos_org_biz) */
    public static boolean hasDelegantRalation() {
        return QueryServiceHelper.exists("bos_org_biz",
                new QFilter[]{new QFilter("totype", "=", OrgTypeEnum.ACCOUNTING.getVal())});
    }
}
