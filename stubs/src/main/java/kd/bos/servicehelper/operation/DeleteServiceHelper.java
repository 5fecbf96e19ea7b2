// Stand-in for the host platform (kd.bos): deletes records from the store (no plug-ins).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static void delete(String entityName, QFilter[] filters) {
        for (DynamicObject obj : Query.load(entityName, filters)) {
            Store.remove(entityName, obj.getPkValue());
        }
    }
}
