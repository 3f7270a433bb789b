package kd.pccs.placs.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;

/**
 * Stand-in for the other application's task picker of a plan template. Choosing a template
 * ({@code plantemplate}) shows its tasks in {@code treeentryentity} through {@link #fillShowTask};
 * choosing a project ({@code project}) shows the project's plan tasks. Operation {@code confirm}
 * returns the selected rows as {@code entryRowList}, with the template as {@code billId}.
 */
public class PlanTemplateImportListPlugin extends AbstractFormPlugin {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        Object value = e.getChangeSet()[0].getNewValue();
        if (!"plantemplate".equals(name) && !"project".equals(name)) {
            return;
        }
        getModel().deleteEntryData("treeentryentity");
        if (value == null) {
            return;
        }
        if ("plantemplate".equals(name)) {
            DynamicObject template = BusinessDataServiceHelper.loadSingle(((DynamicObject) value).getPkValue(), MetaDataUtil.getEntityId(getAppId(), "plantemplate"));
            DynamicObjectCollection tasks = template.getDynamicObjectCollection("taskentry");
            Set<String> taskIdSet = new HashSet<>();
            tasks.forEach(task -> taskIdSet.add(String.valueOf(task.getPkValue())));
            if (fillShowTask(tasks.toArray(new DynamicObject[0]), taskIdSet) == null) {
                getView().showTipNotification(ResManager.loadKDString("所选计划没有任务。", "PlanTemplateImportListPlugin_0", "pccs-placs-formplugin"));
            }
        } else {
            Object projectId = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
            DynamicObject[] tasks = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(), "task"), "id,name,number,parent",
                    new QFilter[] {new QFilter("project", "=", projectId)}, "number");
            DynamicObjectCollection rows = getModel().getEntryEntity("treeentryentity");
            for (DynamicObject task : tasks) {
                DynamicObject row = rows.addNew();
                row.set("id", task.getPkValue());
                row.set("name", task.get("name"));
                row.set("number", task.get("number"));
                row.set("pid", task.getLong("parent"));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if (!"confirm".equals(e.getOperateKey())) {
            return;
        }
        int[] selectRows = this.<TreeEntryGrid>getControl("treeentryentity").getSelectRows();
        if (selectRows.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择要引入的任务。", "PlanTemplateImportListPlugin_1", "pccs-placs-formplugin"));
            return;
        }
        List<DynamicObject> entryRowList = new ArrayList<>();
        for (int row : selectRows) {
            entryRowList.add(getModel().getEntryEntity("treeentryentity").get(row));
        }
        HashMap<String, Object> result = new HashMap<>();
        result.put("entryRowList", entryRowList);
        DynamicObject template = (DynamicObject) getModel().getValue("plantemplate");
        result.put("billId", template == null ? null : template.getPkValue());
        getView().returnDataToParent(result);
        getView().close();
    }

    protected DynamicObjectCollection fillShowTask(DynamicObject[] showTasks, Set<String> taskIdSet) {
        return null;
    }

    protected String getAppId() {
        String formId = getView().getFormShowParameter().getFormId();
        return formId.substring(0, formId.indexOf('_'));
    }
}
