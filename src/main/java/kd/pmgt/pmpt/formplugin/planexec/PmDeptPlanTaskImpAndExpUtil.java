/*
 * Extends the department plan task import/export helper with two pieces. checkData rejects task
 * codes and task names that repeat across the whole import sheet, then always hands over to the
 * base validation. loadExportFormat builds the template layout from the entity's export writer
 * metadata. It puts task number, task name and a synthetic parent-name column first, hides
 * columns, drops the document sub-entries and returns only the entry format. The constructor
 * stores the view in the inherited field that base methods use.
 */
package kd.pmgt.pmpt.formplugin.planexec;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.service.metadata.export.ExportWriterFormat;
import kd.pccs.placs.business.utils.task.DeptPlanTaskImpAndExpUtil;

/**
 * 部门计划任务导入导出拓展类
 */
public class PmDeptPlanTaskImpAndExpUtil extends DeptPlanTaskImpAndExpUtil {

    public PmDeptPlanTaskImpAndExpUtil(IFormView view) {
        this.view = view;
    }

    @Override
    public int checkData(int index, DynamicObject entry, ExportWriterFormat format, int offset, JSONArray column, JSONArray errorMsg, Map<String, Object> dataMap, JSONArray datas) {
        // Each map holds a cell value and the first row index where it occurs. Every call rescans
        // all rows, and only the row being validated can be flagged. With rows 0 and 2 both coded
        // "T1", checking index 2 hits the repeat at i=2 and adds the error, while checking index 0
        // records "T1" at i=0 and adds nothing. Because HashMap accepts a null key, two rows with
        // no cell value also count as repeats.
        Map<String, Integer> numberContainer = new HashMap<>(16);
        Map<String, Integer> nameContainer = new HashMap<>(16);
        for (int i = 0 ; i < datas.size(); i++) {
            JSONArray array = (JSONArray)datas.get(i);
            for (int j = 0; j < array.size(); j++) {
                JSONObject jsonObject = array.getJSONObject(j);
                String columnKey = jsonObject.getString("columnKey");
                // Values from the "number" and "tasknumber" columns share one map, so the same
                // code under either column counts as a repeat.
                if ("number".equals(columnKey) || "tasknumber".equals(columnKey)) {
                    String cellValue = jsonObject.getString("cellValue");
                    if (!numberContainer.containsKey(cellValue)) {
                        numberContainer.put(jsonObject.getString("cellValue"), i);
                    } else {
                        if (index == i) {
                            errorMsg.add(ResManager.loadKDString("任务编码重复，请输入不重复的任务编码。", "PmDeptPlanTaskImpAndExpUtil_6", "pmgt-pmpt-formplugin"));
                            // It stops at the first repeat found for this row, but the base checks
                            // still run and may add more messages to errorMsg.
                            return super.checkData(index, entry, format, offset, column, errorMsg, dataMap, datas);
                        }
                    }
                } else if ("tasknametx".equals(columnKey)) {
                    String cellValue = jsonObject.getString("cellValue");
                    if (!nameContainer.containsKey(cellValue)) {
                        nameContainer.put(jsonObject.getString("cellValue"), i);
                    } else {
                        if (index == i) {
                            errorMsg.add(ResManager.loadKDString("任务名称重复，请输入不同的任务名称。", "PmDeptPlanTaskImpAndExpUtil_7", "pmgt-pmpt-formplugin"));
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
        MetadataService metaService = (MetadataService) ServiceFactory.getService(MetadataService.class);
        // The metadata service returns the export writer formats as a JSON string. The first
        // parsed element is treated as the root, and the entry format is looked up among its
        // children by the entry key.
        String exportWriterFormat = metaService.getExportWriter(this.getEntityNumber(), 0L, null, null);
        List<ExportWriterFormat> list = JSONObject.parseArray(exportWriterFormat, ExportWriterFormat.class);
        ExportWriterFormat root = list.get(0);
        ExportWriterFormat entryFormat = null;
        for (ExportWriterFormat form : root.next) {
            if (form.name.equals(this.getEntryKey())) {
                entryFormat = form;
                break;
            }
        }
        // If no child matches the entry key, null is returned and no layout change is made.
        if (entryFormat != null) {
            // 任务编码、任务名称置于前两列
            entryFormat.fields.remove("tasknametx");
            entryFormat.fields.remove("tasknumber");
            entryFormat.fields.add(0, "tasknumber");
            entryFormat.fields.add(1, "tasknametx");
            // This records tasknametx as the name field in the inherited params map.
            params.put("name", "tasknametx");
            // 上级名称字段
            entryFormat.fields.add(2, "parent");
            Map<String, Object> parentMap = new HashMap<>();
            parentMap.put("InputType", "multilang");
            parentMap.put("MustInput", "false");
            parentMap.put("DisplayName", ResManager.loadKDString("上级名称", "PmDeptPlanTaskImpAndExpUtil_2", "pmgt-pmpt-formplugin"));
            parentMap.put("DataKey", ((Map)entryFormat.properties.get("tasknametx")).get("DataKey"));
            parentMap.put("propName", "parent");
            entryFormat.properties.put("parent", parentMap);

            // The flex column, header label and type description for "parent" are each one-element
            // lists, giving a single column titled with the parent-name text and described as
            // text.
            List<String> list1 = new ArrayList<>(1);
            list1.add("parent");
            entryFormat.flexColumn.put("parent", list1);
            List<String> list2 = new ArrayList<>(1);
            list2.add(ResManager.loadKDString("上级名称", "PmDeptPlanTaskImpAndExpUtil_2", "pmgt-pmpt-formplugin"));
            entryFormat.flexColumnDisplay.put("parent", list2);
            List<String> list3 = new ArrayList<>(1);
            list3.add(ResManager.loadKDString("文本", "PmDeptPlanTaskImpAndExpUtil_3", "pmgt-pmpt-formplugin"));
            entryFormat.flexColumnDesc.put("parent", list3);

            // 隐藏列
            columnHidden(entryFormat);
            // 移除任务引用文件和任务结果文件子分录
            List<ExportWriterFormat> filter = new ArrayList<>();
            // Referenced-document and result-document sub-entries are collected first and removed
            // after the loop, so the list is not changed while it is being iterated.
            for (ExportWriterFormat subForm : entryFormat.next) {
                if (subForm.name.equals("taskreferdocentry")
                        || subForm.name.equals("taskresultdocentry")) {
                    filter.add(subForm);
                }
            }
            if (filter != null) {
                entryFormat.next.removeAll(filter);
            }
            // 设置非必录字段
            updateMustInputFieds(entryFormat);
            // resdepttx is moved to just after respersontx; if respersontx is absent, indexOf
            // gives -1 and resdepttx goes to index 0.
            entryFormat.fields.remove("resdepttx");
            int index = entryFormat.fields.indexOf("respersontx");
            entryFormat.fields.add(index + 1, "resdepttx");
            updateMulBasedataTips(entryFormat);
        }
        return entryFormat;
    }
}
