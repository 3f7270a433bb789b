/*
 * Drives the pmpt_personplan bill through FormView against an EntityStore that is cleared and
 * reseeded before each test. Each test sets values, invokes operations, clicks, selects and
 * answers confirms. It then checks the model, control visibility and the lines in
 * view.getRecords(), such as "tip: ...", "message: ...", "confirm: ..." and "error: ...". Child
 * views such as pickers and the calendar return data through returnDataToParent and close, and the
 * parent reacts on close. Helpers at the end build a year plan, append rows, save base data and
 * tasks by field pairs, and read rows back.
 */
package kd.pmgt.pmpt.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.container.TabPage;
import kd.bos.metadata.FormMetadata;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.EntityStore;

class PersonPlanBillPluginTest {

    /**
     * Each of these holds a primary key returned by save. design and build are departments under
     * company. zhang and wang belong to design and li to build.
     */
    private Object company;
    private Object design;
    private Object build;
    private Object zhang;
    private Object li;
    private Object wang;
    private Object result;
    private Object deptType;

    /**
     * The store is cleared first so records from one test never reach another. The numbered types
     * are seeded because new rows and imports expect the ROUTINEWORK, PRIVATEPLAN and RESULT
     * numbers to exist.
     */
    @BeforeEach
    void saveRecords() {
        EntityStore.clear();
        company = save("bos_org", "number", "C1", "name", "Company");
        design = save("bos_org", "number", "D1", "name", "Design", "parent", company);
        build = save("bos_org", "number", "D2", "name", "Build", "parent", company);
        zhang = user("Zhang", design);
        li = user("Li", build);
        wang = user("Wang", design);
        save("pmpt_majortype", "number", "PP", "plantype", "PRIVATEPLAN");
        save("pmpt_tasktype", "number", "ROUTINEWORK", "name", "Routine");
        result = save("pmpt_transactiontype", "number", "RESULT", "name", "Result");
        deptType = save("pmpt_plantype", "number", "DP", "plantype", "DEPTPLAN");
        // zhang becomes the current user, so new bills and new rows default to zhang. The org id
        // is cast to Long, which relies on save returning a Long key.
        RequestContext.get().setUserId(zhang.toString());
        RequestContext.get().setOrgId((Long) company);
    }

    @Test
    void newPlanTakesItsCreatorAsModifierAndIsTempSaved() {
        FormView view = open(null);

        assertEquals(zhang, pk(view.getModel().getValue("creator")));
        assertEquals(zhang, pk(view.getModel().getValue("modifier")));
        assertEquals(view.getModel().getValue("createtime"), view.getModel().getValue("modifytime"));
        assertEquals("A", view.getModel().getValue("billstatus"));
    }

    @Test
    void openShowsTheLevelsOfTheTreeAndLevelClickExpandsToIt() {
        // The saved plan has T1 at row 0, its child at row 1 and T2 at row 2. That makes two
        // levels, so level_2 shows, level_3 stays hidden and the all tab counts 3.
        FormView view = open(savedYearPlan());

        assertTrue(view.isVisible("level_2"));
        assertFalse(view.isVisible("level_3"));
        assertEquals("全部【3】", text(view, "totaltabpageap"));
        view.click("level_2");
        // Expanding to level 2 opens both top rows, 0 and 2, even though T2 has no child. The
        // comparison uses sets because the order of the expanded nodes does not matter.
        assertEquals(new HashSet<>(Arrays.asList(rowId(view, 0).toString(), rowId(view, 2).toString())),
                new HashSet<>(view.<TreeEntryGrid>getControl("entryentity").getExpandedNodes()));
        view.click("level_1");
        assertTrue(view.<TreeEntryGrid>getControl("entryentity").getExpandedNodes().isEmpty());
    }

    @Test
    void selectorsLeaveOutTheRowsOtherPersonsAndOfferTheCoDepartmentsUsers() {
        FormView view = yearPlan();
        addTask(view, "T1", "Survey", "2026-03-02", "2026-03-06");
        view.getModel().setValue("respersontx", wang, 0);
        view.getModel().setValue("multicooperationperson", zhang, 0);

        // Row 0 has wang as its responsible person and zhang as its co-person. The responsible
        // selector then lists one user, and the last record line names wang.
        view.f7("respersontx", 0);
        assertTrue(view.getRecords().contains("list bos_user: 1 rows"));
        assertTrue(last(view).contains(wang + " Wang"));

        // Once design is the co-department, the co-person selector offers design's user zhang and
        // the department selector offers design.
        view.getModel().setValue("multicooperationdept", design, 0);
        view.f7("multicooperationperson", 0);
        assertTrue(last(view).contains(zhang + " Zhang"));
        view.f7("multicooperationdept", 0);
        assertTrue(last(view).contains(design + " Design"));
    }

    @Test
    void tabsCopyTheCreatorsOwnAndCoWorkedRows() {
        FormView view = yearPlan();
        addTask(view, "T1", "Survey", "2026-03-02", "2026-03-06");
        addTask(view, "T2", "Review", "2026-03-09", "2026-03-13");
        // T1 stays zhang's own row. T2 belongs to li with zhang as co-person, so the main tab gets
        // Survey and the co-work tab gets Review, each counted as 1.
        view.getModel().setValue("respersontx", li, 1);
        view.getModel().setValue("multicooperationperson", zhang, 1);

        view.tab("tabap", "zhuzetabpageap");
        assertEquals("Survey", view.getModel().getEntryEntity("entryentity1").get(0).get("mataskname"));
        assertEquals("主责【1】", text(view, "zhuzetabpageap"));
        view.tab("tabap", "xiebantabpageap");
        assertEquals("Review", view.getModel().getEntryEntity("entryentity2").get(0).get("asstaskname"));
        assertEquals("协办【1】", text(view, "xiebantabpageap"));
    }

    @Test
    void monthPlanPullsInTheOwnersUnfinishedTasksAndAChangeAsksFirst() {
        // Only D-1 and its child D-1.1 are zhang's unfinished tasks. D-2 is at 100 percent and
        // marked complete, and D-3 is wang's. The null parent is skipped by save, so D-1 stays top
        // level.
        Object design1 = task("D-1", "Dept design", zhang, "2026-02-02", "2026-04-30", "parent", null);
        task("D-1.1", "Draw plans", zhang, "2026-03-02", "2026-03-13", "parent", design1);
        task("D-2", "Done", zhang, "2026-03-02", "2026-03-05", "percent", new BigDecimal(100), "completionstatus", "ONTIMECOMPLETE");
        task("D-3", "Wang's", wang, "2026-03-02", "2026-03-05", "parent", null);
        FormView view = open(null);
        view.getModel().setValue("org", company);
        view.getModel().setValue("planningcycle", "MONTH");
        // A month plan started on 2026-03-10 ends on 2026-03-31. Setting the start pulls zhang's
        // two tasks in as rows, and the child's pid points at row 0.
        view.getModel().setValue("planstarttime", day("2026-03-10"));

        assertEquals(day("2026-03-31"), view.getModel().getValue("timerangeenddate"));
        assertEquals(Arrays.asList("Dept design", "Draw plans"), names(view));
        assertEquals(rowId(view, 0), view.getModel().getValue("pid", 1));
        assertEquals("D-1.1", view.getModel().getValue("tasknumber", 1));
        assertFalse(view.isVisible("importdepttask"));
        assertFalse(view.isEnable("taskname#0"));

        // A cycle change must be confirmed. Answering no restores MONTH and keeps both rows.
        view.getModel().setValue("planningcycle", "WEEK");
        assertTrue(view.getRecords().contains("confirm: 改变计划周期会清空分录所有任务，是否继续？"));
        view.answer(false);
        assertEquals("MONTH", view.getModel().getValue("planningcycle"));
        assertEquals(2, rows(view).size());
        view.getModel().setValue("planningcycle", "WEEK");
        // Answering yes makes it a week plan. 2026-03-10 is a Tuesday, so the week runs Monday
        // 03-09 to Sunday 03-15, and the same two tasks are pulled in again.
        view.answer(true);
        assertEquals(day("2026-03-15"), view.getModel().getValue("timerangeenddate"));
        assertEquals(Arrays.asList("Dept design", "Draw plans"), names(view));
        view.invokeOperation("save");
        // The project import button stays hidden when the saved month plan is reopened.
        assertFalse(open(view.getModel().getDataEntity().getPkValue()).isVisible("importprojecttask"));
    }

    @Test
    void theSamePersonsSecondPlanForAnOverlappingPeriodIsRefused() {
        // The first plan is zhang's year plan from 2026-03-02.
        FormView first = yearPlan();
        first.invokeOperation("save");

        FormView second = open(null);
        second.getModel().setValue("org", company);
        second.getModel().setValue("planningcycle", "HALFYEAR");
        second.getModel().setValue("planstarttime", day("2026-08-03"));
        // The start is set while the cycle is HALFYEAR, then the cycle is switched to YEAR. The
        // test expects the overlap tip and both dates cleared.
        second.getModel().setValue("planningcycle", "YEAR");

        assertTrue(second.getRecords().contains("tip: 该组织该时间段已存在个人计划，不允许重复制定。"));
        assertNull(second.getModel().getValue("planstarttime"));
        assertNull(second.getModel().getValue("timerangeenddate"));
    }

    @Test
    void responsibleAndCoPersonsSetTheirDepartments() {
        FormView view = yearPlan();
        addTask(view, "T1", "Survey", "2026-03-02", "2026-03-06");

        view.getModel().setValue("respersontx", li, 0);
        // Both co-persons are in design, so the co-department list holds design once.
        view.getModel().setValue("multicooperationperson", Arrays.asList(zhang, wang), 0);

        assertEquals(build, pk(view.getModel().getValue("resdepttx", 0)));
        DynamicObjectCollection depts = (DynamicObjectCollection) view.getModel().getValue("multicooperationdept", 0);
        assertEquals(Collections.singletonList(design), pks(depts));
    }

    @Test
    void rowDatesFollowTheCalendarAndStayInTheRangeAndTheParentSpansItsChildren() {
        FormView view = yearPlan();
        // T1 starts on Monday 2026-03-02 and has no end yet, so each duration set below derives
        // the end date.
        addTask(view, "T1", "Survey", "2026-03-02", null);
        // A negative duration leaves the end empty.
        view.getModel().setValue("taskabstractdate", new BigDecimal(-1), 0);
        assertNull(view.getModel().getValue("taskendtimetx", 0));
        // A duration of 3 counts the start as day one, so the end is Wednesday 03-04.
        view.getModel().setValue("taskabstractdate", new BigDecimal(3), 0);
        assertEquals(day("2026-03-04"), view.getModel().getValue("taskendtimetx", 0));

        // An end before the start is refused with a message and cleared.
        view.getModel().setValue("taskendtimetx", day("2026-02-27"), 0);
        assertTrue(view.getRecords().contains("message: 任务计划完成时间应晚于或等于任务计划开始时间。"));
        assertNull(view.getModel().getValue("taskendtimetx", 0));
        view.getModel().setValue("taskendtimetx", day("2026-03-06"), 0);
        // Monday 03-02 through Friday 03-06 gives a duration of 5.
        assertEquals(new BigDecimal(5), view.getModel().getValue("taskabstractdate", 0));
        view.getModel().setValue("taskabstractdate", BigDecimal.ZERO, 0);
        assertTrue(view.getRecords().contains("tip: 绝对工期需要大于0。"));
        // A start after the end 03-06 is refused.
        view.getModel().setValue("taskstarttimetx", day("2026-03-09"), 0);
        assertTrue(view.getRecords().contains("message: 任务计划开始时间不能晚于任务计划完成时间。"));
        // With the end fixed at Friday 03-06, a duration of 3 moves the start back to Wednesday
        // 03-04.
        view.getModel().setValue("taskabstractdate", new BigDecimal(3), 0);
        assertEquals(day("2026-03-04"), view.getModel().getValue("taskstarttimetx", 0));
        view.getModel().setValue("taskstarttimetx", day("2026-03-02"), 0);

        // A row dated in February 2027 lies outside this year plan, so it gets the error naming
        // row 2 and its end is cleared.
        addTask(view, "T2", "Next year", "2027-02-01", "2027-02-05");
        assertTrue(view.getRecords().contains("error: 任务清单分录第2行，任务的时间跨度与个人计划的时间范围不存在交集，请修改任务的时间跨度。"));
        assertNull(view.getModel().getValue("taskendtimetx", 1));

        view.select("entryentity", 0);
        // The child is inserted at row 1, right under T1, and pushes the next-year row down.
        // Widening the child widens T1 to 02-23 through 03-10.
        view.invokeOperation("insertlowerentry");
        view.getModel().setValue("taskstarttimetx", day("2026-02-23"), 1);
        view.getModel().setValue("taskendtimetx", day("2026-03-10"), 1);
        assertEquals(day("2026-02-23"), view.getModel().getValue("taskstarttimetx", 0));
        assertEquals(day("2026-03-10"), view.getModel().getValue("taskendtimetx", 0));
        view.select("entryentity", 0);
        view.invokeOperation("insertlowerentry");
        view.getModel().setValue("taskstarttimetx", day("2026-03-02"), 2);
        view.getModel().setValue("taskendtimetx", day("2026-03-20"), 2);
        // The second child sits at row 2. The first child's start of 02-19 and the second's end of
        // 03-20 stretch T1. From Thursday 02-19 to Friday 03-20 there are 30 calendar days but 22
        // weekdays, and the test expects 22.
        view.getModel().setValue("taskstarttimetx", day("2026-02-19"), 1);
        assertEquals(day("2026-03-20"), view.getModel().getValue("taskendtimetx", 0));
        assertEquals(new BigDecimal(22), view.getModel().getValue("taskabstractdate", 0));
    }

    @Test
    void aimFinishTimeGivesTheDeviationInWorkDays() {
        FormView view = yearPlan();
        addTask(view, "T1", "Survey", "2026-03-02", "2026-03-06");

        // The aim date Tuesday 03-10 is two weekdays after the planned end Friday 03-06, so the
        // deviation is 2 and the cell turns red.
        view.getModel().setValue("taskmubiaotx", day("2026-03-10"), 0);

        assertEquals(new BigDecimal(2), view.getModel().getValue("tasktimepctx", 0));
        assertEquals("#FF0000", view.<TreeEntryGrid>getControl("entryentity").getCellStyles().get(0).getForeColor());
        // An aim of Wednesday 03-04 is two weekdays before Friday 03-06, which gives -2.
        view.getModel().setValue("taskmubiaotx", day("2026-03-04"), 0);
        assertEquals(new BigDecimal(-2), view.getModel().getValue("tasktimepctx", 0));
    }

    @Test
    void aResultTransactionTypeShowsTheResultDocumentsAndAnotherClearsThem() {
        // A transaction type other than RESULT, saved with only a number.
        Object other = save("pmpt_transactiontype", "number", "OTHER");
        FormView view = yearPlan();
        addTask(view, "T1", "Survey", "2026-03-02", "2026-03-06");

        view.getModel().setValue("transactiontype", result, 0);
        assertTrue(view.isVisible("advconap1"));
        // A document row is added so the test can see that switching the type empties the document
        // list.
        view.getModel().createNewEntryRow("taskresultdocentry");
        view.getModel().setValue("transactiontype", other, 0);

        assertFalse(view.isVisible("advconap1"));
        assertTrue(view.getModel().getEntryEntity("taskresultdocentry").isEmpty());
    }

    @Test
    void aRepeatedTaskNumberIsRefused() {
        FormView view = yearPlan();
        addTask(view, "T1", "Survey", "2026-03-02", "2026-03-06");
        // "t1" clashes with "T1", so the number check ignores case. The tip quotes the later row's
        // code, and that row's number is cleared.
        addTask(view, "t1", "Review", "2026-03-09", "2026-03-13");

        assertTrue(view.getRecords().contains("tip: 第2行与第1行的任务编码重复，任务编码均为“t1”。"));
        assertNull(view.getModel().getValue("tasknumber", 1));
    }

    @Test
    void newTaskIsAnOwnRoutineTopLevelLeafOfTheCreator() {
        FormView view = yearPlan();

        // A new row defaults to a routine task type and a private plan type, level 1, a leaf, and
        // zhang with zhang's department design as responsible.
        view.invokeOperation("newentry");

        DynamicObject row = rows(view).get(0);
        assertEquals("ROUTINEWORK", row.getDynamicObject("tasktypetx").getString("number"));
        assertEquals("PRIVATEPLAN", row.getDynamicObject("belongplantype").getString("plantype"));
        assertEquals(1, row.get("level"));
        assertEquals(Boolean.TRUE, row.get("isleaf"));
        assertEquals(zhang, pk(row.get("respersontx")));
        assertEquals(design, pk(row.get("resdepttx")));
    }

    @Test
    void childTaskGoesUnderTheOneSelectedUnfinishedTask() {
        FormView view = yearPlan();
        addTask(view, "T1", "Survey", "2026-03-02", "2026-03-06");
        addTask(view, "T2", "Review", "2026-03-09", "2026-03-13");
        // Adding a child needs exactly one selected row, so two selected rows are refused.
        view.select("entryentity", 0, 1);
        view.invokeOperation("insertlowerentry");
        assertTrue(view.getRecords().contains("message: 请选择一条记录新增子级。"));
        // A row at 100 percent counts as finished and cannot take a child.
        view.getModel().setValue("percent", new BigDecimal(100), 1);
        view.select("entryentity", 1);
        view.invokeOperation("insertlowerentry");
        assertTrue(view.getRecords().contains("message: 任务已完成，不允许新增子级。"));

        view.select("entryentity", 0);
        // The child goes under T1 at row 1 with level 2, and T1 stops being a leaf.
        view.invokeOperation("insertlowerentry");

        assertEquals(3, rows(view).size());
        assertEquals(rowId(view, 0), view.getModel().getValue("pid", 1));
        assertEquals(2, view.getModel().getValue("level", 1));
        assertEquals(Boolean.FALSE, view.getModel().getValue("isleaf", 0));
    }

    @Test
    void deleteAsksFirstAndKeepsTheMonthPlansImportedTasks() {
        task("D-1", "Dept design", zhang, "2026-03-02", "2026-03-13", "parent", null);
        FormView view = open(null);
        view.getModel().setValue("org", company);
        view.getModel().setValue("planningcycle", "MONTH");
        view.getModel().setValue("planstarttime", day("2026-03-10"));
        // The row pulled in for a month plan cannot be deleted.
        view.select("entryentity", 0);
        view.invokeOperation("deleteentry");
        assertTrue(view.getRecords().contains("message: 编制月度或周计划时，不允许删除自动引入的项目任务。"));

        view.invokeOperation("newentry");
        view.select("entryentity", 1);
        // A row added by hand can be deleted after a yes to the confirm.
        view.invokeOperation("deleteentry");
        assertTrue(view.getRecords().contains("confirm: 确认删除？"));
        view.answer(true);
        assertEquals(Collections.singletonList("Dept design"), names(view));

        addTask(view, "P", "Poles", "2026-03-02", "2026-03-06");
        // Each pair gives the index of the row to select, then the child's name. indexOf(view,
        // "null") finds the one new unnamed row. The rows end as Dept design, Poles, Order poles,
        // Get quotes (under Order poles) and Set poles.
        for (String[] child : new String[][] {{"1", "Order poles"}, {"1", "Set poles"}, {"2", "Get quotes"}}) {
            view.select("entryentity", Integer.parseInt(child[0]));
            view.invokeOperation("insertlowerentry");
            view.getModel().setValue("taskname", child[1], indexOf(view, "null"));
        }
        // Set poles, at row 4, also gets a stored task and a task report.
        save("pmpt_task", "id", rowId(view, 4));
        save("pmpt_taskreport", "task", rowId(view, 4));
        view.select("entryentity", 2);
        // Deleting Order poles asks about its child. The confirm is the record before last, so
        // another line is recorded after it, and answering yes removes Order poles and Get quotes.
        view.invokeOperation("deleteentry");
        assertEquals("confirm: 删除该任务的同时将删除子任务，是否继续？", view.getRecords().get(view.getRecords().size() - 2));
        view.answer(true);
        assertEquals(Arrays.asList("Dept design", "Poles", "Set poles"), names(view));
    }

    @Test
    void deptTasksComeFromThePickerOfASavedPlanUnderTheirImportedParent() {
        Object parent = task("D-1", "Dept design", zhang, "2026-02-02", "2026-04-30", "parent", null);
        Object child = task("D-1.1", "Draw plans", zhang, "2026-04-06", "2026-04-10", "parent", parent);
        FormView view = yearPlan();
        addTask(view, "T1", "Write report", "2026-03-02", "2026-03-06");
        view.select("entryentity", 0);
        view.invokeOperation("insertlowerentry");
        view.getModel().setValue("tasknumber", "T1.1", 1);
        view.getModel().setValue("taskname", "Proofread", 1);
        // Importing department tasks needs a saved bill.
        view.invokeOperation("importdeptplan");
        assertTrue(view.getRecords().contains("message: 单据尚未保存，请先保存单据。"));
        view.invokeOperation("save");

        view.invokeOperation("importdeptplan");
        FormView picker = view.getChildView();
        assertEquals("YEAR", picker.getFormShowParameter().getCustomParam("plancycle"));
        // The department picker returns mutable maps keyed by taskid, one for the parent task and
        // one for its child.
        picker.returnDataToParent(new ArrayList<>(Arrays.asList(taskIdRow(parent), taskIdRow(child))));
        picker.close();

        // Imported tasks are appended after the existing rows, and the child row's pid points at
        // the imported parent row.
        assertEquals(Arrays.asList("Write report", "Proofread", "Dept design", "Draw plans"), names(view));
        assertEquals(rowId(view, 0), view.getModel().getValue("pid", 1));
        assertEquals(rowId(view, 2), view.getModel().getValue("pid", 3));
        // The stored bill already holds all four rows without another save, so the import itself
        // writes the plan.
        assertEquals(4, EntityStore.load("pmpt_personplan", view.getModel().getDataEntity().getPkValue())
                .getDynamicObjectCollection("entryentity").size());
        view.select("entryentity", 2);
        view.invokeOperation("deleteentry");
        assertTrue(view.getRecords().contains("confirm: 删除该任务的同时将删除子任务，是否继续？"));
    }

    @Test
    void reopeningTellsWhenTheFirstVersionAnImportedTaskRelatesToHasANewerOne() {
        // P-1's first version is no longer latest, and "Pier v2" names it as its source. The
        // department task relates to the first version, so reopening the plan after the import
        // shows the adjustment tip.
        Object first = task("P-1", "Pier", li, "2026-03-02", "2026-03-20", "islatest", "0");
        task("P-1", "Pier v2", li, "2026-03-02", "2026-03-27", "sourcetask", first);
        Object dept = task("D-1", "Dept pier", zhang, "2026-03-02", "2026-03-20", "relationtask", first);
        FormView view = yearPlan();
        addTask(view, "T1", "Write report", "2026-03-02", "2026-03-06");
        view.invokeOperation("save");
        view.invokeOperation("importdeptplan");
        view.getChildView().returnDataToParent(new ArrayList<>(Collections.singletonList(taskIdRow(dept))));
        view.getChildView().close();
        FormView reopened = open(view.getModel().getDataEntity().getPkValue());
        assertTrue(reopened.getRecords().contains("tip: 相关导入任务的计划已做调整，如需同步，需手动调整个人计划。"));
    }

    @Test
    void projectTasksFromThePickerAreAppendedWithTheirTree() {
        Object project = save("bd_project", "number", "P1", "name", "Tower");
        Object piles = task("PJ-1", "Pour piles", zhang, "2026-04-06", "2026-04-10", "project", project);
        Object check = task("PJ-1.1", "Check piles", zhang, "2026-04-08", "2026-04-10", "parent", piles);
        FormView view = yearPlan();
        addTask(view, "T1", "Survey", "2026-03-02", "2026-03-06");
        view.invokeOperation("save");

        view.invokeOperation("importprojectplan");
        FormView picker = view.getChildView();
        // Unlike the department picker, the project picker returns plain task id strings.
        picker.returnDataToParent(Arrays.asList(piles.toString(), check.toString()));
        picker.close();

        assertEquals(Arrays.asList("Survey", "Pour piles", "Check piles"), names(view));
        // The pids are compared as strings. The appended rows also take the task's project.
        assertEquals(rowId(view, 1).toString(), view.getModel().getValue("pid", 2).toString());
        assertEquals(project, pk(view.getModel().getValue("taskprojecttx", 1)));
        view.invokeOperation("save");
        view.select("entryentity", 1);
        // After a save, a project task row opens the task detail form.
        view.invokeOperation("viewtaskdetail");
        assertTrue(view.getRecords().contains("shown form pmpt_reporttaskview"));
        view.getChildView().close();
        view.invokeOperation("importdeptplan");
        // A department import still works after a project import, and its row is appended at the
        // end.
        view.getChildView().returnDataToParent(new ArrayList<>(Collections.singletonList(taskIdRow(task("D-1", "Dept design", zhang, "2026-02-02", "2026-04-30")))));
        view.getChildView().close();
        assertEquals(Arrays.asList("Survey", "Pour piles", "Check piles", "Dept design"), names(view));
    }

    @Test
    void calendarListsTheUsersTasksAndItsCloseRefreshesOwnRowsFromTheirTasks() {
        FormView view = yearPlan();
        addTask(view, "T1", "Survey", "2026-03-02", "2026-03-06");
        addTask(view, "T2", "Li's", "2026-03-09", "2026-03-13");
        // T2 is li's row with zhang as co-person, and T3 is wang's row. Only rows involving zhang,
        // Survey and Li's, are passed to the calendar, which is editable.
        view.getModel().setValue("respersontx", li, 1);
        view.getModel().setValue("multicooperationperson", zhang, 1);
        addTask(view, "T3", "Wang's", "2026-03-09", "2026-03-13");
        view.getModel().setValue("respersontx", wang, 2);

        view.invokeOperation("calendarview");
        FormView calendar = view.getChildView();
        List<?> tasks = (List<?>) calendar.getFormShowParameter().getCustomParam("tasks");
        assertEquals(Arrays.asList("Survey", "Li's"), Arrays.asList(((Map<?, ?>) tasks.get(0)).get("taskname"), ((Map<?, ?>) tasks.get(1)).get("taskname")));
        assertEquals("1", calendar.getFormShowParameter().getCustomParam("canedit"));
        // The stored task shares row 0's id, so closing the calendar copies its new name and start
        // into row 0.
        save("pmpt_task", "id", rowId(view, 0), "name", "Survey the site", "planstarttime", day("2026-03-03"));
        calendar.close();

        assertEquals("Survey the site", String.valueOf(view.getModel().getValue("taskname", 0)));
        assertEquals(day("2026-03-03"), view.getModel().getValue("taskstarttimetx", 0));
        // Row 1 keeps its name, end and responsible person.
        assertEquals("Li's", String.valueOf(view.getModel().getValue("taskname", 1)));
        assertEquals(day("2026-03-13"), view.getModel().getValue("taskendtimetx", 1));
        assertEquals(li, pk(view.getModel().getValue("respersontx", 1)));
    }

    @Test
    void taskDetailOpensForOneSavedTask() {
        FormView view = yearPlan();
        addTask(view, "T1", "Survey", "2026-03-02", "2026-03-06");
        // Task detail first needs a selected row, then a saved task.
        view.invokeOperation("viewtaskdetail");
        assertTrue(view.getRecords().contains("tip: 请选择要执行的任务行。"));
        view.select("entryentity", 0);
        view.invokeOperation("viewtaskdetail");
        assertTrue(view.getRecords().contains("tip: 任务尚未保存。"));

        view.invokeOperation("save");
        // Row 0 is still selected after the save, so the detail form opens.
        view.invokeOperation("viewtaskdetail");

        assertTrue(view.getRecords().contains("shown form pmpt_reporttaskview"));
    }

    @Test
    void submitNeedsASavedPlanAndKeepsItsRows() {
        FormView view = yearPlan();
        addTask(view, "T1", "Survey", "2026-03-02", "2026-03-06");
        // Submitting an unsaved plan throws.
        assertThrows(KDBizException.class, () -> view.invokeOperation("submit"));

        view.invokeOperation("save");
        view.invokeOperation("submit");

        assertTrue(view.getRecords().contains("done: submit"));
        // Reopening shows status "B", and the rows are kept.
        FormView reopened = open(view.getModel().getDataEntity().getPkValue());
        assertEquals("B", reopened.getModel().getValue("billstatus"));
        assertEquals("Survey", reopened.getModel().getValue("taskname", 0));
    }

    @Test
    void templateLinkDownloadsTheTemplateOfTheRowsAttachmentType() {
        Object drawing = save("pmpt_attachtype", "name", "Drawing", "templatefileurl", "/files/drawing.dwg");
        FormView view = yearPlan();
        addTask(view, "T1", "Survey", "2026-03-02", "2026-03-06");
        view.getModel().createNewEntryRow("taskresultdocentry");
        view.getModel().setValue("attachtype", drawing, 0);

        // The record line starts with "download: " and ends with the template path of the row's
        // attachment type.
        view.link("templatefile", 0);

        assertTrue(view.getRecords().stream().anyMatch(line -> line.startsWith("download: ") && line.endsWith("/files/drawing.dwg")));
    }

    @Test
    void rowClickShowsTheDetailButtonForImportedOrSavedTasksOnly() {
        Object parent = task("D-1", "Dept design", zhang, "2026-02-02", "2026-04-30", "parent", null);
        FormView view = yearPlan();
        addTask(view, "T1", "Survey", "2026-03-02", "2026-03-06");
        view.invokeOperation("save");
        view.invokeOperation("importdeptplan");
        // The import saves the plan, so Survey counts as saved too.
        view.getChildView().returnDataToParent(new ArrayList<>(Collections.singletonList(taskIdRow(parent))));
        view.getChildView().close();

        addTask(view, "T2", "Unsaved", "2026-03-09", "2026-03-13");

        // The row added after the import is unsaved, so clicking it hides the detail button.
        view.select("entryentity", indexOf(view, "Unsaved"));
        assertFalse(view.isVisible("viewtaskdetail"));
        view.select("entryentity", indexOf(view, "Dept design"));
        assertTrue(view.isVisible("viewtaskdetail"));
        view.select("entryentity", indexOf(view, "Survey"));
        assertTrue(view.isVisible("viewtaskdetail"));
    }

    @Test
    void anyClosedDialogLeavesTheResultDocumentsHidden() {
        FormView view = yearPlan();
        addTask(view, "T1", "Survey", "2026-03-02", "2026-03-06");
        view.getModel().setValue("transactiontype", result, 0);
        assertTrue(view.isVisible("advconap1"));

        // Closing any dialog, here the calendar, hides the result documents and disables advconap2
        // even though the type is still RESULT.
        view.invokeOperation("calendarview");
        view.getChildView().close();

        assertFalse(view.isVisible("advconap1"));
        assertFalse(view.isEnable("advconap2"));
    }

    /**
     * A new year plan for company starting Monday 2026-03-02. The March 2026 dates the tests use
     * fall inside its range, and February 2027 falls outside.
     */
    private FormView yearPlan() {
        FormView view = open(null);
        view.getModel().setValue("org", company);
        view.getModel().setValue("planningcycle", "YEAR");
        view.getModel().setValue("planstarttime", day("2026-03-02"));
        return view;
    }

    /**
     * Saves T1 (row 0), its child T1.1 (row 1, no dates) and T2 (row 2), and returns the bill's
     * key.
     */
    private Object savedYearPlan() {
        FormView view = yearPlan();
        addTask(view, "T1", "Survey", "2026-03-02", "2026-03-06");
        view.select("entryentity", 0);
        view.invokeOperation("insertlowerentry");
        view.getModel().setValue("tasknumber", "T1.1", 1);
        addTask(view, "T2", "Review", "2026-03-09", "2026-03-13");
        view.invokeOperation("save");
        return view.getModel().getDataEntity().getPkValue();
    }

    /**
     * Appends a row and fills its last index. The start is set before the end, so the end is
     * checked against it. A null end leaves the end empty so tests can derive it from a duration.
     */
    private static void addTask(FormView view, String number, String name, String start, String end) {
        view.invokeOperation("newentry");
        int row = view.getModel().getEntryRowCount("entryentity") - 1;
        view.getModel().setValue("tasknumber", number, row);
        view.getModel().setValue("taskname", name, row);
        view.getModel().setValue("taskstarttimetx", day(start), row);
        if (end != null) {
            view.getModel().setValue("taskendtimetx", day(end), row);
        }
    }

    /**
     * Defaults make an unfinished, latest task at status C of the department plan type. The pairs
     * in more are set after the defaults, so a repeated key such as percent or islatest overrides
     * its default.
     */
    private Object task(String number, String name, Object person, String start, String end, Object... more) {
        List<Object> values = new ArrayList<>(Arrays.asList("number", number, "name", name, "responsibleperson", person,
                "planstarttime", day(start), "planendtime", day(end), "percent", BigDecimal.ZERO, "completionstatus", "UNCOMPLETE",
                "islatest", "1", "status", "C", "belongplantype", deptType));
        values.addAll(Arrays.asList(more));
        return save("pmpt_task", values.toArray());
    }

    /**
     * The user's department comes from a one-row entry.
     */
    private Object user(String name, Object dept) {
        FormDataModel model = new FormDataModel(FormMetadata.get("bos_user").getDataEntityType());
        model.setValue("name", name);
        model.createNewEntryRow("entryentity");
        model.setValue("dpt", dept, 0);
        return EntityStore.save(model.getDataEntity());
    }

    /**
     * values must alternate field and value; an odd count throws ArrayIndexOutOfBoundsException. A
     * null value is skipped, so the field keeps its default.
     */
    private static Object save(String entity, Object... values) {
        FormDataModel model = new FormDataModel(FormMetadata.get(entity).getDataEntityType());
        for (int i = 0; i < values.length; i += 2) {
            if (values[i + 1] != null) {
                model.setValue((String) values[i], values[i + 1]);
            }
        }
        return EntityStore.save(model.getDataEntity());
    }

    /**
     * A null key opens a new bill, and any other key reopens a stored one.
     */
    private static FormView open(Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("pmpt_personplan");
        if (pk != null) {
            parameter.setPkId(pk);
        }
        return FormView.open(parameter, line -> { });
    }

    private static HashMap<String, String> taskIdRow(Object taskId) {
        HashMap<String, String> row = new HashMap<>();
        row.put("taskid", taskId.toString());
        return row;
    }

    private static DynamicObjectCollection rows(FormView view) {
        return view.getModel().getEntryEntity("entryentity");
    }

    private static Object rowId(FormView view, int row) {
        return rows(view).get(row).getPkValue();
    }

    /**
     * String.valueOf turns an empty name into "null", which indexOf relies on.
     */
    private static List<Object> names(FormView view) {
        List<Object> names = new ArrayList<>();
        rows(view).forEach(row -> names.add(String.valueOf(row.get("taskname"))));
        return names;
    }

    private static int indexOf(FormView view, String name) {
        return names(view).indexOf(name);
    }

    private static List<Object> pks(DynamicObjectCollection rows) {
        List<Object> pks = new ArrayList<>();
        // Each row of a multi-select field holds its reference under fbasedataid.
        rows.forEach(row -> pks.add(row.getDynamicObject("fbasedataid").getPkValue()));
        return pks;
    }

    private static Object pk(Object value) {
        return value == null ? null : ((DynamicObject) value).getPkValue();
    }

    private static String text(FormView view, String tabPage) {
        return view.<TabPage>getControl(tabPage).getText().toString();
    }

    /**
     * The selector tests call this right after opening a selector, to read the list it recorded.
     */
    private static String last(FormView view) {
        return view.getRecords().get(view.getRecords().size() - 1);
    }

    /**
     * Parses to midnight in the default time zone. Bad text throws IllegalArgumentException
     * carrying the text.
     */
    private static Date day(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }
}
