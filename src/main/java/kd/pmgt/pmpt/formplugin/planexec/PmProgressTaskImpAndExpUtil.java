/*
 * Extends the progress task import/export helper only in validation. Before the base checks run,
 * it adds a sheet-wide check that rejects repeated task codes and task names. Export layout and
 * import come unchanged from the base class, and the constructor stores the view in the inherited
 * field that base methods use.
 */
package kd.pmgt.pmpt.formplugin.planexec;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.service.metadata.export.ExportWriterFormat;
import kd.pccs.placs.business.utils.task.ProgressTaskImpAndExpUtil;

/**
 * 进度任务导入导出拓展类
 */
public class PmProgressTaskImpAndExpUtil extends ProgressTaskImpAndExpUtil {

    public PmProgressTaskImpAndExpUtil(IFormView view) {
        this.view = view;
    }

    @Override
    public int checkData(int index, DynamicObject entry, ExportWriterFormat format, int offset
            , JSONArray column, JSONArray errorMsg, Map<String, Object> dataMap, JSONArray datas) {

        // For each cell value, the maps keep the first row index where it occurs, and the whole
        // sheet is rescanned on every call.
        Map<String, Integer> numberContainer = new HashMap<>(16);
        Map<String, Integer> nameContainer = new HashMap<>(16);
        for (int i = 0 ; i < datas.size(); i++) {
            JSONArray array = (JSONArray)datas.get(i);
            for (int j = 0; j < array.size(); j++) {
                JSONObject jsonObject = array.getJSONObject(j);
                String columnKey = jsonObject.getString("columnKey");
                // Codes under "number" and "tasknumber" are pooled into one map, so a match across
                // the two columns is also a repeat.
                if ("number".equals(columnKey) || "tasknumber".equals(columnKey)) {
                    String cellValue = jsonObject.getString("cellValue");
                    if (!numberContainer.containsKey(cellValue)) {
                        numberContainer.put(jsonObject.getString("cellValue"), i);
                    } else {
                        // Only the row being validated can be flagged. If rows 0 and 3 share a
                        // code, index 3 gets the error and index 0 does not.
                        if (index == i) {
                            errorMsg.add(ResManager.loadKDString("任务编码重复，请输入不重复的任务编码。", "PmProgressTaskImpAndExpUtil_4", "pmgt-pmpt-formplugin"));
                            return super.checkData(index, entry, format, offset, column, errorMsg, dataMap, datas);
                        }
                    }
                } else if ("taskname".equals(columnKey)) {
                    String cellValue = jsonObject.getString("cellValue");
                    if (!nameContainer.containsKey(cellValue)) {
                        nameContainer.put(jsonObject.getString("cellValue"), i);
                    } else {
                        if (index == i) {
                            // After the first repeat found for this row, it returns at once, but
                            // it still goes through the base validation.
                            errorMsg.add(ResManager.loadKDString("任务名称重复，请输入不同的任务名称。", "PmProgressTaskImpAndExpUtil_5", "pmgt-pmpt-formplugin"));
                            return super.checkData(index, entry, format, offset, column, errorMsg, dataMap, datas);
                        }
                    }
                }
            }
        }
        // With no repeat for this row, the result is whatever the base validation returns.
        return super.checkData(index, entry, format, offset, column, errorMsg, dataMap, datas);
    }
}
