/*
 * Tests the department plan monitor form (pmpt_deptplanmonitor) against an entity store that is
 * cleared and refilled before every test. saveRecords saves users, orgs, a permission, control
 * levels, four tasks and two published monthly plans. Each test opens the form through FormView,
 * sets query fields, invokes operations such as search and export, and then checks the model rows,
 * the grid styles and the lines the view logs. Those lines are read by position from the end of
 * view.getRecords(), so the order in which the form logs them matters. The helpers save, plan and
 * day build the stored data.
 */
package kd.pmgt.pmpt.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.metadata.FormMetadata;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.EntityStore;

class PmFuncPlanMonitorListPluginTest {

    /**
     * Primary keys returned by save for the records that the tests compare against; saveRecords
     * assigns them afresh before every test.
     */
    private Object dept;
    private Object office;
    private Object key;
    private Object draw;
    private Object floor;
    private Object survey;

    @BeforeEach
    void saveRecords() throws Exception {
        // Clearing first stops keys, rows and row counts from carrying over from an earlier test.
        EntityStore.clear();
        Object user = save("bos_user", "number", "u1", "name", "Zhang");
        RequestContext.get().setUserId(user.toString());
        dept = save("bos_org", "number", "D1", "name", "Design dept");
        office = save("bos_org", "number", "D11", "name", "Drawing office", "parent", dept);
        save("bos_org", "number", "D2", "name", "Works dept");
        // The permission row names only dept, which the picker test relies on: it expects two orgs
        // listed, the last line holding office, the child of dept, and no orgs at all for a second
        // user who has no permission row.
        save("perm_userperm", "user", user, "org", dept, "entity", "pmpt_deptplanmonitor", "permitem", "47150e89000000ac");
        key = save("pmpt_controllevel", "name", "Key");
        Object normal = save("pmpt_controllevel", "name", "Normal");
        // Draw plans finishes two days after its planned end (12 March against 10 March), which
        // gives the 2 overdue days asserted later; its percent of 33.335 is expected as 33.34 in
        // the export.
        draw = save("pmpt_task", "name", "Draw plans", "number", "T1", "planstarttime", day("2026-03-02"), "planendtime",
                day("2026-03-10"), "realendtime", day("2026-03-12"), "percent", new java.math.BigDecimal("33.335"),
                "completionstatus", "OVERDUECOMPLETE", "riskcolor", "yellow", "controllevel", key, "taskseq", 1L);
        // Floor plan is a child of Draw plans through parent, so it should appear in the tree as
        // the second row with Draw plans' key as its pid.
        floor = save("pmpt_task", "name", "Floor plan", "number", "T2", "parent", draw, "planstarttime", day("2026-03-02"),
                "planendtime", day("2026-03-05"), "realendtime", day("2026-03-05"), "percent", 100L,
                "completionstatus", "ONTIMECOMPLETE", "riskcolor", "red", "controllevel", key, "taskseq", 2L);
        // Site survey has no parent but is linked to Draw plans through relationtask; the tree
        // lists it as a root row with pid "0".
        survey = save("pmpt_task", "name", "Site survey", "number", "T3", "planstarttime", day("2026-03-12"), "planendtime",
                day("2026-03-20"), "realendtime", day("2026-03-20"), "percent", 100L, "completionstatus", "ONTIMECOMPLETE",
                "controllevel", normal, "relationtask", draw, "taskseq", 3L);
        // This task goes only into the April plan, so a search for 15 March must not list it.
        Object april = save("pmpt_task", "name", "Next month", "number", "T4", "planstarttime", day("2026-04-02"),
                "planendtime", day("2026-04-10"), "percent", 0L, "completionstatus", "UNCOMPLETE", "taskseq", 4L);
        plan("2026-03-01", "2026-03-31", draw, floor, survey);
        plan("2026-04-01", "2026-04-30", april);
    }

    /**
     * The bos_org list is logged as a header line followed by one line per row, so with two rows
     * the header is third from the end.
     */
    @Test
    void adminDeptPickerListsThePermittedOrgsOnly() {
        FormView view = open();
        view.f7("businessorg", -1);
        assertEquals("list bos_org: 2 rows", view.getRecords().get(view.getRecords().size() - 3));
        assertTrue(view.getRecords().get(view.getRecords().size() - 1).contains(office.toString()));

        // A second user is saved and made current without any permission row, so the same picker
        // must list no orgs.
        RequestContext.get().setUserId(save("bos_user", "number", "u2", "name", "Li").toString());
        FormView other = open();
        other.f7("businessorg", -1);
        assertEquals("list bos_org: 0 rows", other.getRecords().get(other.getRecords().size() - 1));
    }

    @Test
    void searchListsThePeriodsTasksAsAColouredTree() throws Exception {
        FormView view = open();
        view.getModel().setValue("businessorg", dept);
        view.getModel().setValue("plantime", day("2026-03-15"));
        view.invokeOperation("search");
        // No planning cycle has been set yet, so search only logs a tip and fills no rows.
        assertTrue(view.getRecords().contains("tip: 请先选择计划周期。"));

        // With MONTH and 15 March the March plan is chosen, which yields its three tasks in the
        // order Draw plans, Floor plan, Site survey.
        view.getModel().setValue("planningCycle", "MONTH");
        view.invokeOperation("search");
        DynamicObjectCollection rows = view.getModel().getEntryEntity("taskentity");
        assertEquals(3, rows.size());
        assertEquals(draw, rows.get(0).getDynamicObject("task").getPkValue());
        assertEquals(draw.toString(), rows.get(1).getString("pid"));
        assertEquals("0", rows.get(2).getString("pid"));
        // Overdue days for Draw plans: real end 12 March minus planned end 10 March gives 2.
        assertEquals(2, rows.get(0).getBigDecimal("overduedays").intValue());
        TreeEntryGrid grid = view.getControl("taskentity");
        // style returns the fore colour of the first matching cell style, so null here means that
        // a style exists for the row with no fore colour.
        assertEquals("red", style(grid, 0, "overduedays"));
        assertEquals(null, style(grid, 1, "overduedays"));
        // These indexes refer to the order in which the grid's cell styles were added, so this
        // check depends on that order.
        assertEquals("yellow", grid.getCellStyles().get(1).getBackColor());
        assertEquals("#FD6C6A", grid.getCellStyles().get(3).getBackColor());
        // Only the third row, Site survey, is locked and greyed.
        assertTrue(grid.isRowLock(2) && !grid.isRowLock(0));
        assertEquals("lightgrey", grid.getRowBackcolor(2));
        assertFalse(grid.isCollapse());

        // The completion filter leaves Floor plan and Site survey, and the survey row, now at
        // index 1, stays locked.
        view.getModel().setValue("completionstatus", "ONTIMECOMPLETE");
        view.invokeOperation("search");
        assertTrue(view.getModel().getEntryRowCount("taskentity") == 2 && grid.isRowLock(1));
        // Adding the Key control level leaves Floor plan alone, since Site survey has the Normal
        // level.
        view.getModel().setValue("controllevel", key.toString());
        view.invokeOperation("search");
        assertEquals(1, view.getModel().getEntryRowCount("taskentity"));
        // With the completion filter cleared but Key still set, Draw plans and Floor plan return,
        // and row 1 is then the unlocked Floor plan with no back colour.
        view.getModel().setValue("completionstatus", "");
        view.invokeOperation("search");
        assertEquals(2, view.getModel().getEntryRowCount("taskentity"));
        assertTrue(!grid.isRowLock(1) && grid.getRowBackcolor(1) == null);
    }

    @Test
    void aTaskRemovedSinceThePlanWasPublishedGetsNoRow() throws Exception {
        // Saves a pmpt_deptplan whose single entry row stands for a task, so that its entry key
        // can be published in a plan.
        FormDataModel draft = new FormDataModel(FormMetadata.get("pmpt_deptplan").getDataEntityType());
        draft.createNewEntryRow("taskentity");
        draft.setValue("tasknametx", "Dropped");
        EntityStore.save(draft.getDataEntity());
        // The May plan holds the draft's entry key first and Site survey second.
        plan("2026-05-01", "2026-05-31", draft.getEntryRowEntity("taskentity", 0).getPkValue(), survey);
        // Clearing and resaving the draft leaves the May plan pointing at an entry that no longer
        // exists, so search should return only the Site survey row.
        draft.getEntryEntity("taskentity").clear();
        EntityStore.save(draft.getDataEntity());

        FormView view = open();
        view.getModel().setValue("businessorg", dept);
        view.getModel().setValue("planningCycle", "MONTH");
        view.getModel().setValue("plantime", day("2026-05-15"));
        view.invokeOperation("search");
        assertEquals(1, view.getModel().getEntryRowCount("taskentity"));
        assertTrue(view.<TreeEntryGrid>getControl("taskentity").isRowLock(0));
        view.invokeOperation("export");
        assertTrue(view.getRecords().stream().anyMatch(r -> r.startsWith("download: ")));
    }

    /**
     * Export with no search run must log a tip and no download; after a search it writes the three
     * listed tasks.
     */
    @Test
    void exportWritesTheListedTasksToAnXlsx() throws Exception {
        FormView view = open();
        view.invokeOperation("export");
        assertTrue(view.getRecords().contains("tip: 暂无相关数据。"));

        view.getModel().setValue("businessorg", dept);
        view.getModel().setValue("planningCycle", "MONTH");
        view.getModel().setValue("plantime", day("2026-03-15"));
        view.invokeOperation("search");
        view.invokeOperation("export");
        // Takes the first download line and drops its 10-character "download: " prefix to get the
        // file URL.
        String url = view.getRecords().stream().filter(r -> r.startsWith("download: ")).findFirst().get().substring(10);
        assertTrue(url.endsWith(".xlsx"));
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url);
             Workbook book = WorkbookFactory.create(in)) {
            Sheet sheet = book.getSheet("任务列表");
            assertEquals("任务名称", sheet.getRow(0).getCell(0).getStringCellValue());
            Row first = sheet.getRow(1);
            assertEquals("Draw plans", first.getCell(0).getStringCellValue());
            assertEquals("逾期完成", first.getCell(2).getStringCellValue());
            assertEquals("2026-03-10", first.getCell(11).getStringCellValue());
            // The stored percent 33.335 is expected to come out as 33.34 within a tolerance of
            // 0.0001.
            assertEquals(33.34, first.getCell(13).getNumericCellValue(), 0.0001);
            assertEquals(2, first.getCell(17).getNumericCellValue(), 0.0001);
            // getLastRowNum is zero-based, so 3 + 1 = 4 rows: one header row plus the three tasks.
            assertEquals(4, sheet.getLastRowNum() + 1);
        }
    }

    /**
     * Each queryclick swaps the label text, and the first click also sets textfield to "false".
     */
    @Test
    void queryClickTogglesTheLabel() {
        FormView view = open();
        view.invokeOperation("queryclick");
        assertEquals("收起查询条件", view.<Label>getControl("labelap").getText());
        assertEquals("false", view.getModel().getValue("textfield"));
        view.invokeOperation("queryclick");
        assertEquals("展开查询条件", view.<Label>getControl("labelap").getText());
    }

    /**
     * Collects the fore colours of every cell style on the given row and field and returns the
     * first; get(0) throws if no style matches.
     */
    private static String style(TreeEntryGrid grid, int row, String field) {
        List<String> colors = grid.getCellStyles().stream().filter(s -> s.getRow() == row && s.getFieldKey().equals(field))
                .map(s -> s.getForeColor()).collect(Collectors.toList());
        return colors.get(0);
    }

    /**
     * Saves a published MONTH pmpt_deptplan spanning start to end, with one entry row per task in
     * the given order.
     */
    private static void plan(String start, String end, Object... tasks) throws Exception {
        FormDataModel model = new FormDataModel(FormMetadata.get("pmpt_deptplan").getDataEntityType());
        model.setValue("planningcycle", "MONTH");
        model.setValue("STARTTIME", day(start));
        model.setValue("ENDTIME", day(end));
        model.setValue("planstatus", "PUBLISHED");
        // The plan's org is whichever bos_org the unfiltered query returns first.
        DynamicObject org = EntityStore.query("bos_org", null, null).get(0);
        model.setValue("org", org.getPkValue());
        for (int i = 0; i < tasks.length; i++) {
            model.createNewEntryRow("taskentity");
            DynamicObject row = model.getEntryRowEntity("taskentity", i);
            // copyTask, from the project plan monitor test, fills the entry row from the task; seq
            // then numbers the rows from 1.
            PmProPlanMonitorListPluginTest.copyTask(row, tasks[i]);
            row.set("seq", i + 1);
        }
        EntityStore.save(model.getDataEntity());
    }

    /**
     * Opens the monitor form with a line consumer that ignores every line; the tests read the
     * logged lines through getRecords instead.
     */
    private static FormView open() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pmpt_deptplanmonitor");
        return FormView.open(parameter, line -> { });
    }

    /**
     * Parses yyyy-MM-dd in the default time zone; callers have to declare the checked
     * ParseException.
     */
    private static java.util.Date day(String text) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd").parse(text);
    }

    /**
     * Takes field and value pairs in order and returns what EntityStore.save returns, which the
     * tests use as the primary key.
     */
    private static Object save(String entity, Object... values) {
        FormDataModel model = new FormDataModel(FormMetadata.get(entity).getDataEntityType());
        // An odd number of values makes values[i + 1] go out of bounds on the last key.
        for (int i = 0; i < values.length; i += 2) {
            model.setValue((String) values[i], values[i + 1]);
        }
        return EntityStore.save(model.getDataEntity());
    }
}
