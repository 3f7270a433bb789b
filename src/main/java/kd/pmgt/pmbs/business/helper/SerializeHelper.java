/*
 * Serializes any object to JSON from its fields, not its getters, through fastjson2.
 */
package kd.pmgt.pmbs.business.helper;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONWriter;

public class SerializeHelper {

    public static String serialize(Object obj) {
        return JSON.toJSONString(obj, JSONWriter.Feature.FieldBased);
    }
}
