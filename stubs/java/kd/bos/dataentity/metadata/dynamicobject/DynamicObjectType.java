package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the platform's entity type: its name and what the metadata declares of it. A form's
 * header type and its entry types share one set of declarations, as field names are unique in a form.
 */
public class DynamicObjectType {

    private final String name;
    private final Map<String, String> baseDataTargets;
    private final Set<String> localeFields;
    private final Map<String, String> fieldEntries;
    private final Map<String, DynamicObjectType> multiBaseDataTypes;
    private final Map<String, DynamicObjectType> entryTypes = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
        this.baseDataTargets = new HashMap<>();
        this.localeFields = new HashSet<>();
        this.fieldEntries = new HashMap<>();
        this.multiBaseDataTypes = new HashMap<>();
    }

    private DynamicObjectType(String name, DynamicObjectType parent) {
        this.name = name;
        this.baseDataTargets = parent.baseDataTargets;
        this.localeFields = parent.localeFields;
        this.fieldEntries = parent.fieldEntries;
        this.multiBaseDataTypes = parent.multiBaseDataTypes;
    }

    public String getName() {
        return name;
    }

    public void declareBaseData(String field, String targetEntity) {
        baseDataTargets.put(field, targetEntity);
    }

    /** A multi-base-data field: its rows hold the referenced object under {@code fbasedataid}. */
    public void declareMultiBaseData(String field, String targetEntity) {
        DynamicObjectType rowType = new DynamicObjectType(field);
        rowType.declareBaseData("fbasedataid", targetEntity);
        multiBaseDataTypes.put(field, rowType);
    }

    /** The row type of a multi-base-data field, or null for any other field. */
    public DynamicObjectType getMultiBaseDataType(String field) {
        return multiBaseDataTypes.get(field);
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
}
