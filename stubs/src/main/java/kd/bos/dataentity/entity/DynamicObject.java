// Stand-in for the host platform (kd.bos): a data record. Fields by name; references hold the
// referenced record's id (or the record itself when set so) and are loaded from the store on read;
// dotted paths read through references and entries.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.EntityType;
import kd.bos.host.Store;
import kd.bos.host.Values;

public class DynamicObject {
    private final EntityType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(EntityType type) {
        this.type = type;
    }

    public EntityType getDataEntityType() {
        return type;
    }

    /** The stored values (host use: copying, saving, printing). */
    public Map<String, Object> values() {
        return values;
    }

    public Object getPkValue() {
        Object id = values.get("id");
        return id != null ? id : type.stringPk ? "" : 0L;
    }

    public boolean containsProperty(String key) {
        return values.containsKey(key) || type.fields.containsKey(key) || type.refs.containsKey(key)
                || type.entries.containsKey(key);
    }

    public Object get(String key) {
        if (values.containsKey(key)) {
            Object raw = values.get(key);
            String refEntity = type.refs.get(key);
            if (refEntity != null && raw != null && !(raw instanceof DynamicObject)) {
                return Values.isEmpty(raw) ? null : Store.find(refEntity, raw);
            }
            return raw;
        }
        if (type.entries.containsKey(key)) {
            return getDynamicObjectCollection(key);
        }
        if (key.endsWith("_id") && !type.fields.containsKey(key)) {
            String base = key.substring(0, key.length() - 3);
            Object id = refId(base);
            return id == null && (type.refs.containsKey(base) || type.fields.containsKey(base)) ? 0L : id;
        }
        int dot = key.indexOf('.');
        if (dot > 0) {
            String head = key.substring(0, dot);
            String rest = key.substring(dot + 1);
            if ("id".equals(rest) && !type.entries.containsKey(head)) {
                return refId(head);
            }
            Object next = get(head);
            if (next instanceof DynamicObjectCollection) {
                next = ((DynamicObjectCollection) next).isEmpty() ? null : ((DynamicObjectCollection) next).get(0);
            }
            return next instanceof DynamicObject ? ((DynamicObject) next).get(rest) : null;
        }
        return "id".equals(key) ? null : type.defaultValue(key);
    }

    /** The id held by a reference field (null when unset). */
    private Object refId(String key) {
        Object ref = values.get(key);
        return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
    }

    public void set(String key, Object value) {
        if (key.endsWith("_id") && !type.fields.containsKey(key) && !values.containsKey(key)) {
            key = key.substring(0, key.length() - 3);
        }
        if (value instanceof Collection && !(value instanceof DynamicObjectCollection) && type.entries.containsKey(key)) {
            DynamicObjectCollection rows = getDynamicObjectCollection(key);
            rows.clear();
            for (Object row : (Collection<?>) value) {
                rows.add((DynamicObject) row);
            }
            return;
        }
        values.put(key, value);
    }

    public String getString(String key) {
        Object v = get(key);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null ? null : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString()
                : v instanceof Date ? Values.format((Date) v) : v.toString();
    }

    public long getLong(String key) {
        return Values.toDecimal(get(key)).longValue();
    }

    public int getInt(String key) {
        return Values.toDecimal(get(key)).intValue();
    }

    public BigDecimal getBigDecimal(String key) {
        return Values.toDecimal(get(key));
    }

    public boolean getBoolean(String key) {
        return "1".equals(Values.norm(get(key))) || "1".equals(String.valueOf(get(key)));
    }

    public Date getDate(String key) {
        return Values.toDate(get(key));
    }

    public DynamicObject getDynamicObject(String key) {
        Object v = get(key);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        Object v = values.get(key);
        if (!(v instanceof DynamicObjectCollection)) {
            EntityType entry = type.entries.get(key);
            v = new DynamicObjectCollection(entry != null ? entry : new EntityType(key));
            values.put(key, v);
        }
        return (DynamicObjectCollection) v;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
