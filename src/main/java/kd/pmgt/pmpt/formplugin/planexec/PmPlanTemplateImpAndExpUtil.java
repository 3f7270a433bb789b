/*
 * Extends the plan template import/export helper. It hides four columns and adds the same
 * sheet-wide repeat check on task codes and task names, with the name column keyed "taskname". It
 * also reorders the base export layout so task number, task name and parent lead. The constructor
 * stores the view in the inherited field that base methods use.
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
import kd.pccs.placs.business.utils.task.PlanTemplateImpAndExpUtil;

/**
 * 计划模板导入导出拓展类
 */
public class PmPlanTemplateImpAndExpUtil extends PlanTemplateImpAndExpUtil {

    public PmPlanTemplateImpAndExpUtil(IFormView view) {
        this.view = view;
    }

    @Override
    protected String[] getHiddenColumnKey() {
        return new String[]{"disable", "isleaf", "achievementnode", "pretaskid"};
    }

    @Override
    public int checkData(int index, DynamicObject entry, ExportWriterFormat format, int offset
            , JSONArray column, JSONArray errorMsg, Map<String, Object> dataMap, JSONArray datas) {

        // Maps hold the first row index for each cell value. A row gets the error only when an
        // earlier row already has its value: with rows 1 and 4 both named "Design", checking index
        // 4 is flagged and checking index 1 is not.
        Map<String, Integer> numberContainer = new HashMap<>(16);
        Map<String, Integer> nameContainer = new HashMap<>(16);
        for (int i = 0 ; i < datas.size(); i++) {
            JSONArray array = (JSONArray)datas.get(i);
            for (int j = 0; j < array.size(); j++) {
                JSONObject jsonObject = array.getJSONObject(j);
                String columnKey = jsonObject.getString("columnKey");
                // The "number" and "tasknumber" columns share one map, so one code appearing under
                // both counts as a repeat.
                if ("number".equals(columnKey) || "tasknumber".equals(columnKey)) {
                    String cellValue = jsonObject.getString("cellValue");
                    if (!numberContainer.containsKey(cellValue)) {
                        numberContainer.put(jsonObject.getString("cellValue"), i);
                    } else {
                        if (index == i) {
                            errorMsg.add(ResManager.loadKDString("任务编码重复，请输入不重复的任务编码。", "PmPlanTemplateImpAndExpUtil_6", "pmgt-pmpt-formplugin"));
                            // It stops at the first repeat for this row, and the base validation
                            // still runs afterwards.
                            return super.checkData(index, entry, format, offset, column, errorMsg, dataMap, datas);
                        }
                    }
                } else if ("taskname".equals(columnKey)) {
                    String cellValue = jsonObject.getString("cellValue");
                    if (!nameContainer.containsKey(cellValue)) {
                        nameContainer.put(jsonObject.getString("cellValue"), i);
                    } else {
                        if (index == i) {
                            errorMsg.add(ResManager.loadKDString("任务名称重复，请输入不同的任务名称。", "PmPlanTemplateImpAndExpUtil_7", "pmgt-pmpt-formplugin"));
                            return super.checkData(index, entry, format, offset, column, errorMsg, dataMap, datas);
                        }
                    }
                }
            }
        }

        return super.checkData(index, entry, format, offset, column, errorMsg, dataMap, datas);
    }

    @Override
    public ExportWriterFormat loadExportFormat() {
        // The layout comes from the base class, so all its other column handling stays as it is.
        ExportWriterFormat entryFormat = super.loadExportFormat();
        if (entryFormat != null) {
            // 任务编码、任务名称、上级名称置于前三列
            entryFormat.fields.remove("taskname");
            entryFormat.fields.remove("tasknumber");
            entryFormat.fields.add(0, "tasknumber");
            entryFormat.fields.add(1, "taskname");
            entryFormat.fields.add(2, "parent");
        }
        return entryFormat;
    }
}
