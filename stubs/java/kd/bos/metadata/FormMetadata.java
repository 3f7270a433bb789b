package kd.bos.metadata;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in for the platform's form and entity metadata (the host's part), read from
 * {@code metadata/<id>.properties} on the classpath. Keys:
 * {@code type} (bill, base, list or form), {@code entity} (the stored entity a form edits, when it is
 * not the form's own id), {@code plugins} (class names), {@code basedata.<field>=<entity>},
 * {@code locale} (multi-language fields), {@code entry.<key>=<fields>}, {@code op.<key>=<what it does>}
 * and {@code mustinput} (fields a save refuses to store empty); {@code subentry.<key>=<parent entry>},
 * {@code multibasedata.<field>=<entity>}, {@code control.<key>=<control class>} and
 * {@code caption.<field>=<display name>}; an operation {@code newentry:<entry>} adds a row to the entry.
 * {@code entrystore.<entry>=<entity>} (or {@code entrystore.<form>.<entry>} for an entry key other forms use too): the entry's rows are also stored as that entity,
 * a row field under the entity's field that {@code entrystorefields.<entry>=<row field>:<entity field>,...} maps it to (others under their own names); {@code default.<field>}: the
 * value a new object or row starts with ({@code now} and {@code currentuser}: a new bill's, when it is made).
 * {@code text} (fields that keep their value as text), {@code date} (date fields), {@code hidden} (controls hidden when the form opens). Any other field is a plain value.
 * {@code table=<TABLE>} is the
 * platform table a saved object is also written to (column {@code FX} from field {@code x}), and
 * {@code table.<field>=<TABLE>} the table of a multi-base-data field's rows ({@code FENTRYID},
 * {@code FBASEDATAID}). {@code default.<field>=<value>}: a new object's value ({@code now}, {@code currentuser}, a decimal
 * such as {@code 1.0}, or text).
 */
public class FormMetadata {

    private static final Map<String, FormMetadata> CACHE = new ConcurrentHashMap<>();
    private static final Map<String, String> ENTRY_STORES = new ConcurrentHashMap<>();

    private final String id;
    private final Properties properties;
    private DynamicObjectType dataEntityType;

    private FormMetadata(String id, Properties properties) {
        this.id = id;
        this.properties = properties;
    }

    public static boolean exists(String id) {
        return CACHE.containsKey(id) || FormMetadata.class.getClassLoader().getResource(path(id)) != null;
    }

    public static FormMetadata get(String id) {
        return CACHE.computeIfAbsent(id, FormMetadata::read);
    }

    private static String path(String id) {
        return "metadata/" + id + ".properties";
    }

    private static FormMetadata read(String id) {
        try (InputStream in = FormMetadata.class.getClassLoader().getResourceAsStream(path(id))) {
            if (in == null) {
                throw new IllegalArgumentException("No metadata for " + id);
            }
            Properties properties = new Properties();
            properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String key : properties.stringPropertyNames()) {
                if (key.startsWith("entrystore.")) {
                    ENTRY_STORES.put(key.substring("entrystore.".length()), properties.getProperty(key).trim());
                }
            }
            return new FormMetadata(id, properties);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read metadata of " + id, e);
        }
    }

    public String getId() {
        return id;
    }

    public String getFormType() {
        return properties.getProperty("type", "form");
    }

    /** The stored entity behind this form: the form's own id unless {@code entity} names another. */
    public String getEntityId() {
        return properties.getProperty("entity", id);
    }

    public List<String> getPlugins() {
        return list("plugins");
    }

    public String getOperationType(String operateKey) {
        return properties.getProperty("op." + operateKey, "");
    }

    public List<String> getMustInputFields() {
        return list("mustinput");
    }

    /** The value of one key, or null. */
    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    /** The keys that start with a prefix, without it, and their values. */
    public Map<String, String> getProperties(String prefix) {
        Map<String, String> found = new TreeMap<>();
        for (String key : properties.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                found.put(key.substring(prefix.length()), properties.getProperty(key).trim());
            }
        }
        return found;
    }

    public synchronized DynamicObjectType getDataEntityType() {
        if (dataEntityType == null) {
            dataEntityType = new DynamicObjectType(getEntityId());
            if (!getEntityId().equals(id) && exists(getEntityId())) {
                declare(dataEntityType, get(getEntityId()).properties);
            }
            declare(dataEntityType, properties);
        }
        return dataEntityType;
    }

    private static void declare(DynamicObjectType type, Properties properties) {
        for (String key : properties.stringPropertyNames()) {
            String value = properties.getProperty(key).trim();
            if (key.startsWith("basedata.")) {
                type.declareBaseData(key.substring("basedata.".length()), value);
            } else if (key.startsWith("entry.") && !properties.containsKey("subentry." + key.substring("entry.".length()))) {
                type.declareEntry(key.substring("entry.".length()), split(value));
            } else if (key.startsWith("default.") && !value.matches("now|currentuser")) {
                type.declareDefault(key.substring("default.".length()), value.matches("-?\\d+") ? (Object) Long.valueOf(value)
                        : value.matches("-?\\d+\\.\\d+") ? new java.math.BigDecimal(value) : value.matches("true|false") ? (Object) Boolean.valueOf(value) : value);
            } else if (key.equals("locale")) {
                split(value).forEach(type::declareLocale);
            } else if (key.startsWith("maxlength.")) {
                type.declareMaxLength(key.substring("maxlength.".length()), Integer.parseInt(value));
            } else if (key.equals("text")) {
                split(value).forEach(type::declareText);
            } else if (key.equals("decimal")) {
                split(value).forEach(type::declareDecimal);
            } else if (key.equals("date")) {
                split(value).forEach(type::declareDate);
            }
        }
        for (String key : properties.stringPropertyNames()) {
            if (key.startsWith("subentry.")) {
                String entryKey = key.substring("subentry.".length());
                type.declareSubEntry(entryKey, properties.getProperty(key).trim(), split(properties.getProperty("entry." + entryKey, "")));
            }
        }
        for (String key : properties.stringPropertyNames()) {
            if (key.startsWith("multibasedata.")) {
                type.declareMultiBaseData(key.substring("multibasedata.".length()), properties.getProperty(key).trim());
            }
        }
    }

    /** The class a control of this form is made of ({@code control.<key>}), or null. */
    public String getControlType(String key) {
        return properties.getProperty("control." + key);
    }

    /** A field's display name ({@code caption.<field>}), or its key. */
    public String getCaption(String field) {
        return properties.getProperty("caption." + field, field);
    }

    /** The fields an entry holds, in their declared order. */
    public List<String> getEntryFields(String entryKey) {
        return list("entry." + entryKey);
    }

    /** The entries of this form, and the sub-entries of each ({@code subentry.<key>=<parent>}). */
    public List<String> getEntries(String parentEntry) {
        List<String> entries = new ArrayList<>();
        for (String key : properties.stringPropertyNames()) {
            if (key.startsWith("entry.") && Objects.equals(parentEntry, properties.getProperty("sub" + key))) {
                entries.add(key.substring("entry.".length()));
            }
        }
        Collections.sort(entries);
        return entries;
    }

    /** A key's comma-separated values. */
    public List<String> getList(String key) {
        return list(key);
    }

    private List<String> list(String key) {
        return split(properties.getProperty(key, ""));
    }

    private static List<String> split(String value) {
        if (value.trim().isEmpty()) {
            return Collections.emptyList();
        }
        List<String> items = new ArrayList<>();
        for (String item : Arrays.asList(value.split(","))) {
            items.add(item.trim());
        }
        return items;
    }

    /** The entity an entry's rows are also stored as ({@code entrystore.<entry>}), or null. */
    public static String getEntryStore(String entryKey) {
        return ENTRY_STORES.get(entryKey);
    }

    /** The values a new object starts with ({@code default.<field>=<value>}). */
    public Map<String, String> getDefaults() {
        Map<String, String> defaults = new java.util.LinkedHashMap<>();
        for (String key : properties.stringPropertyNames()) {
            if (key.startsWith("default.")) {
                defaults.put(key.substring("default.".length()), properties.getProperty(key).trim());
            }
        }
        return defaults;
    }

    /** The pages of a tab container ({@code pages.<tab>=<page>,...}), the first shown at first; or null. */
    public String getTabPages(String tabKey) {
        return properties.getProperty("pages." + tabKey);
    }
}
