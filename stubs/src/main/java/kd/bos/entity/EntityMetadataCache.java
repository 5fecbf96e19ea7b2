// Stand-in for the host platform (kd.bos): entity metadata lookup.
package kd.bos.entity;

import kd.bos.host.Metadata;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityName) {
        return Metadata.entity(entityName);
    }
}
