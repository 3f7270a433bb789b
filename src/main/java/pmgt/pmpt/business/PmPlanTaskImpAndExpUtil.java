/*
 * Adds a duplicate task number check to each imported row and reorders the export columns, both on
 * top of the base task import and export.
 */
package pmgt.pmpt.business;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.service.metadata.export.ExportWriterFormat;
import kd.pccs.placs.business.utils.task.PlanTaskImpAndExpUtil;

/**
 * 总计划、专项计划任务导入导出拓展类
 */
public class PmPlanTaskImpAndExpUtil extends PlanTaskImpAndExpUtil {

    public PmPlanTaskImpAndExpUtil(IFormView view) {
        this.view = view;
    }

    @Override
    public int checkData(int index, DynamicObject entry, ExportWriterFormat format, int offset
            , JSONArray column, JSONArray errorMsg, Map<String, Object> dataMap, JSONArray datas) {
        // The numbers of all rows before this one are gathered afresh on each call. Each row is an
        // array of cells carrying columnKey and cellValue.
        Set<String> numbers = new HashSet<>(16);
        for (int i = 0; i < index; i++) {
            for (Object cell : datas.getJSONArray(i)) {
                if ("number".equals(((JSONObject) cell).getString("columnKey"))) {
                    numbers.add(((JSONObject) cell).getString("cellValue"));
                }
            }
        }
        Object number = dataMap.get("number");
        // Numbers are compared as text. For rows numbered 1.1, 1.2, 1.1, only the third gets the
        // error, never the first use.
        if (number != null && numbers.contains(number.toString())) {
            errorMsg.add(ResManager.loadKDString("任务编码重复，请输入不重复的任务编码。", "PmPlanTaskImpAndExpUtil_1", "pmgt-pmpt-formplugin"));
        }
        // The base checks still run and add their own messages to the same list.
        return super.checkData(index, entry, format, offset, column, errorMsg, dataMap, datas);
    }

    @Override
    public ExportWriterFormat loadExportFormat() {
        ExportWriterFormat entryFormat = super.loadExportFormat();
        if (entryFormat != null) {
            // 任务编码、任务名称、上级名称置于前三列
            entryFormat.fields.remove("name");
            entryFormat.fields.remove("number");
            entryFormat.fields.add(0, "number");
            entryFormat.fields.add(1, "name");
            entryFormat.fields.add(2, "parent");
        }
        return entryFormat;
    }
}
