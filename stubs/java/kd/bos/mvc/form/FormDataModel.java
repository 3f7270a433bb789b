package kd.bos.mvc.form;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
    private Consumer<PropertyChangedArgs> changeListener = args -> { };
    private Consumer<PropertyChangedArgs> beforeChangeListener = args -> { };
    private Consumer<AfterAddRowEventArgs> addRowListener = args -> { };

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

    public void createNewData() {
        dataEntity = new DynamicObject(type);
        currentRows.clear();
    }

    public void load(Object pk) {
        DynamicObject loaded = EntityStore.load(type.getName(), pk);
        if (loaded == null) {
            throw new IllegalArgumentException("No " + type.getName() + " with pk " + pk);
        }
        dataEntity = loaded;
        currentRows.clear();
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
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
        return row == null ? null : row.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        setValue(name, value, -1);
    }

    @Override
    public void setValue(String name, Object value, int rowIndex) {
        String entryKey = type.getFieldEntry(name);
        int row = entryKey == null || rowIndex >= 0 ? rowIndex : currentRows.getOrDefault(entryKey, -1);
        DynamicObject holder = holder(name, row);
        if (holder == null) {
            throw new IndexOutOfBoundsException(entryKey + " has no row " + rowIndex);
        }
        Object newValue = convert(name, value);
        beforeChangeListener.accept(new PropertyChangedArgs(() -> name, new ChangeData[] {new ChangeData(row, newValue)}));
        holder.set(name, newValue);
        changeListener.accept(new PropertyChangedArgs(() -> name, new ChangeData[] {new ChangeData(row, newValue)}));
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(entryKey);
        rows.addNew();
        currentRows.put(entryKey, rows.size() - 1);
        addRowListener.accept(new AfterAddRowEventArgs(new EntryProp(entryKey), new RowDataEntity[] {new RowDataEntity(rows.size() - 1)}));
        return rows.size() - 1;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        dataEntity.getDynamicObjectCollection(entryKey).clear();
        currentRows.put(entryKey, -1);
    }

    private DynamicObject holder(String name, int rowIndex) {
        String entryKey = type.getFieldEntry(name);
        if (entryKey == null) {
            return dataEntity;
        }
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(entryKey);
        int row = rowIndex < 0 ? currentRows.getOrDefault(entryKey, -1) : rowIndex;
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    private Object convert(String name, Object value) {
        String target = type.getBaseDataTarget(name);
        if (target != null && value != null && !(value instanceof DynamicObject)) {
            return EntityStore.load(target, value);
        }
        if (type.isLocale(name) && value instanceof String) {
            return new LocaleString((String) value);
        }
        return value;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    /** Puts the given rows in the entry they belong to (named by their row type). */
    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
        DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection(rows.getDynamicObjectType().getName());
        if (entry != null && entry != rows) {
            java.util.List<DynamicObject> copy = new java.util.ArrayList<>(rows);
            entry.clear();
            entry.addAll(copy);
        }
    }
}
