package kd.pccs.placs.common.utils.ext;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.metadata.FormMetadata;

/** Stand-in for the other application's metadata utility: an entity's id within an app. */
public class MetaDataUtil {

    public static String getEntityId(String appId, String shortKey) {
        return appId + "_" + shortKey;
    }

    public static DynamicObjectType getDT(String appId, String shortKey) {
        return FormMetadata.get(getEntityId(appId, shortKey)).getDataEntityType();
    }

    public static DynamicObjectType getEntryDT(String appId, String shortKey, String entryKey) {
        return getDT(appId, shortKey).findEntry(entryKey);
    }

    public static DynamicObjectType getSubEntryDT(String appId, String shortKey, String entryKey, String subEntryKey) {
        return getDT(appId, shortKey).findEntry(entryKey).findEntry(subEntryKey);
    }
}
