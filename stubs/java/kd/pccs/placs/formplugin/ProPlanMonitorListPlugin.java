package kd.pccs.placs.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.ComboItem;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pccs.placs.common.utils.permission.PermServiceHelper;

/**
 * Stand-in for the other application's project-plan monitor base: the project combo of the filter
 * container, the parse of project conditions given by name, the task ids of the project's plans and
 * the per-task check of the remaining conditions.
 */
public class ProPlanMonitorListPlugin extends AbstractListPlugin implements HyperLinkClickListener {

    private static final String PROJECT_ID = "project.id";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeEntryGrid grid = getControl("taskentity");
        grid.addHyperClickListener(this);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
    }

    public String getAppId() {
        return getView().getFormShowParameter().getAppId();
    }

    /**
     * The project combo lists the projects of the orgs the user may view, the org combo those orgs;
     * the project ids are kept in the page cache.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        String userId = String.valueOf(RequestContext.get().getCurrUserId());
        List<Long> orgList = PermServiceHelper.getAllPermOrgsByOperate("15", userId, getAppId(), getView().getEntityId(), "view");
        List<ComboItem> items = buildProComboItems(orgList, userId);
        for (FilterColumn column : args.getCommonFilterColumns()) {
            if (PROJECT_ID.equals(column.getFieldName())) {
                ((CommonFilterColumn) column).setComboItems(items);
            } else if (("project." + setProjectBizOrgFileName() + ".id").equals(column.getFieldName())) {
                ((CommonFilterColumn) column).setComboItems(loadProComboItems(BusinessDataServiceHelper.load("bos_org", "id,name",
                        new QFilter[]{new QFilter("id", "in", orgList)})));
            }
        }
        getPageCache().put("projectitem", JSON.toJSONString(items.stream().map(ComboItem::getValue).collect(Collectors.toList())));
    }

    public List<ComboItem> buildProComboItems(List<Long> orgList, String userId) {
        return new ArrayList<>();
    }

    protected List<ComboItem> loadProComboItems(DynamicObject[] projects) {
        List<ComboItem> items = new ArrayList<>(projects.length);
        for (DynamicObject project : projects) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(project.getString("name")));
            item.setValue(String.valueOf(project.getPkValue()));
            items.add(item);
        }
        return items;
    }

    protected String setProjectFileName() {
        return "project.pmascreateorg.id";
    }

    protected String setProjectBizOrgFileName() {
        return "pmascreateorg";
    }

    /** A project condition given by name or number still has to become one on the project id. */
    protected boolean isNeedParse(List<QFilter> filters) {
        return filters != null && filters.stream().anyMatch(f -> isProjectText(f.getProperty()));
    }

    /** Replaces each project condition by name or number with one on the ids of the projects it matches. */
    protected void doParse(List<QFilter> filters) {
        for (int i = 0; i < filters.size(); i++) {
            QFilter filter = filters.get(i);
            if (isProjectText(filter.getProperty())) {
                DynamicObject[] projects = BusinessDataServiceHelper.load("bd_project", "id", new QFilter[]{
                        new QFilter(filter.getProperty().substring("project.".length()), filter.getCp(), filter.getValue())});
                List<Long> ids = new ArrayList<>(projects.length);
                for (DynamicObject project : projects) {
                    ids.add((Long) project.getPkValue());
                }
                filters.set(i, new QFilter(PROJECT_ID, "in", ids));
            }
        }
    }

    private static boolean isProjectText(String property) {
        return "project.name".equals(property) || "project.number".equals(property) || "project.fullname".equals(property);
    }

    /** The plan query keeps the conditions it was given; a subclass may narrow it. */
    protected void modifyPlanFilter(List<QFilter> filters, List<QFilter> planFilters) {
    }

    /** The task ids of the plans' task entries: a plan's entry row has the id of its task. */
    protected void getAllTaskByProjectPlans(DynamicObject[] plans, Set<String> allTaskids, boolean isExistMainMajor) {
        for (DynamicObject plan : plans) {
            for (DynamicObject entry : plan.getDynamicObjectCollection("taskentity")) {
                allTaskids.add(String.valueOf(entry.getPkValue()));
            }
        }
    }

    /** A task is shown when it meets every remaining condition and the subclass's own check. */
    protected boolean judgeTaskIsShow(DynamicObject task, Map<String, QFilter> taskFilterMap) {
        for (QFilter filter : taskFilterMap.values()) {
            if (!filter.test(task)) {
                return false;
            }
        }
        return busiTaskFilter(task, taskFilterMap);
    }

    protected boolean busiTaskFilter(DynamicObject task, Map<String, QFilter> taskFilterMap) {
        return true;
    }

    protected void putProjectNameToJson(JSONObject obj, DynamicObject task) {
        DynamicObject project = task.getDynamicObject("project");
        obj.put("project", project == null ? null : project.getString("name"));
    }
}
