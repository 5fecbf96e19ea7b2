// Stand-in for the host platform (kd.bos): a query condition, evaluated on the in-memory records.
// and/or change this filter and return it; they apply left to right.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Query;
import kd.bos.host.Values;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{true, filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{false, filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Whether the record matches; entries named in bound are read from that row only. */
    public boolean test(DynamicObject rec, Map<String, DynamicObject> bound) {
        boolean result = false;
        for (Object v : Query.values(rec, property, bound)) {
            result |= Values.match(v, cp, value);
        }
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(rec, bound);
            result = (Boolean) nest[0] ? result && next : result || next;
        }
        return result;
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (nests.isEmpty() ? "" : " ...");
    }
}
