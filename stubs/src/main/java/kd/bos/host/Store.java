// Stand-in for the host platform (kd.bos): the in-memory database. Entity name -> records, seeded
// from a data file ({"context": {...}, "<entity>": [records]}); loads hand out copies.
package kd.bos.host;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;

public final class Store {
    private static final ObjectMapper MAPPER = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
    private static Map<String, Map<String, DynamicObject>> data = new LinkedHashMap<>();
    private static Map<String, Object> context = new HashMap<>();
    private static long nextId = 1000000L;

    private Store() {
    }

    public static synchronized void reset() {
        data = new LinkedHashMap<>();
        context = new HashMap<>();
        nextId = 1000000L;
    }

    /** Replaces the store with the data file's content. */
    public static synchronized void seed(String json) {
        reset();
        try {
            JsonNode root = MAPPER.readTree(json);
            for (Iterator<Map.Entry<String, JsonNode>> it = root.fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> e = it.next();
                if ("context".equals(e.getKey())) {
                    context = MAPPER.convertValue(e.getValue(), Map.class);
                    continue;
                }
                EntityType type = Metadata.entity(e.getKey());
                for (JsonNode rec : e.getValue()) {
                    put(fromJson(type, rec));
                }
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("bad data file: " + e.getMessage(), e);
        }
    }

    public static void seedFile(String path) throws IOException {
        seed(new String(java.nio.file.Files.readAllBytes(new File(path).toPath()), "UTF-8"));
    }

    private static DynamicObject fromJson(EntityType type, JsonNode node) {
        DynamicObject obj = new DynamicObject(type);
        node.fields().forEachRemaining(f -> {
            JsonNode v = f.getValue();
            String kind = type.fields.get(f.getKey());
            if (v.isArray() && (v.size() == 0 || v.get(0).isObject())) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(f.getKey());
                for (JsonNode row : v) {
                    rows.add(fromJson(rows.getDynamicObjectType(), row));
                }
            } else if (v.isNull()) {
                obj.set(f.getKey(), null);
            } else if ("d".equals(kind)) {
                obj.set(f.getKey(), Values.toDate(v.asText()));
            } else if ("n".equals(kind) || v.isFloatingPointNumber()) {
                obj.set(f.getKey(), new BigDecimal(v.asText()));
            } else if (v.isIntegralNumber()) {
                obj.set(f.getKey(), v.asLong());
            } else if (v.isBoolean() || "b".equals(kind)) {
                obj.set(f.getKey(), v.asBoolean() || "1".equals(v.asText()));
            } else {
                obj.set(f.getKey(), v.isTextual() ? v.asText() : MAPPER.convertValue(v, Object.class));
            }
        });
        nextId = Math.max(nextId, obj.getLong("id") + 1);
        return obj;
    }

    public static synchronized long newId() {
        return nextId++;
    }

    public static Map<String, Object> context() {
        return context;
    }

    private static Map<String, DynamicObject> table(String entity) {
        return data.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** A copy of the record, or null. */
    public static synchronized DynamicObject find(String entity, Object id) {
        DynamicObject rec = table(entity).get(String.valueOf(Values.norm(id)));
        return rec == null ? null : copy(rec);
    }

    /** The stored records themselves, for reading only. */
    public static synchronized List<DynamicObject> records(String entity) {
        return new ArrayList<>(table(entity).values());
    }

    /** Gives the record and its new entry rows ids, then stores a copy. */
    public static synchronized void put(DynamicObject obj) {
        if (Values.isEmpty(obj.values().get("id")) || "0".equals(String.valueOf(obj.values().get("id")))) {
            obj.set("id", obj.getDataEntityType().stringPk ? String.valueOf(newId()) : newId());
        }
        for (Object v : obj.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (row.getLong("id") == 0) {
                        row.set("id", newId());
                    }
                }
            }
        }
        table(obj.getDataEntityType().getName()).put(String.valueOf(obj.getPkValue()), copy(obj));
    }

    /**
     * Stores only what obj changed since the snapshot (fields, entry rows) onto the current record, so
     * that what others saved meanwhile (a nested operation) stays.
     */
    @SuppressWarnings("unchecked")
    public static synchronized void putChanges(DynamicObject obj, Object snapshot) {
        String entity = obj.getDataEntityType().getName();
        DynamicObject orig = ((Map<String, Map<String, DynamicObject>>) snapshot).getOrDefault(entity, new HashMap<>())
                .get(String.valueOf(obj.getPkValue()));
        DynamicObject cur = table(entity).get(String.valueOf(obj.getPkValue()));
        put(orig == null || cur == null ? obj : merge(obj, orig, cur));
    }

    private static DynamicObject merge(DynamicObject obj, DynamicObject orig, DynamicObject cur) {
        obj.values().forEach((k, v) -> {
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = cur.getDynamicObjectCollection(k);
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    DynamicObject c = row(rows, row), o = orig == null ? null : row(orig.getDynamicObjectCollection(k), row);
                    if (c == null) {
                        rows.add(row);
                    } else {
                        merge(row, o, c);
                    }
                }
            } else if (orig == null || !Values.eq(v, orig.values().get(k))) {
                cur.values().put(k, v);
            }
        });
        return cur;
    }

    private static DynamicObject row(DynamicObjectCollection rows, DynamicObject row) {
        return rows.stream().filter(r -> Values.eq(r.getPkValue(), row.getPkValue())).findFirst().orElse(null);
    }

    public static synchronized void remove(String entity, Object id) {
        table(entity).remove(String.valueOf(Values.norm(id)));
    }

    /** Deep copy; a record held in a field is kept as its id. */
    public static DynamicObject copy(DynamicObject obj) {
        DynamicObject c = new DynamicObject(obj.getDataEntityType());
        for (Map.Entry<String, Object> e : obj.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = c.getDynamicObjectCollection(e.getKey());
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(copy(row));
                }
            } else {
                c.values().put(e.getKey(), v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
        }
        return c;
    }

    public static synchronized Object snapshot() {
        Map<String, Map<String, DynamicObject>> snap = new LinkedHashMap<>();
        data.forEach((entity, recs) -> {
            Map<String, DynamicObject> t = new LinkedHashMap<>();
            recs.forEach((id, rec) -> t.put(id, copy(rec)));
            snap.put(entity, t);
        });
        return snap;
    }

    /** Puts the snapshot back; the outside systems' records (platforms ecp_*, EAS eas_*) stay as they are. */
    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        Map<String, Map<String, DynamicObject>> snap = (Map<String, Map<String, DynamicObject>>) snapshot;
        data.forEach((entity, recs) -> {
            if (entity.startsWith("ecp_") || entity.startsWith("eas_")) {
                snap.put(entity, recs);
            }
        });
        data = snap;
    }

    /** Every record, as plain maps by entity. */
    public static synchronized Map<String, Object> dump() {
        Map<String, Object> out = new LinkedHashMap<>();
        data.forEach((entity, recs) -> {
            if (!recs.isEmpty()) {
                List<Object> list = new ArrayList<>();
                recs.values().forEach(r -> list.add(plain(r)));
                out.put(entity, list);
            }
        });
        return out;
    }

    /** A value as plain maps and lists: records by their values, dates as text. */
    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            Map<String, Object> m = new LinkedHashMap<>();
            ((DynamicObject) v).values().forEach((k, x) -> m.put(k, x instanceof DynamicObject ? ((DynamicObject) x).getPkValue() : plain(x)));
            return m;
        }
        if (v instanceof Collection) {
            List<Object> l = new ArrayList<>();
            ((Collection<?>) v).forEach(x -> l.add(plain(x)));
            return l;
        }
        if (v instanceof Map) {
            Map<Object, Object> m = new LinkedHashMap<>();
            ((Map<?, ?>) v).forEach((k, x) -> m.put(k, plain(x)));
            return m;
        }
        return v instanceof Date ? Values.format((Date) v) : v;
    }

    public static String toJson(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
