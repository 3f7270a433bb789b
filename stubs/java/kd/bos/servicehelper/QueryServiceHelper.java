/*
 * Answers queries from EntityStore: each matching stored object becomes a row keyed by each
 * selected field's alias, or else its dotted path, with references reduced to primary keys, locale
 * strings to their locale value, and broken paths to null.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

/** Stand-in for the platform's query service: flat rows keyed by the selected fields, on the store. */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(entityName));
        for (DynamicObject stored : EntityStore.query(entityName, filters, orderBy)) {
            DynamicObject row = rows.addNew();
            for (String field : selectFields.split(",")) {
                String[] parts = field.trim().split("\\s+(?i:as)\\s+");
                if (!parts[0].isEmpty()) {
                    row.set(parts.length > 1 ? parts[1] : parts[0], flat(stored, parts[0].split("\\.")));
                }
            }
        }
        return rows;
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int top) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject stored : EntityStore.query(entityName, filters, orderBy)) {
            if (top < 0 || pks.size() < top) {
                pks.add(stored.getPkValue());
            }
        }
        return pks;
    }

    public static boolean exists(String entityName, Object pk) {
        return pk != null && EntityStore.load(entityName, pk) != null;
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !EntityStore.query(entityName, filters, null).isEmpty();
    }

    private static Object flat(DynamicObject obj, String[] path) {
        Object value = obj;
        for (String name : path) {
            if (!(value instanceof DynamicObject)) {
                return null;
            }
            value = ((DynamicObject) value).get(name);
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value;
    }
}
