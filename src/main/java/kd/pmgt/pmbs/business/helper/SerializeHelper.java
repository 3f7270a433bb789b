package kd.pmgt.pmbs.business.helper;

public class SerializeHelper {

    public static String serialize(Object obj) {
        return String.valueOf(obj);
    }
}
