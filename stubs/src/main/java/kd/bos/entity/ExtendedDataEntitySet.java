// Stand-in for the host platform (kd.bos): the target bills of a conversion, by entity.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntitySet {
    private final Map<String, List<ExtendedDataEntity>> map = new LinkedHashMap<>();

    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        return map.getOrDefault(entityKey, new ArrayList<>()).toArray(new ExtendedDataEntity[0]);
    }

    public Map<String, List<ExtendedDataEntity>> getExtDataEntityMap() {
        return map;
    }

    public void Parse(DynamicObject[] dataEntities, MainEntityType type) {
        List<ExtendedDataEntity> list = new ArrayList<>();
        for (int i = 0; i < dataEntities.length; i++) {
            list.add(new ExtendedDataEntity(dataEntities[i], i));
        }
        map.put(type.getName(), list);
    }
}
