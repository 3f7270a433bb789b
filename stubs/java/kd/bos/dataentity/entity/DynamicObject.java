package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Stand-in for the platform's data entity: values kept by property name. */
public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Set<String> loadedProperties;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (Map.Entry<String, DynamicObjectType> entry : type.getEntryTypes().entrySet()) {
            values.put(entry.getKey(), new DynamicObjectCollection(entry.getValue()));
        }
        values.putAll(type.getDefaults());
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** A value by name; {@code <field>_id} is the pk of the base data a field refers to. */
    public Object get(String name) {
        if (!values.containsKey(name) && name.endsWith("_id") && values.get(name.substring(0, name.length() - 3)) instanceof DynamicObject) {
            return ((DynamicObject) values.get(name.substring(0, name.length() - 3))).getPkValue();
        }
        if (!values.containsKey(name) && name.contains(".")) {
            Object ref = values.get(name.substring(0, name.indexOf('.')));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).get(name.substring(name.indexOf('.') + 1)) : null;
        }
        return values.get(name);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getPkValue()) : value.toString();
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value instanceof Boolean ? (Boolean) value : value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    /**
     * As a typed property does: a flag field (one whose default is a Boolean) takes "1"/"0" as true/false, a decimal field a
     * number as a decimal, a long field (the pk, or one whose default is a whole number) numeric text as a Long.
     */
    public void set(String name, Object value) {
        Object initial = type.getDefault(name);
        if ((initial instanceof Long || "id".equals(name)) && value instanceof String && ((String) value).matches("-?\\d+")) {
            value = Long.valueOf((String) value);
        } else if (initial instanceof Boolean && value instanceof String) {
            value = "1".equals(value) || "true".equalsIgnoreCase((String) value);
        } else if (initial instanceof BigDecimal && value instanceof Number && !(value instanceof BigDecimal)) {
            value = new BigDecimal(value.toString());
        }
        values.put(name, value);
        if (loadedProperties != null) {
            loadedProperties.add(name);
        }
    }

    /** A partly loaded object (a select list) holds only these properties of its record, and those set since; null: all. */
    public Set<String> getLoadedProperties() {
        return loadedProperties;
    }

    /** Marks the object partly loaded: from now on it holds the properties set on it. */
    public void setPartlyLoaded() {
        loadedProperties = new HashSet<>();
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /** The names of the values this object holds, in the order they were first set. */
    public Iterable<String> getPropertyNames() {
        return values.keySet();
    }

    public long getLong(String name) {
        Object value = name.endsWith("_id") && !values.containsKey(name) ? idOf(get(name.substring(0, name.length() - 3))) : idOf(get(name));
        return value == null || value.toString().isEmpty() ? 0L : new java.math.BigDecimal(value.toString()).longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public java.math.BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null || value.toString().isEmpty() ? java.math.BigDecimal.ZERO : new java.math.BigDecimal(value.toString());
    }

    public java.util.Date getDate(String name) {
        return (java.util.Date) get(name);
    }

    private static Object idOf(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    @Override
    public String toString() {
        return type.getName() + "#" + getPkValue();
    }

    /** The value of a property by its index: the pk comes first, then the others in the order they were set. */
    public DynamicObject getDynamicObject(int index) {
        List<Object> list = new ArrayList<>();
        list.add(values.get("id"));
        values.forEach((name, value) -> {
            if (!"id".equals(name)) {
                list.add(value);
            }
        });
        return index < list.size() && list.get(index) instanceof DynamicObject ? (DynamicObject) list.get(index) : null;
    }

    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value == null) {
            return new LocaleString();
        }
        return value instanceof ILocaleString ? (ILocaleString) value : new LocaleString(value.toString());
    }

    private final DataEntityState dataEntityState = new DataEntityState();

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    private Object parent;

    /** The object (a bill or an entry row) this row belongs to. */
    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }
}
