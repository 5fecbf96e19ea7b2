// Stand-in for the host platform (kd.bos): the rows of an entry (or a list of records).
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.entity.EntityType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final transient EntityType type;

    public DynamicObjectCollection() {
        this(new EntityType("rows"));
    }

    public DynamicObjectCollection(EntityType type) {
        this.type = type;
    }

    public EntityType getDynamicObjectType() {
        return type;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        add(row);
        return row;
    }
}
