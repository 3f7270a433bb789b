/*
 * On each save, this deletes and reinserts the object's row in its mapped table, filling every
 * column the schema lists from the field named by the column without its first letter, and
 * rewrites multi-value base-data rows keyed by FENTRYID; saving an org or org view first rebuilds
 * the org structure.
 */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.metadata.FormMetadata;

/**
 * Stand-in for the platform's physical tables (the host's part): when an object is saved, the rows
 * its metadata maps to tables ({@code table}, {@code table.<field>}) are written to the database as
 * the platform would hold them; a saved org or org view refreshes the org structure.
 */
final class EntityTables {

    private static final DBRoute ROUTE = new DBRoute("sys");

    private EntityTables() {
    }

    static void write(DynamicObject obj) {
        String entity = obj.getDataEntityType().getName();
        if ("bos_org".equals(entity) || "bos_org_viewschema".equals(entity)) {
            OrgStructures.refresh();
        }
        if (!FormMetadata.exists(entity)) {
            return;
        }
        FormMetadata metadata = FormMetadata.get(entity);
        String table = metadata.getProperty("table");
        if (table != null) {
            writeRow(table.trim(), obj);
        }
        for (Map.Entry<String, String> field : metadata.getProperties("table.").entrySet()) {
            String entryKey = obj.getDataEntityType().getFieldEntry(field.getKey());
            List<DynamicObject> holders = entryKey == null ? Collections.singletonList(obj) : obj.getDynamicObjectCollection(entryKey);
            for (DynamicObject holder : holders) {
                DB.execute(ROUTE, "DELETE FROM " + field.getValue() + " WHERE FENTRYID = ?", new Object[] {holder.getPkValue()});
                Object rows = holder.get(field.getKey());
                for (DynamicObject row : rows instanceof DynamicObjectCollection ? (DynamicObjectCollection) rows : new ArrayList<DynamicObject>()) {
                    DynamicObject ref = row.getDynamicObject("fbasedataid");
                    if (ref != null) {
                        DB.execute(ROUTE, "INSERT INTO " + field.getValue() + " (FENTRYID, FBASEDATAID) VALUES (?, ?)",
                                new Object[] {holder.getPkValue(), ref.getPkValue()});
                    }
                }
            }
        }
    }

    /** One row of the object's own table: column {@code FX} takes field {@code x}, {@code FID} the pk. */
    private static void writeRow(String table, DynamicObject obj) {
        List<String> columns = DB.query(ROUTE, "SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = ? ORDER BY ORDINAL_POSITION",
                new Object[] {table}, (ResultSetHandler<List<String>>) rs -> {
                    List<String> names = new ArrayList<>();
                    while (rs.next()) {
                        names.add(rs.getString(1));
                    }
                    return names;
                });
        List<Object> values = new ArrayList<>();
        for (String column : columns) {
            Object value = obj.get(column.substring(1).toLowerCase());
            values.add(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue()
                    : value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value);
        }
        DB.execute(ROUTE, "DELETE FROM " + table + " WHERE FID = ?", new Object[] {obj.getPkValue()});
        DB.execute(ROUTE, "INSERT INTO " + table + " (" + String.join(", ", columns) + ") VALUES ("
                + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")", values.toArray());
    }
}
