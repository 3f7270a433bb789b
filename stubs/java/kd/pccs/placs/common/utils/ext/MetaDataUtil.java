package kd.pccs.placs.common.utils.ext;

/** Stand-in for the other application's metadata utility: an entity's id within an app. */
public class MetaDataUtil {

    public static String getEntityId(String appId, String shortKey) {
        return appId + "_" + shortKey;
    }
}
