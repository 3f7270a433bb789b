/*
 * Parses numeric strings to Longs in order, trimming each, so " 42 " becomes 42; non-numeric text
 * throws NumberFormatException.
 */
package kd.pmgt.pmbs.common.utils;

/**
 * 字符串工具
 */
public class StringUtils {

    public static Long[] stringArrToLongArr(String[] values) {
        Long[] longs = new Long[values.length];
        for (int i = 0; i < values.length; i++) {
            longs[i] = Long.valueOf(values[i].trim());
        }
        return longs;
    }
}
