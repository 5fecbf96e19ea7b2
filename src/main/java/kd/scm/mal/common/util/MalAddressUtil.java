/*
 * Small address helpers: one fetches an administrative division by id, and the other tells from a
 * division's full name whether it starts with one of the four municipality names.
 */
package kd.scm.mal.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MalAddressUtil {
    private static final String[] MUNICIPALITIES = {"北京", "上海", "天津", "重庆"};

    /** @return the bd_admindivision record (id, name, fullname, level), or null */
    public static DynamicObject getAdmindivisionById(String id) {
        // A blank id returns null without querying.
        if (StringUtils.isBlank(id)) {
            return null;
        }
        return QueryServiceHelper.queryOne("bd_admindivision", "id,name,fullname,level",
                new QFilter[]{new QFilter("id", "=", id)});
    }

    /** @param fullName division full name, levels joined by "_" (e.g. 北京市_朝阳区) */
    public static boolean isMunicipality(String fullName) {
        for (String city : MUNICIPALITIES) {
            // A plain prefix test, so 上海市_浦东新区 matches; a null name returns false.
            if (fullName != null && fullName.startsWith(city)) {
                return true;
            }
        }
        return false;
    }
}
