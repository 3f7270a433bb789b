/*
 * The app id that names each entity here is the form id's text before its first underscore. The
 * taskreport operation and its close callback share that key, and the list refreshes after any
 * close of that form, whether or not the report completes the task. The filter hooks, the project
 * combo builder and updateRelateTaskData have empty bodies here. filterLatestTask groups rows by
 * source task, or by the task itself when it has none, and keeps the row with the highest id.
 */
package kd.pccs.placs.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;

/**
 * Stand-in for the other application's task report list plug-in: the list of latest tasks a user
 * reports on. Operation {@code taskreport} opens a new report on the focused task, as its responsible
 * person or sharer (person 1) or co-worker (person 2), and refuses anyone else; when that report
 * comes back completing the task, {@code updateRelateTaskData} carries the completion on.
 */
public class TaskReportListPlugin extends AbstractListPlugin {

    private static final String REPORT_CALLBACK = "taskreport";

    protected String getAppId() {
        String formId = getView().getFormShowParameter().getFormId();
        return formId.substring(0, formId.indexOf('_'));
    }

    protected String getProjectOrg() {
        return "project.org";
    }

    protected String setProjectBizOrgFileName() {
        return "org";
    }

    public List<ComboItem> buildProComboItems(List<Long> orgList, String userId) {
        return new ArrayList<>();
    }

    protected List<ComboItem> buildMajorTypeCombo() {
        return comboItems(BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(), "majortype"), "id,name",
                new QFilter[] {new QFilter("enable", "=", "1")}, "id"));
    }

    private static List<ComboItem> comboItems(DynamicObject[] objs) {
        List<ComboItem> items = new ArrayList<>();
        for (DynamicObject obj : objs) {
            ComboItem item = new ComboItem();
            item.setId(String.valueOf(obj.getPkValue()));
            item.setValue(String.valueOf(obj.getPkValue()));
            item.setCaption(new LocaleString(obj.getString("name")));
            items.add(item);
        }
        return items;
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    @Override
    public void setFilter(SetFilterEvent e) {
    }

    protected void firstSetFilters(SetFilterEvent e) {
    }

    /** Keeps, of the tasks given, the newest version of each source task. */
    protected void filterLatestTask(DynamicObject[] tasks, List<Object> taskIds) {
        Map<Object, DynamicObject> newest = new LinkedHashMap<>();
        for (DynamicObject task : tasks) {
            DynamicObject source = task.getDynamicObject("sourcetask");
            Object key = source == null ? task.getPkValue() : source.getPkValue();
            DynamicObject kept = newest.get(key);
            if (kept == null || task.getLong("id") > kept.getLong("id")) {
                newest.put(key, task);
            }
        }
        for (DynamicObject task : newest.values()) {
            taskIds.add(task.getPkValue());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (REPORT_CALLBACK.equals(((FormOperate) args.getSource()).getOperateKey())) {
            Object taskId = ((IListView) getView()).getFocusRowPkId();
            if (taskId == null) {
                getView().showTipNotification(ResManager.loadKDString("请选择要汇报的任务。", "TaskReportListPlugin_0", "pccs-placs-formplugin"));
                args.setCancel(true);
                return;
            }
            DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, MetaDataUtil.getEntityId(getAppId(), "task"));
            String userId = RequestContext.get().getUserId();
            int person;
            if (userId.equals(idOf(task.getDynamicObject("responsibleperson"))) || userId.equals(idOf(task.getDynamicObject("sharer")))) {
                person = 1;
            } else if (task.getDynamicObjectCollection("multicooperationperson").stream()
                    .anyMatch(row -> userId.equals(idOf(row.getDynamicObject("fbasedataid"))))) {
                person = 2;
            } else {
                getView().showMessage(ResManager.loadKDString("只有任务的责任人、协办人和共享人，才能汇报该任务。", "TaskReportListPlugin_1", "pccs-placs-formplugin"));
                args.setCancel(true);
                return;
            }
            Map<String, Object> map = new HashMap<>();
            map.put("formId", MetaDataUtil.getEntityId(getAppId(), "taskreport"));
            map.put("taskId", taskId);
            map.put("person", person);
            map.put("addreport", Boolean.TRUE);
            FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
            parameter.setCloseCallBack(new CloseCallBack(this, REPORT_CALLBACK));
            getView().showForm(parameter);
        }
    }

    private static String idOf(DynamicObject obj) {
        return obj == null ? null : String.valueOf(obj.getPkValue());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if (REPORT_CALLBACK.equals(e.getActionId()) && e.getReturnData() instanceof Map
                && Boolean.TRUE.equals(((Map<?, ?>) e.getReturnData()).get("complete"))) {
            updateRelateTaskData(BusinessDataServiceHelper.loadSingle(((Map<?, ?>) e.getReturnData()).get("taskId"),
                    MetaDataUtil.getEntityId(getAppId(), "task")));
        }
        if (REPORT_CALLBACK.equals(e.getActionId())) {
            ((ListView) getView()).refresh();
        }
    }

    protected void updateRelateTaskData(DynamicObject task) {
    }
}
