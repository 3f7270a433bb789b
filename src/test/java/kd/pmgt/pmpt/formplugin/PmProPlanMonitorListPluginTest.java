/*
 * Drives the project plan monitor list, opened as a child of a portal or report-bill form, to
 * check filtering into a task tree, row links, the Gantt handoff, Excel export, the project picker
 * and project presetting from the parent. `saveRecords` makes the current user, grants that user
 * view permission on tasks in one organization, and saves two projects in that organization plus
 * one outside it. It then saves dated tasks and publishes a master plan for each project whose
 * rows are copies of those tasks. `open` builds the parent view and returns the list shown from
 * it; `task`, `plan` and `save` build the stored data.
 */
package kd.pmgt.pmpt.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import com.alibaba.fastjson.JSONObject;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.metadata.FormMetadata;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.EntityStore;

class PmProPlanMonitorListPluginTest {

    /**
     * Gives tasks a rising `taskseq`; it is static and `saveRecords` never resets it, so values
     * keep rising across the tests.
     */
    private static int seq;
    private Object tower;
    private Object park;
    private Object foundation;
    private Object piling;
    private Object slab;
    private Object permit;
    private Object main;
    private Object assigned;

    @BeforeEach
    void saveRecords() throws Exception {
        EntityStore.clear();
        Object user = save("bos_user", "number", "u1", "name", "Zhang");
        // The user id is made current so that the permission row and the co-operation person below
        // refer to the viewing user.
        RequestContext.get().setUserId(user.toString());
        Object org = save("bos_org", "number", "C1", "name", "Builder Co");
        save("perm_userperm", "user", user, "org", org, "entity", "pmpt_task", "permitem", "view");
        tower = save("bd_project", "name", "Office tower", "pmascreateorg", org, "status", "C", "enable", "1", "isleaf", true);
        park = save("bd_project", "name", "Car park", "pmascreateorg", org, "status", "C", "enable", "1", "isleaf", true);
        // This project has no creating organization, so the user's permission, which is scoped to
        // `Builder Co`, does not cover it; the picker test counts only the other two projects.
        save("bd_project", "name", "Other org's", "status", "C", "enable", "1", "isleaf", true);
        main = save("pmpt_majortype", "number", "MAINPLAN_S", "name", "Master plan", "plantype", "MAINPLAN");
        assigned = save("pmpt_plantype", "number", "ASSIGNTASK_S", "name", "Assigned task");
        // Foundation is the parent of Piling and Slab, and Slab's predecessor is Piling. Permit
        // belongs to the assigned-task plan type and is in no master plan, yet it still appears
        // under the tower filter.
        foundation = task("Foundation", tower, null, "2026-03-02", "2026-03-20", "UNCOMPLETE", "meetassigncount", 2L, "riskcolor", "yellow");
        // Planned to end 03-06 but really ended 03-09. The export cell checked later holds 3, the
        // gap between those two dates.
        piling = task("Piling", tower, foundation, "2026-03-02", "2026-03-06", "OVERDUECOMPLETE", "realendtime", day("2026-03-09"));
        slab = task("Slab", tower, foundation, "2026-03-09", "2026-03-18", "UNCOMPLETE", "pretask", piling, "riskcolor", "red");
        permit = task("Permit", tower, null, "2026-03-01", "2026-03-03", "ONTIMECOMPLETE", "belongplantype", assigned);
        Object ramp = task("Ramp", park, null, "2026-03-01", "2026-03-10", "UNCOMPLETE");
        plan(tower, main, foundation, piling, slab);
        plan(park, main, ramp);
        // The stored task is loaded into a model before the field is set, so its other values
        // survive when it is saved again; export column 22 then shows the user's name.
        FormDataModel pilingModel = new FormDataModel(FormMetadata.get("pmpt_task").getDataEntityType());
        pilingModel.load(piling);
        pilingModel.setValue("multicooperationperson", user.toString());
        EntityStore.save(pilingModel.getDataEntity());
    }

    @Test
    void projectFilterListsThePlansLatestTasksAsATree() {
        ListView view = open("bos_portal");
        // Before a project is chosen, the list is empty.
        assertEquals(0, view.getModel().getEntryRowCount("taskentity"));

        view.setFilterValue("project.id", Collections.singletonList(tower.toString()));
        DynamicObjectCollection rows = view.getModel().getEntryEntity("taskentity");
        assertEquals(Arrays.asList(foundation, piling, slab, permit), Arrays.asList(rows.stream().map(r -> r.getDynamicObject("task").getPkValue()).toArray()));
        // Row 2 is Slab, and its `pid` points at Foundation, giving the tree shape.
        assertEquals(foundation.toString(), rows.get(2).getString("pid"));
        TreeEntryGrid grid = view.getControl("taskentity");
        assertEquals("#FD6C6A", grid.getCellStyles().get(5).getBackColor());
        assertEquals("red", grid.getCellStyles().get(2).getForeColor());

        // One plan type keeps only Permit; both types bring back all four tasks; completion status
        // `UNCOMPLETE` then leaves Foundation and Slab.
        view.setFilterValue("belongplantype.id", Collections.singletonList(assigned.toString()));
        assertEquals(permit, view.getModel().getEntryEntity("taskentity").get(0).getDynamicObject("task").getPkValue());
        view.setFilterValue("belongplantype.id", Arrays.asList(main.toString(), assigned.toString()));
        assertEquals(4, view.getModel().getEntryRowCount("taskentity"));
        view.setFilterValue("completionstatus", Collections.singletonList("UNCOMPLETE"));
        assertEquals(2, view.getModel().getEntryRowCount("taskentity"));
    }

    @Test
    void linksOpenTheTaskViewOrSayThereIsNoResolution() {
        ListView view = open("bos_portal");
        view.setFilterValue("project.id", Collections.singletonList(tower.toString()));
        // Row 1 is Piling, which has no meeting count, so a message is recorded instead of a form
        // being opened.
        view.link("meetassigncount", 1);
        assertTrue(view.getRecords().contains("message: 该任务无会议决议。"));

        // Row 0 is Foundation, whose count is 2, so its task view opens on the `meetresolution`
        // tab; the task-name link below opens the same view with no tab preset.
        view.link("meetassigncount", 0);
        FormShowParameter shown = view.getChildView().getFormShowParameter();
        assertEquals("pmpt_reporttaskview", shown.getFormId());
        assertEquals("meetresolution", shown.getCustomParam("activedTab"));
        assertEquals(foundation, view.getChildView().getModel().getDataEntity().getPkValue());

        view.link("taskname", 2);
        assertEquals(slab, view.getChildView().getModel().getDataEntity().getPkValue());
        assertEquals(null, view.getChildView().getFormShowParameter().getCustomParam("activedTab"));
    }

    @Test
    void ganttShowsTheListedRowsReadOnly() {
        ListView view = open("bos_portal");
        view.invokeOperation("showgantt");
        // With no rows listed, the Gantt operation records a tip and opens nothing.
        assertTrue(view.getRecords().contains("tip: 当前任务为空，不能跳转至甘特图界面。"));

        view.setFilterValue("project.id", Collections.singletonList(tower.toString()));
        view.invokeOperation("showgantt");
        JSONObject gantt = (JSONObject) view.getChildView().getFormShowParameter().getCustomParam("ganttData");
        assertEquals("pmpt_gantt", view.getChildView().getFormShowParameter().getFormId());
        assertEquals(4, gantt.getJSONArray("data").size());
        JSONObject slabTask = gantt.getJSONArray("data").getJSONObject(2);
        assertEquals(foundation.toString(), slabTask.getString("parent"));
        // Slab is planned from 03-09 to 03-18, which counts as 10 days with both ends included.
        assertEquals(10, slabTask.getIntValue("duration"));
        // The first link runs from Piling, Slab's predecessor.
        assertEquals(piling.toString(), gantt.getJSONArray("links").getJSONObject(0).getString("source"));
        assertEquals(true, gantt.getJSONObject("otherProperties").getBoolean("lock"));
        assertEquals("Office tower", gantt.getJSONObject("otherProperties").getString("projectName"));
    }

    @Test
    void exportWritesTheExtraColumns() throws Exception {
        ListView view = open("bos_portal");
        view.setFilterValue("project.id", Collections.singletonList(tower.toString()));
        view.invokeOperation("export");
        // 10 is the length of `download: `; the first download record supplies the file URL.
        String url = view.getRecords().stream().filter(r -> r.startsWith("download: ")).findFirst().get().substring(10);
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url);
             Workbook book = WorkbookFactory.create(in)) {
            // Sheet row 0 is the header and row 1 is Foundation, so row 2 is Piling.
            Row piled = book.getSheetAt(0).getRow(2);
            assertEquals("Piling", piled.getCell(0).getStringCellValue());
            assertEquals("Foundation", piled.getCell(2).getStringCellValue());
            assertEquals("Office tower", piled.getCell(4).getStringCellValue());
            assertEquals(3, piled.getCell(18).getNumericCellValue(), 0.0001);
            assertEquals("Zhang", piled.getCell(22).getStringCellValue());
        }
    }

    @Test
    void projectPickerListsTheCachedProjectsOnly() {
        ListView view = open("bos_portal");
        view.f7("project.id", -1);
        // The third-from-last record holds the picker's list summary; its two rows are the tower
        // and the car park.
        assertEquals("list bd_project: 2 rows", view.getRecords().get(view.getRecords().size() - 3));
    }

    @Test
    void reportParentPresetsTheProject() {
        // `proId` from a portal parent does not preset the project, so the list stays empty; with
        // a report-bill parent it selects the car park and lists Ramp.
        ListView fromPortal = open("bos_portal", "proId", park);
        assertEquals(0, fromPortal.getModel().getEntryRowCount("taskentity"));

        ListView view = open("pmfs_reportbill", "proId", park);
        assertEquals(1, view.getModel().getEntryRowCount("taskentity"));
        assertEquals("Ramp", view.getModel().getEntryEntity("taskentity").get(0).getDynamicObject("task").getString("name"));
    }

    /**
     * `params` alternates custom-parameter name and value. The list is reached through the
     * parent's child view, so the parent form id is visible to it.
     */
    private static ListView open(String parentFormId, Object... params) {
        FormShowParameter parent = new FormShowParameter();
        parent.setFormId(parentFormId);
        FormView parentView = FormView.open(parent, line -> { });
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pmpt_proplanmonitor");
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        parentView.showForm(parameter);
        return (ListView) parentView.getChildView();
    }

    private static Object task(String name, Object project, Object parent, String start, String end, String status, Object... more)
            throws Exception {
        // Every task gets the same percentage, status and latest flag, plus the next `seq` value;
        // a null `parent` is dropped by `save`.
        Object[] values = {"name", name, "number", name, "project", project, "parent", parent, "planstarttime", day(start),
            "planendtime", day(end), "percent", 50L, "completionstatus", status, "status", "C", "islatest", "1", "taskseq", (long) ++seq};
        // The extra name/value pairs are appended after the base ones, so a repeated name would be
        // set twice, the later value last.
        Object[] all = Arrays.copyOf(values, values.length + more.length);
        System.arraycopy(more, 0, all, values.length, more.length);
        return save("pmpt_task", all);
    }

    private static void plan(Object project, Object majortype, Object... tasks) {
        // Saves one published master plan of the given specialty type, with one row per task in
        // the order given.
        FormDataModel model = new FormDataModel(FormMetadata.get("pmpt_masterplan").getDataEntityType());
        model.setValue("project", project);
        model.setValue("majortype", majortype);
        model.setValue("planstatus", "PUBLISHED");
        for (int i = 0; i < tasks.length; i++) {
            model.createNewEntryRow("taskentity");
            copyTask(model.getEntryRowEntity("taskentity", i), tasks[i]);
        }
        EntityStore.save(model.getDataEntity());
    }

    /** A plan's row is its task: it has the task's id and fields. */
    static void copyTask(DynamicObject row, Object task) {
        DynamicObject stored = EntityStore.load("pmpt_task", task);
        for (String name : stored.getPropertyNames()) {
            // Collection-valued properties are skipped, so a task's own entries are not copied
            // into the plan row.
            if (!(stored.get(name) instanceof DynamicObjectCollection)) {
                row.set(name, stored.get(name));
            }
        }
    }

    private static Date day(String text) throws Exception {
        // Parsed at midnight in the default time zone.
        return new SimpleDateFormat("yyyy-MM-dd").parse(text);
    }

    private static Object save(String entity, Object... values) {
        FormDataModel model = new FormDataModel(FormMetadata.get(entity).getDataEntityType());
        for (int i = 0; i < values.length; i += 2) {
            // A null value is skipped rather than set, so top-level tasks leave `parent` unset.
            if (values[i + 1] != null) {
                model.setValue((String) values[i], values[i + 1]);
            }
        }
        return EntityStore.save(model.getDataEntity());
    }
}
