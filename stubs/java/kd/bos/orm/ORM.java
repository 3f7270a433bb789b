/*
 * Ids come from one in-memory counter, whatever the entity.
 */
package kd.bos.orm;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Stand-in for the platform's ORM: ids from the store's one sequence. */
public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public long[] genLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = EntityStore.genLongId();
        }
        return ids;
    }

    public long[] genLongIds(DynamicObjectType type, int count) {
        return genLongIds(type.getName(), count);
    }

    public long genLongId(DynamicObjectType type) {
        return EntityStore.genLongId();
    }
}
