package kd.pccs.placs.formplugin;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Stand-in for the other application's department-plan monitor base: the app of the form, the
 * project column of an export and the tree's level column.
 */
public class FuncPlanMonitorListPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
    }

    public String getAppId() {
        return getView().getFormShowParameter().getAppId();
    }

    /** Puts the name of the task's project (field {@code projectField}) under {@code key}. */
    protected void projectNameToJson(JSONObject obj, DynamicObject task, String key, String projectField) {
        DynamicObject project = task.getDynamicObject(projectField);
        obj.put(key, project == null ? null : project.getString("name"));
    }

    /** The tree shows its rows by parent, so the plan's level number column is hidden. */
    protected void hideLevelNum() {
        getView().setVisible(false, "level");
    }
}
