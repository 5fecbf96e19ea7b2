// Stand-in for the host platform (kd.bos): the query engine over the in-memory records.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;
import kd.bos.orm.query.QFilter;

public final class Query {
    private Query() {
    }

    /** Every value a path reaches: an entry not bound fans out over its rows. */
    public static List<Object> values(DynamicObject rec, String path, Map<String, DynamicObject> bound) {
        List<Object> out = new ArrayList<>();
        walk(rec, path.trim().split("\\."), 0, bound, out);
        return out;
    }

    private static void walk(DynamicObject obj, String[] parts, int i, Map<String, DynamicObject> bound, List<Object> out) {
        String seg = parts[i];
        if (i == parts.length - 1) {
            out.add(obj.get(seg));
            return;
        }
        Object next = obj.get(seg);
        if (next instanceof DynamicObjectCollection) {
            List<DynamicObject> rows = bound != null && bound.containsKey(seg)
                    ? Collections.singletonList(bound.get(seg)) : (DynamicObjectCollection) next;
            for (DynamicObject row : rows) {
                walk(row, parts, i + 1, bound, out);
            }
        } else if ("id".equals(parts[i + 1]) && i + 1 == parts.length - 1) {
            out.add(obj.get(seg + ".id"));
        } else if (next instanceof DynamicObject) {
            walk((DynamicObject) next, parts, i + 1, bound, out);
        }
    }

    /** The first value a path reaches; a record as its id. */
    public static Object first(DynamicObject rec, String path, Map<String, DynamicObject> bound) {
        List<Object> vs = values(rec, path, bound);
        Object v = vs.isEmpty() ? null : vs.get(0);
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    public static boolean test(QFilter[] filters, DynamicObject rec, Map<String, DynamicObject> bound) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(rec, bound)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Copies of the matching records. */
    public static List<DynamicObject> load(String entity, QFilter[] filters) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject rec : Store.records(entity)) {
            if (test(filters, rec, null)) {
                out.add(Store.copy(rec));
            }
        }
        return out;
    }

    /** Flat rows keyed by alias or path; one row per combination of rows of the entries whose fields are selected. */
    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy) {
        EntityType type = Metadata.entity(entity);
        List<String[]> columns = new ArrayList<>();
        List<String> entries = new ArrayList<>();
        for (String item : select.split(",")) {
            String[] words = item.trim().split("\\s+");
            String path = words[0];
            columns.add(new String[]{path, words[words.length - 1]});
            String head = path.split("\\.")[0];
            if (path.contains(".") && type.entries.containsKey(head) && !entries.contains(head)) {
                entries.add(head);
            }
        }
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject rec : Store.records(entity)) {
            // One binding per combination of rows of the selected entries, in the order they are named.
            List<Map<String, DynamicObject>> bindings = new ArrayList<>();
            bindings.add(entries.isEmpty() ? null : new HashMap<>());
            for (String entry : entries) {
                List<Map<String, DynamicObject>> next = new ArrayList<>();
                for (Map<String, DynamicObject> outer : bindings) {
                    for (DynamicObject row : rec.getDynamicObjectCollection(entry)) {
                        Map<String, DynamicObject> bound = new HashMap<>(outer);
                        bound.put(entry, row);
                        next.add(bound);
                    }
                }
                bindings = next;
            }
            for (Map<String, DynamicObject> bound : bindings) {
                if (test(filters, rec, bound)) {
                    DynamicObject row = new DynamicObject(new EntityType(entity));
                    for (String[] col : columns) {
                        row.values().put(col[1], first(rec, col[0], bound));
                    }
                    rows.add(new Object[]{rec, bound, row});
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<Object[]> order = null;
            for (String key : orderBy.split(",")) {
                String[] words = key.trim().split("\\s+");
                Comparator<Object[]> c = Comparator.comparing(r -> first((DynamicObject) r[0], words[0], bound(r)), Values::compare);
                c = words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? c.reversed() : c;
                order = order == null ? c : order.thenComparing(c);
            }
            rows.sort(order);
        }
        DynamicObjectCollection out = new DynamicObjectCollection();
        rows.forEach(r -> out.add((DynamicObject) r[2]));
        return out;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, DynamicObject> bound(Object[] r) {
        return (Map<String, DynamicObject>) r[1];
    }
}
