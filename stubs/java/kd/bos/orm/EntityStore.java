package kd.bos.orm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.metadata.FormMetadata;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's database of entities (the host's part): one in-memory store of saved
 * objects, keyed by entity and pk. Loading returns copies whose base-data references are read afresh
 * from the store; ids come from one sequence.
 */
public final class EntityStore {

    private static final Map<String, Map<Object, DynamicObject>> TABLES = new HashMap<>();
    private static long sequence = 100000L;
    /** Stored objects written from the rows of a bill's entry ({@code entrystore}); others a row only refers to. */
    private static final java.util.Set<Object> ROWS_STORED = new java.util.HashSet<>();

    private EntityStore() {
    }

    public static synchronized long genLongId() {
        return ++sequence;
    }

    public static synchronized void clear() {
        TABLES.clear();
        ROWS_STORED.clear();
        DB.reset();
    }

    /**
     * Stores a copy of the object under its entity; an object or entry row with no id gets one. A partly
     * loaded object writes only the properties it holds: the stored record keeps the others.
     */
    public static synchronized Object save(DynamicObject obj) {
        assignIds(obj);
        String entity = obj.getDataEntityType().getName();
        if (obj.getLoadedProperties() != null && table(entity).containsKey(obj.getPkValue())) {
            obj.getDataEntityState().setFromDatabase(true);
            obj = merged(table(entity).get(obj.getPkValue()), obj);
        }
        if (FormMetadata.getEntryStore(entity) != null) {
            entity = FormMetadata.getEntryStore(entity);
            obj = rowAs(obj, entity, null);
        }
        saveEntryRows(obj, table(entity).get(obj.getPkValue()));
        table(entity).put(obj.getPkValue(), copy(obj, 0));
        EntityTables.write(obj);
        obj.getDataEntityState().setFromDatabase(true);
        return obj.getPkValue();
    }

    /** The stored record with the properties a partly loaded object holds. */
    private static DynamicObject merged(DynamicObject stored, DynamicObject partial) {
        DynamicObject whole = copy(stored, 0);
        partial.getLoadedProperties().forEach(name -> whole.set(name, partial.get(name)));
        return whole;
    }

    /** The names of the stored entities. */
    public static synchronized List<String> entities() {
        return new ArrayList<>(TABLES.keySet());
    }

    public static synchronized DynamicObject load(String entity, Object pk) {
        DynamicObject stored = table(entity).get(key(pk));
        DynamicObject loaded = stored == null ? null : copy(stored, 1);
        if (loaded != null) {
            loaded.getDataEntityState().setFromDatabase(true);
        }
        return loaded;
    }

    /** Rows of an entry stored as another entity ({@code entrystore}) are stored, or removed, with their bill. */
    private static void saveEntryRows(DynamicObject obj, DynamicObject old) {
        for (String name : obj.getPropertyNames()) {
            String store = FormMetadata.getEntryStore(name);
            if (store == null) {
                store = FormMetadata.getEntryStore(obj.getDataEntityType().getName() + "." + name);
            }
            if (store == null || !(obj.get(name) instanceof DynamicObjectCollection)) {
                continue;
            }
            List<Object> kept = new ArrayList<>();
            int seq = 0;
            for (DynamicObject row : obj.getDynamicObjectCollection(name)) {
                DynamicObject task = rowAs(row, store, obj);
                task.set("taskseq", ++seq);
                kept.add(task.getPkValue());
                if (table(store).containsKey(task.getPkValue()) && !ROWS_STORED.contains(task.getPkValue())) {
                    continue;
                }
                table(store).put(task.getPkValue(), copy(task, 0));
                ROWS_STORED.add(task.getPkValue());
            }
            for (DynamicObject oldRow : old == null ? new DynamicObjectCollection() : old.getDynamicObjectCollection(name)) {
                if (!kept.contains(oldRow.getPkValue()) && ROWS_STORED.remove(oldRow.getPkValue())) {
                    table(store).remove(oldRow.getPkValue());
                }
            }
        }
    }

    /** A row as the entity it is stored as: under the field names its bill maps it to ({@code entrystorefields.<entry>}), others as they are. */
    private static DynamicObject rowAs(DynamicObject row, String entity, DynamicObject bill) {
        DynamicObject task = new DynamicObject(FormMetadata.get(entity).getDataEntityType());
        Map<String, String> names = new HashMap<>();
        if (bill != null && FormMetadata.exists(bill.getDataEntityType().getName())) {
            for (String pair : FormMetadata.get(bill.getDataEntityType().getName()).getList("entrystorefields." + row.getDataEntityType().getName())) {
                names.put(pair.substring(0, pair.indexOf(':')), pair.substring(pair.indexOf(':') + 1));
            }
        }
        for (String name : row.getPropertyNames()) {
            task.set(names.getOrDefault(name, name), row.get(name));
        }
        if (bill != null && task.get("project") == null) {
            task.set("project", bill.get("project"));
        }
        // A row's parent row (pid) is the stored task's parent, and its specialty the task's major type.
        if (task.get("parent") == null && row.getLong("pid") != 0L) {
            DynamicObject parent = new DynamicObject(task.getDataEntityType());
            parent.set("id", row.getLong("pid"));
            task.set("parent", parent);
        }
        if (task.get("majortype") == null && row.get("specialtype") != null) {
            task.set("majortype", row.get("specialtype"));
        }
        return task;
    }

    public static synchronized List<DynamicObject> query(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject stored : table(entity).values()) {
            boolean passes = true;
            for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                passes &= filter == null || filter.test(stored);
            }
            if (passes) {
                rows.add(copy(stored, 1));
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            rows.sort(order(orderBy));
        }
        return rows;
    }

    private static Comparator<DynamicObject> order(String orderBy) {
        Comparator<DynamicObject> order = (a, b) -> 0;
        for (String part : orderBy.trim().split("\\s*,\\s*")) {
            String[] words = part.split("\\s+");
            Comparator<DynamicObject> byField = (a, b) -> QFilter.compare(a.get(words[0]), b.get(words[0]));
            order = order.thenComparing(words.length > 1 && words[1].equalsIgnoreCase("desc") ? byField.reversed() : byField);
        }
        return order;
    }

    private static Map<Object, DynamicObject> table(String entity) {
        String stored = FormMetadata.exists(entity) ? FormMetadata.get(entity).getEntityId() : entity;
        return TABLES.computeIfAbsent(stored, name -> new LinkedHashMap<>());
    }

    private static Object key(Object pk) {
        return pk instanceof DynamicObject ? ((DynamicObject) pk).getPkValue() : Long.valueOf(pk.toString());
    }

    private static void assignIds(DynamicObject obj) {
        Object pk = obj.getPkValue();
        if (pk == null || key(pk).equals(0L)) {
            obj.set("id", genLongId());
        }
        for (String name : obj.getPropertyNames()) {
            Object value = obj.get(name);
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(EntityStore::assignIds);
            }
        }
    }

    /** A deep copy; from depth 1 on, base-data references are read afresh from the store. */
    private static DynamicObject copy(DynamicObject source, int depth) {
        DynamicObject target = new DynamicObject(source.getDataEntityType());
        for (String name : source.getPropertyNames()) {
            Object value = source.get(name);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(name);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(copy(row, depth));
                }
            } else if (value instanceof DynamicObject) {
                target.set(name, reference(source, name, (DynamicObject) value, depth));
            } else if (value instanceof ILocaleString) {
                LocaleString text = new LocaleString();
                text.putAll((ILocaleString) value);
                target.set(name, text);
            } else {
                target.set(name, value);
            }
        }
        return target;
    }

    private static DynamicObject reference(DynamicObject holder, String name, DynamicObject value, int depth) {
        String entity = holder.getDataEntityType().getBaseDataTarget(name);
        if (entity != null && depth > 0 && depth < 3 && value.getPkValue() != null) {
            DynamicObject stored = table(entity).get(key(value.getPkValue()));
            if (stored != null) {
                return copy(stored, depth + 1);
            }
        }
        return copy(value, depth);
    }
}
