/*
 * Loads Dl platform order copies by primary key, reading only orderid and state; nothing is saved.
 */
package kd.scm.common.helper.apiconnector.api.parser;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DlApiParser {

    public static DynamicObject[] getDlOrderByPks(Set<Long> pks) {
        return BusinessDataServiceHelper.load("pbd_order_dl", "orderid,state", new QFilter("id", "in", pks).toArray());
    }
}
