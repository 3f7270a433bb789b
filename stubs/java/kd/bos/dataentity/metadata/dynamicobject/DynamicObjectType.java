package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.TextProp;

/**
 * Stand-in for the platform's entity type: its name and what the metadata declares of it. A form's
 * header type and its entry types share one set of declarations, as field names are unique in a form.
 */
public class DynamicObjectType {

    private final String name;
    private final Map<String, String> baseDataTargets;
    private final Set<String> localeFields;
    private final Map<String, Object> defaults;
    private final boolean entry;
    private final Set<String> textFields;
    private final Set<String> decimalFields;
    private final Map<String, String> fieldEntries;
    private final Map<String, String> entryParents;
    private final Map<String, DynamicObjectType> entryTypes = new LinkedHashMap<>();
    private final Map<String, Integer> maxLengths = new HashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
        this.baseDataTargets = new HashMap<>();
        this.localeFields = new HashSet<>();
        this.defaults = new HashMap<>();
        this.entry = false;
        this.textFields = new HashSet<>();
        this.decimalFields = new HashSet<>();
        this.fieldEntries = new HashMap<>();
        this.entryParents = new HashMap<>();
    }

    private DynamicObjectType(String name, DynamicObjectType parent) {
        this.name = name;
        this.baseDataTargets = parent.baseDataTargets;
        this.localeFields = parent.localeFields;
        this.defaults = parent.defaults;
        this.entry = true;
        this.textFields = parent.textFields;
        this.decimalFields = parent.decimalFields;
        this.fieldEntries = parent.fieldEntries;
        this.entryParents = parent.entryParents;
    }

    public String getName() {
        return name;
    }

    public void declareBaseData(String field, String targetEntity) {
        baseDataTargets.put(field, targetEntity);
    }

    public void declareText(String field) {
        textFields.add(field);
    }

    public void declareDecimal(String field) {
        decimalFields.add(field);
    }

    /** Whether a field holds a decimal number. */
    public boolean isDecimal(String field) {
        return decimalFields.contains(field);
    }

    /** Whether a field keeps its value as text. */
    public boolean isText(String field) {
        return textFields.contains(field);
    }

    public void declareLocale(String field) {
        localeFields.add(field);
    }

    public DynamicObjectType declareEntry(String entryKey, Iterable<String> fields) {
        DynamicObjectType entryType = new DynamicObjectType(entryKey, this);
        entryTypes.put(entryKey, entryType);
        for (String field : fields) {
            fieldEntries.put(field, entryKey);
        }
        return entryType;
    }

    /** A sub-entry: an entry whose rows belong to a row of its parent entry. */
    public DynamicObjectType declareSubEntry(String entryKey, String parentEntry, Iterable<String> fields) {
        DynamicObjectType entryType = entryTypes.get(parentEntry).declareEntry(entryKey, fields);
        entryParents.put(entryKey, parentEntry);
        return entryType;
    }

    /** A multi-base-data field: a collection of rows whose {@code fbasedataid} is the referenced object. */
    public void declareMultiBaseData(String field, String targetEntity) {
        DynamicObjectType rowType = new DynamicObjectType(field);
        rowType.declareBaseData("fbasedataid", targetEntity);
        String entryKey = fieldEntries.get(field);
        (entryKey == null ? this : findEntry(entryKey)).entryTypes.put(field, rowType);
    }

    /** An entry or sub-entry type by its key, or null. */
    public DynamicObjectType findEntry(String entryKey) {
        if (entryTypes.containsKey(entryKey)) {
            return entryTypes.get(entryKey);
        }
        for (DynamicObjectType entryType : entryTypes.values()) {
            DynamicObjectType found = entryType.findEntry(entryKey);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The parent entry of a sub-entry, or null for an entry of the header. */
    public String getParentEntry(String entryKey) {
        return entryParents.get(entryKey);
    }

    /** The entity a base-data field refers to, or null for any other field. */
    public String getBaseDataTarget(String field) {
        return baseDataTargets.get(field);
    }

    public boolean isLocale(String field) {
        return localeFields.contains(field);
    }

    /** The entry that holds a field, or null for a header field. */
    public String getFieldEntry(String field) {
        return fieldEntries.get(field);
    }

    public Map<String, DynamicObjectType> getEntryTypes() {
        return entryTypes;
    }

    public void declareMaxLength(String field, int maxLength) {
        maxLengths.put(field, maxLength);
    }

    /** The property of a field; a text field with a declared maximum length is a {@link TextProp}. */
    public IDataEntityProperty findProperty(String field) {
        Integer maxLength = maxLengths.get(field);
        return maxLength == null ? () -> field : new TextProp(field, maxLength);
    }

    /** The primary key property: {@code id}. */
    public PrimaryKey getPrimaryKey() {
        return new PrimaryKey();
    }

    @Override
    public String toString() {
        return name;
    }

    /** Stand-in for the platform's primary key property. */
    public static class PrimaryKey implements IDataEntityProperty {

        @Override
        public String getName() {
            return "id";
        }

        public void setValueFast(Object dataEntity, Object value) {
            ((kd.bos.dataentity.entity.DynamicObject) dataEntity).set("id", value);
        }
    }

    private final Set<String> dateFields = new HashSet<>();

    public void declareDate(String field) {
        dateFields.add(field);
    }

    /** Whether a field holds a date (a text {@code yyyy-MM-dd} set to it becomes that date). */
    public boolean isDate(String field) {
        return dateFields.contains(field);
    }

    public void declareDefault(String field, Object value) {
        defaults.put(field, value);
    }

    /** The value a field starts with, or null. */
    public Object getDefault(String field) {
        return defaults.get(field);
    }

    /** The default values of the fields of this type (the header's, or this entry's). */
    public Map<String, Object> getDefaults() {
        Map<String, Object> own = new HashMap<>();
        defaults.forEach((field, value) -> {
            if (entry ? name.equals(fieldEntries.get(field)) : fieldEntries.get(field) == null) {
                own.put(field, value);
            }
        });
        return own;
    }
}
