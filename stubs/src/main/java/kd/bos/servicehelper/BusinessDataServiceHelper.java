// Stand-in for the host platform (kd.bos): loading records from the in-memory store.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.host.Metadata;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        // The selectFields argument is ignored here, so whole records come back, unlike the
        // platform's load, which fills in only the listed fields.
        return Query.load(entityName, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return Store.find(entityName, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        // No cache exists in this stub: the record is read from the store exactly as loadSingle
        // reads it, unlike the platform, which goes through its data cache.
        return Store.find(entityName, pk);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        List<DynamicObject> found = Query.load(entityName, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject obj = Store.find(entityName, pk);
            if (obj != null) {
                map.put(obj.getPkValue(), obj);
            }
        }
        return map;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectFields, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        // As in load, selectFields is ignored and every record comes back whole, unlike the
        // platform, which loads only the listed fields.
        Query.load(entityName, filters).forEach(obj -> map.put(obj.getPkValue(), obj));
        return map;
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Metadata.entity(entityName));
    }

    /** References are read from the store when used, so there is nothing to fill in. */
    public static void loadRefence(Object[] dataEntities, IDataEntityType type) {
    }
}
