/*
 * The format is built from the in-memory form metadata alone: the template id, form id and entry
 * key arguments go unused, and the id and pid fields of entries are left out.
 */
package kd.bos.service.metadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.metadata.FormMetadata;
import kd.bos.service.metadata.export.ExportWriterFormat;

/** Stand-in for the platform's metadata service: an entity's import/export format, built from its metadata. */
public class MetadataService {

    /** A JSON list whose one element is the entity's format, with its entries and sub-entries in {@code next}. */
    public String getExportWriter(String entityNumber, long templateId, String formId, String entryKey) {
        FormMetadata metadata = FormMetadata.get(entityNumber);
        ExportWriterFormat root = new ExportWriterFormat();
        root.name = entityNumber;
        root.next = entries(metadata, null);
        List<ExportWriterFormat> list = new ArrayList<>();
        list.add(root);
        return JSON.toJSONString(list);
    }

    private static List<ExportWriterFormat> entries(FormMetadata metadata, String parentEntry) {
        DynamicObjectType type = metadata.getDataEntityType();
        List<ExportWriterFormat> formats = new ArrayList<>();
        for (String entryKey : metadata.getEntries(parentEntry)) {
            ExportWriterFormat format = new ExportWriterFormat();
            format.name = entryKey;
            for (String field : metadata.getEntryFields(entryKey)) {
                if (field.equals("id") || field.equals("pid")) {
                    continue;
                }
                DynamicObjectType multi = type.findEntry(field);
                String target = multi != null ? multi.getBaseDataTarget("fbasedataid") : type.getBaseDataTarget(field);
                Map<String, Object> property = new HashMap<>();
                property.put("DisplayName", metadata.getCaption(field));
                property.put("DataKey", field);
                property.put("propName", field);
                property.put("InputType", multi != null ? "mulbasedata" : target != null ? "basedata" : type.isLocale(field) ? "multilang" : "text");
                property.put("MustInput", String.valueOf(metadata.getMustInputFields().contains(field)));
                if (target != null) {
                    property.put("EntityId", target);
                }
                format.fields.add(field);
                format.properties.put(field, property);
            }
            format.next = entries(metadata, entryKey);
            formats.add(format);
        }
        return formats;
    }
}
