/*
 * Saves each object through EntityStore.save, returning keys in input order.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;

/** Stand-in for the platform's save service, on the host's in-memory store. */
public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objs) {
        Object[] pks = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            pks[i] = EntityStore.save(objs[i]);
        }
        return pks;
    }

    public static void update(DynamicObject obj) {
        EntityStore.save(obj);
    }

    public static void update(DynamicObject[] objs) {
        save(objs);
    }
}
