/*
 * Every load reads copies from the in-memory store. A select list keeps only the first segment of
 * each dotted property, so the whole referenced object comes along. loadSingleFromCache reads the
 * store directly, with no cache in between.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

/** Stand-in for the platform's data service, on the host's in-memory store. */
public class BusinessDataServiceHelper {

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return EntityStore.load(entityName, pk);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : EntityStore.query(entityName, filters, orderBy)) {
            rows.add(selected(row, selectProperties));
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    /** The stored objects of the type's entity with these pks, in the order of the pks. */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject row = EntityStore.load(type.getName(), pk);
            if (row != null) {
                rows.add(row);
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
        DynamicObject[] rows = load(entityName, selectProperties, filters, orderBy);
        return top >= 0 && top < rows.length ? java.util.Arrays.copyOf(rows, top) : rows;
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        DynamicObject row = loadSingle(pk, entityName);
        return row == null ? null : selected(row, selectProperties);
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(kd.bos.metadata.FormMetadata.get(entityName).getDataEntityType());
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return EntityStore.load(type.getName(), pk);
    }

    /** As the platform loads with a select list: the pk and the selected properties only (all for none). */
    private static DynamicObject selected(DynamicObject row, String selectProperties) {
        if (selectProperties == null || selectProperties.trim().isEmpty() || selectProperties.trim().equals("*")) {
            return row;
        }
        DynamicObject partial = new DynamicObject(row.getDataEntityType());
        partial.setPartlyLoaded();
        partial.set("id", row.getPkValue());
        for (String name : selectProperties.split(",")) {
            String property = name.trim().split("\\.")[0];
            if (!property.isEmpty()) {
                partial.set(property, row.get(property));
            }
        }
        partial.getDataEntityState().setFromDatabase(true);
        return partial;
    }

    /** The first stored object that passes the filters, or null. */
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] rows = load(entityName, selectProperties, filters);
        return rows.length == 0 ? null : rows[0];
    }
}
