// Stand-in for the host platform (kd.bos): an entity (or entry) type read from the metadata.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class EntityType implements IDataEntityType {
    private final String name;
    /** field name -> type: "" text, "n" number, "d" date, "b" boolean, "o" object. */
    public final Map<String, String> fields = new LinkedHashMap<>();
    public final Map<String, String> refs = new LinkedHashMap<>();
    public final Map<String, EntityType> entries = new LinkedHashMap<>();
    public boolean stringPk;

    public EntityType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
        for (Map<String, ?> m : java.util.Arrays.asList(fields, refs, entries)) {
            m.keySet().forEach(key -> all.put(key, () -> key));
        }
        return all;
    }

    public IDataEntityProperty findProperty(String name) {
        return getAllFields().get(name);
    }

    /** Default value of an unset declared field; null when the field is not declared. */
    public Object defaultValue(String field) {
        String type = fields.get(field);
        if (type == null || "d".equals(type) || "o".equals(type)) {
            return null;
        }
        return "n".equals(type) ? java.math.BigDecimal.ZERO : "b".equals(type) ? Boolean.FALSE : "";
    }

    @Override
    public String toString() {
        return name;
    }
}
