/*
 * Runs a query on an entity, turning a nested map of field to compare-type-to-value pairs into a
 * QFilter array that is passed straight to QueryServiceHelper.query.
 */
package kd.scm.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ORMUtil {

    /**
     * Queries with a filter map field -> {compare type -> value}, e.g. {"id": {"in": ids}}.
     */
    public static DynamicObjectCollection queryDynamicObjectCollection(String entityName, String selectFields,
            Map<String, Map<String, Object>> filter) {
        List<QFilter> filters = new ArrayList<>();
        // Each inner entry becomes its own QFilter, so {"qty": {">": 0, "<": 10}} yields two
        // filters on qty; an empty outer map passes an empty filter array.
        filter.forEach((field, cond) -> cond.forEach((cp, value) -> filters.add(new QFilter(field, cp, value))));
        return QueryServiceHelper.query(entityName, selectFields, filters.toArray(new QFilter[0]));
    }
}
