package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.metadata.FormMetadata;

/** Stand-in for the platform's metadata cache: an entity's type, read from its metadata. */
public class EntityMetadataCache {

    public static DynamicObjectType getDataEntityType(String entityId) {
        return FormMetadata.get(entityId).getDataEntityType();
    }
}
