package kd.bos.dataentity.resource;

/** Stand-in for the platform's resource manager: a text is returned as it is given. */
public class ResManager {

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return text;
    }

    public static String loadKDStringExt(String text, String resourceId, String project, Object... args) {
        return text;
    }

    public static String loadKDStringExt(String text, String resourceId, String project) {
        return text;
    }
}
