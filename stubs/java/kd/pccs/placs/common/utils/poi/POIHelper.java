package kd.pccs.placs.common.utils.poi;

import com.alibaba.fastjson.JSONArray;

/** Stand-in for the other application's Excel helper: it hands on to the product's own one. */
public class POIHelper {

    public static String exportExcel(String fileName, String sheetName, String[] header, String[] keys, String title,
                                     JSONArray data) {
        return kd.pmgt.pmbs.common.utils.poi.POIHelper.exportExcel(fileName, sheetName, header, keys, title, data);
    }
}
