/*
 * Holds one data entity of the given type and reads and writes its header fields, entry rows and
 * sub-entry rows. Raw values such as ids, strings and numbers are converted to each field's kind
 * before they are stored. The view supplies listeners through the setters, and setValue, row
 * creation and row deletion report to them, while beginInit and endInit hold back the change
 * events. Each entry's current row is kept in a map, so a sub-entry's rows follow its parent's
 * current row. Loading and base-data lookups go straight through EntityStore, with no page cache
 * between requests.
 */
package kd.bos.mvc.form;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.EntityStore;

/**
 * Stand-in for the platform's data model: the form's data entity and its entries. A base-data field
 * set by id loads the object; every change is told to the listener the view sets.
 */
public class FormDataModel implements IDataModel {

    private final DynamicObjectType type;
    private DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private boolean dataChanged;
    private Consumer<PropertyChangedArgs> changeListener = args -> { };
    private Consumer<PropertyChangedArgs> beforeChangeListener = args -> { };
    private Consumer<AfterAddRowEventArgs> addRowListener = args -> { };
    private BiConsumer<String, int[]> deleteRowsListener = (entryKey, rows) -> { };
    private boolean initializing;

    public FormDataModel(DynamicObjectType type) {
        this.type = type;
        this.dataEntity = new DynamicObject(type);
    }

    public void setChangeListener(Consumer<PropertyChangedArgs> changeListener) {
        this.changeListener = changeListener;
    }

    public void setBeforeChangeListener(Consumer<PropertyChangedArgs> beforeChangeListener) {
        this.beforeChangeListener = beforeChangeListener;
    }

    public void setAddRowListener(Consumer<AfterAddRowEventArgs> addRowListener) {
        this.addRowListener = addRowListener;
    }

    public void setDeleteRowsListener(BiConsumer<String, int[]> deleteRowsListener) {
        this.deleteRowsListener = deleteRowsListener;
    }

    public void createNewData() {
        dataEntity = new DynamicObject(type);
        dataEntity.set("id", 0L);
        currentRows.clear();
    }

    public void load(Object pk) {
        DynamicObject loaded = EntityStore.load(type.getName(), pk);
        if (loaded == null) {
            throw new IllegalArgumentException("No " + type.getName() + " with pk " + pk);
        }
        dataEntity = new DynamicObject(type);
        for (String name : loaded.getPropertyNames()) {
            dataEntity.set(name, loaded.get(name));
        }
        dataEntity.getDataEntityState().setFromDatabase(true);
        currentRows.clear();
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public Object getValue(String name) {
        return getValue(name, -1);
    }

    @Override
    public Object getValue(String name, int rowIndex) {
        DynamicObject row = holder(name, rowIndex);
        Object value = row == null ? null : row.get(name);
        return value == null && row != null && type.isDecimal(name) ? BigDecimal.ZERO : value;
    }

    @Override
    public void setValue(String name, Object value) {
        setValue(name, value, -1);
    }

    @Override
    public void setValue(String name, Object value, int rowIndex) {
        String entryKey = type.getFieldEntry(name);
        int row = entryKey == null || rowIndex >= 0 ? rowIndex : getEntryCurrentRowIndex(entryKey);
        DynamicObject holder = holder(name, row);
        if (holder == null) {
            throw new IndexOutOfBoundsException(entryKey + " has no row " + rowIndex);
        }
        dataChanged = true;
        Object newValue = convert(name, value);
        Object oldValue = holder.get(name);
        if (!initializing && !same(oldValue, newValue)) {
            beforeChangeListener.accept(new PropertyChangedArgs(() -> name, new ChangeData[] {new ChangeData(row, newValue, oldValue)}));
        }
        holder.set(name, newValue);
        if (!initializing && !same(oldValue, newValue)) {
            Object changed = newValue instanceof ILocaleString ? new LocaleDynamicObjectCollection(name, (ILocaleString) newValue) : newValue;
            changeListener.accept(new PropertyChangedArgs(() -> name, new ChangeData[] {new ChangeData(row, changed, oldValue)}));
        }
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject newRow = rows.addNew();
        if (entryKey.equals(type.getFieldEntry("pid"))) {
            newTreeRow(newRow, 0L, 1);
        }
        currentRows.put(entryKey, rows.size() - 1);
        addRowListener.accept(new AfterAddRowEventArgs(new EntryProp(entryKey), new RowDataEntity[] {new RowDataEntity(rows.size() - 1)}));
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (rows == null) {
            return;
        }
        deleteRowsListener.accept(entryKey, java.util.stream.IntStream.range(0, rows.size()).toArray());
        rows.clear();
        currentRows.put(entryKey, -1);
    }

    private DynamicObject holder(String name, int rowIndex) {
        String entryKey = type.getFieldEntry(name);
        if (entryKey == null) {
            return dataEntity;
        }
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int row = rowIndex < 0 ? getEntryCurrentRowIndex(entryKey) : rowIndex;
        return rows != null && row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    /** Whether a value changed since the form was opened or saved. */
    public boolean isDataChanged() {
        return dataChanged;
    }

    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        // The includeEntry flag is ignored here, and the same entity is returned with whatever
        // entry rows it holds, whereas on the platform the flag decides whether the entry rows
        // come with it.
        return dataEntity;
    }

    /** An entry's rows; a sub-entry's rows are those of the current row of its parent entry. */
    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        String parent = type.getParentEntry(entryKey);
        if (parent == null) {
            return dataEntity.getDynamicObjectCollection(entryKey);
        }
        DynamicObject parentRow = getEntryRowEntity(parent, getEntryCurrentRowIndex(parent));
        return parentRow == null ? null : parentRow.getDynamicObjectCollection(entryKey);
    }

    /** The rows of an entry from start up to (not including) end. */
    @Override
    public DynamicObject[] getEntryEntity(String entryKey, int start, int end) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rows.subList(Math.max(start, 0), Math.min(end, rows.size())).toArray(new DynamicObject[0]);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rows == null ? 0 : rows.size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rows != null && rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, getEntryRowCount(entryKey) > 0 ? 0 : -1);
    }

    /** The host's part: the row a user focuses; the rows of its sub-entries come into view. */
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
        for (String key : type.findEntry(entryKey).getEntryTypes().keySet()) {
            if (entryKey.equals(type.getParentEntry(key))) {
                currentRows.remove(key);
            }
        }
    }

    /** The platform keeps the entry in a cache of the page; here the rows stand in the data entity. */
    @Override
    public void updateCache() {
    }

    /**
     * Replaces the rows of the collection's entry with the collection's rows. As the page cache keeps a
     * base-data value by its pk, the value read back is the object loaded afresh from the store.
     */
    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
        for (DynamicObject row : rows) {
            for (String name : row.getPropertyNames()) {
                String target = row.getDataEntityType().getBaseDataTarget(name);
                Object value = row.get(name);
                if (target != null && value instanceof DynamicObject && EntityStore.load(target, ((DynamicObject) value).getPkValue()) != null) {
                    row.set(name, EntityStore.load(target, ((DynamicObject) value).getPkValue()));
                }
            }
        }
        DynamicObjectType rowType = rows.getDynamicObjectType() != null ? rows.getDynamicObjectType()
                : rows.isEmpty() ? null : rows.get(0).getDataEntityType();
        DynamicObjectCollection entry = rowType == null ? rows : getEntryEntity(rowType.getName());
        if (entry != rows) {
            List<DynamicObject> copy = new ArrayList<>(rows);
            entry.clear();
            entry.addAll(copy);
        }
        if (rowType != null) {
            currentRows.remove(rowType.getName());
        }
    }

    private Object convert(String name, Object value) {
        DynamicObjectType multi = type.findEntry(name);
        if (multi != null && multi.getBaseDataTarget("fbasedataid") != null && !(value instanceof DynamicObjectCollection)) {
            DynamicObjectCollection rows = new DynamicObjectCollection(multi);
            for (String id : value == null ? new String[0] : value.toString().replaceAll("[\\[\\] ]", "").split(",")) {
                if (!id.isEmpty()) {
                    rows.addNew().set("fbasedataid", EntityStore.load(multi.getBaseDataTarget("fbasedataid"), id));
                }
            }
            return rows;
        }
        if (type.isText(name) && value != null) {
            return value.toString();
        }
        Object initial = type.getDefault(name);
        if (initial instanceof BigDecimal && value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (initial instanceof Boolean && value instanceof String) {
            return "1".equals(value) || "true".equalsIgnoreCase((String) value);
        }
        if (type.isDecimal(name) && value instanceof Number && !(value instanceof java.math.BigDecimal)) {
            return new java.math.BigDecimal(value.toString());
        }
        if (type.isDate(name) && value instanceof String) {
            try {
                return new java.text.SimpleDateFormat("yyyy-MM-dd").parse((String) value);
            } catch (java.text.ParseException e) {
                throw new IllegalArgumentException(name + ": " + value, e);
            }
        }
        String target = type.getBaseDataTarget(name);
        if (target != null && value != null && !(value instanceof DynamicObject)) {
            return EntityStore.load(target, value);
        }
        if (type.isLocale(name) && value instanceof String) {
            return new LocaleString((String) value);
        }
        return value;
    }

    /** Between beginInit and endInit a change is made without telling the plug-ins. */
    @Override
    public void beginInit() {
        initializing = true;
    }

    @Override
    public void endInit() {
        initializing = false;
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        List<DynamicObject> deleted = new ArrayList<>();
        for (int row : rows) {
            deleted.add(entry.get(row));
        }
        entry.removeAll(deleted);
        deleteRowsListener.accept(entryKey, rows);
        currentRows.put(entryKey, entry.isEmpty() ? -1 : Math.min(getEntryCurrentRowIndex(entryKey), entry.size() - 1));
    }

    /**
     * In a tree entry (one with {@code pid}) a new last child of the parent row, after the parent's
     * subtree; in any other entry a new row at the index.
     */
    @Override
    public int insertEntryRow(String entryKey, int parentRow) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
        int index = parentRow;
        if (entryKey.equals(type.getFieldEntry("pid"))) {
            DynamicObject parent = rows.get(parentRow);
            if (parent.getPkValue() == null) {
                parent.set("id", EntityStore.genLongId());
            }
            int level = parent.getInt("level");
            index = parentRow + 1;
            while (index < rows.size() && rows.get(index).getInt("level") > level) {
                index++;
            }
            newTreeRow(row, parent.getPkValue(), level + 1);
        }
        rows.add(index, row);
        currentRows.put(entryKey, index);
        dataChanged = true;
        return index;
    }

    /** A new row of a tree entry has its id at once, its parent's id (0 for a root), its level and no children. */
    private static void newTreeRow(DynamicObject row, Object pid, int level) {
        row.set("id", EntityStore.genLongId());
        row.set("pid", pid);
        row.set("level", level);
        row.set("isleaf", true);
    }

    /** A value set again unchanged raises no change, as on the platform. */
    private static boolean same(Object oldValue, Object newValue) {
        if (oldValue == null && newValue == null) {
            return true;
        }
        if (oldValue instanceof DynamicObject && newValue instanceof DynamicObject) {
            return java.util.Objects.equals(((DynamicObject) oldValue).getPkValue(), ((DynamicObject) newValue).getPkValue());
        }
        if (oldValue instanceof Number && newValue instanceof Number) {
            return new java.math.BigDecimal(oldValue.toString()).compareTo(new java.math.BigDecimal(newValue.toString())) == 0;
        }
        return (oldValue instanceof Boolean || oldValue instanceof String || oldValue instanceof java.util.Date) && oldValue.equals(newValue);
    }

    /**
     * The platform's copy of a bill (opened with {@code iscopy}): the loaded data becomes a new bill, pk 0,
     * not yet submitted or audited; its entry rows get new ids, and tree rows' pids follow them.
     */
    public void copyAsNew() {
        dataEntity.set("id", 0L);
        if (dataEntity.get("billstatus") != null) {
            dataEntity.set("billstatus", "A");
        }
        dataEntity.set("auditdate", null);
        Map<Object, Object> newIds = new HashMap<>();
        renewIds(dataEntity, newIds);
        for (DynamicObjectCollection rows : entries(dataEntity)) {
            for (DynamicObject row : rows) {
                if (row.get("pid") != null && newIds.containsKey(row.get("pid"))) {
                    row.set("pid", newIds.get(row.get("pid")));
                }
            }
        }
        dataChanged = true;
    }

    private static void renewIds(DynamicObject owner, Map<Object, Object> newIds) {
        for (DynamicObjectCollection rows : entries(owner)) {
            for (DynamicObject row : rows) {
                if (row.getPkValue() != null) {
                    Object id = EntityStore.genLongId();
                    newIds.put(row.getPkValue(), id);
                    row.set("id", id);
                }
                renewIds(row, newIds);
            }
        }
    }

    private static List<DynamicObjectCollection> entries(DynamicObject owner) {
        List<DynamicObjectCollection> entries = new ArrayList<>();
        for (String name : owner.getPropertyNames()) {
            if (owner.get(name) instanceof DynamicObjectCollection
                    && ((DynamicObjectCollection) owner.get(name)).getDynamicObjectType().getBaseDataTarget("fbasedataid") == null) {
                entries.add((DynamicObjectCollection) owner.get(name));
            }
        }
        return entries;
    }
}
