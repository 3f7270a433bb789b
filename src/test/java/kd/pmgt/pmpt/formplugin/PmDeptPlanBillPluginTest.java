/*
 * Exercises the department plan bill form end to end through a scripted FormView: each test opens
 * the bill, sets header and entry values, invokes operations, answers confirmations and then
 * asserts on model values, control state and the view's list of recorded messages. Before every
 * test the fixture rebuilds a shared set of records: a parent org with two child departments,
 * three users, plan and task types, and a Monday-to-Friday calendar for Design. It also makes
 * Zhang and the parent org the current context. Records created inside a test go through the same
 * save helper, so plans and tasks already in the store decide what the form pulls in or rejects.
 * The private helpers at the end open bills, fill the tree entry and read it back.
 */
package kd.pmgt.pmpt.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.FormMetadata;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.EntityStore;

/**
 * Each field holds the value returned by save for one fixture record, and tests compare it against
 * pk() of model values or pass it to setValue.
 */
class PmDeptPlanBillPluginTest {

    private Object company;
    private Object design;
    private Object build;
    private Object zhang;
    private Object li;
    private Object wang;
    /**
     * deptType is expected as the source of new and imported rows, while splitType is only set on
     * child rows in the split-task test.
     */
    private Object deptType;
    private Object splitType;

    @BeforeEach
    void saveRecords() {
        // Runs first so that the saves below start from a cleared store in every test, and plans
        // or tasks saved by one test cannot clash with another.
        EntityStore.clear();
        company = save("bos_org", "name", "Acme");
        design = save("bos_org", "name", "Design", "parent", company);
        build = save("bos_org", "name", "Build", "parent", company);
        // save treats a key starting with "+" as adding a row to that entry and skips the paired
        // value, so the null only keeps the pairs aligned. Only Zhang is flagged isincharge.
        zhang = save("bos_user", "name", "Zhang", "+entryentity", null, "dpt", design, "isincharge", true);
        li = save("bos_user", "name", "Li", "+entryentity", null, "dpt", build);
        wang = save("bos_user", "name", "Wang", "+entryentity", null, "dpt", design);
        deptType = save("pmpt_majortype", "number", "DEPT", "plantype", "DEPTPLAN");
        splitType = save("pmpt_majortype", "number", "SPLIT", "plantype", "DEPTFENJIEPLAN");
        // ROUTINEWORK is the task type new rows are expected to receive; the two types differ only
        // in checkboxisprojecttask, stored as the strings "0" and "1".
        save("pmpt_tasktype", "number", "ROUTINEWORK", "checkboxisprojecttask", "0");
        save("pmpt_tasktype", "number", "PROJ", "checkboxisprojecttask", "1");
        save("pmpt_transactiontype", "number", "RESULT");
        save("pmpt_transactiontype", "number", "OTHER");
        // Only Design gets a calendar, with workdays 1 to 5 over 2026. The date tests rely on 2
        // March 2026 being a Monday. A later test saves a newer calendar for Design with a later
        // modifytime.
        save("pmpt_projworkcalendarset", "org", design, "workdays", "1,2,3,4,5", "startdate", day("2026-01-01"),
                "enddate", day("2026-12-31"), "modifytime", day("2026-01-05"));
        // setUserId takes the key as a string, but setOrgId needs a Long, so the cast requires
        // save to return a Long key for bos_org.
        RequestContext.get().setUserId(zhang.toString());
        RequestContext.get().setOrgId((Long) company);
    }

    @Test
    void newBillTakesItsDefaultsAndTheNameFollowsOrgCycleAndRange() {
        // open(null) gives a new unsaved bill. Its defaults are version 1.0, the current user as
        // modifier and a required task number, and the total tab label is expected to read plain
        // text without a count.
        FormView view = open(null);
        assertEquals(new BigDecimal("1.0"), view.getModel().getValue("version"));
        assertEquals(zhang, pk(view.getModel().getValue("modifier")));
        assertTrue(view.<TextEdit>getControl("tasknumber").isMustInput());
        assertFalse(view.isVisible("level_1"));
        assertEquals("全部", view.<TabPage>getControl("totaltabpageap").getText().toString());

        // With Design, MONTH and 10 March, the range snaps to the whole month, 1 to 31 March. The
        // name joins the org name, the two-digit year, the month label and the version 1.0.
        view.getModel().setValue("org", design);
        view.getModel().setValue("planningcycle", "MONTH");
        view.getModel().setValue("timerange", day("2026-03-10"));
        assertEquals(day("2026-03-01"), view.getModel().getValue("STARTTIME"));
        assertEquals(day("2026-03-31"), view.getModel().getValue("ENDTIME"));
        assertEquals("Design26年3月度计划1.0", view.getModel().getValue("name"));
        // Changing the org once a range is set raises a confirmation. Answering yes rebuilds the
        // name with Build in place of Design.
        view.getModel().setValue("org", build);
        view.answer(true);
        assertEquals("Build26年3月度计划1.0", view.getModel().getValue("name"));
    }

    @Test
    void changingTheRangeOrCycleAsksFirstAndKeepsOrClearsTheTasks() {
        FormView view = plan(design, "MONTH", "2026-03-10");
        row(view, "A1", "Alpha");
        // Moving the range while a task row exists asks first. Answering no restores 10 March and
        // the 1 March start, and keeps the row.
        view.getModel().setValue("timerange", day("2026-05-05"));
        assertTrue(last(view).startsWith("confirm: 改变开始时间范围"));
        view.answer(false);
        assertEquals(day("2026-03-10"), view.getModel().getValue("timerange"));
        assertEquals(day("2026-03-01"), view.getModel().getValue("STARTTIME"));
        assertEquals(1, view.getModel().getEntryRowCount("taskentity"));

        // Switching to QUART and answering yes clears the rows. The period becomes the quarter
        // holding 10 March, so the start is 1 January and the name carries the first-quarter
        // label.
        view.getModel().setValue("planningcycle", "QUART");
        view.answer(true);
        assertEquals(0, view.getModel().getEntryRowCount("taskentity"));
        assertEquals(day("2026-01-01"), view.getModel().getValue("STARTTIME"));
        assertEquals("Design26年第一季度计划1.0", view.getModel().getValue("name"));
    }

    @Test
    void onePlanAnOrgAndPeriodEvenAfterTheBillIsSaved() {
        FormView view = plan(build, "QUART", "2026-02-15");
        row(view, "B1", "Beta");
        // The first save succeeds. The plan saved next repeats Build, QUART, version 1.0 and the
        // first quarter, so saving this bill again is cancelled with the duplicate message, while
        // its own range stays as entered.
        view.invokeOperation("save");
        save("pmpt_deptplan", "org", build, "planningcycle", "QUART", "version", new BigDecimal("1.0"),
                "STARTTIME", day("2026-01-01"), "ENDTIME", day("2026-03-31"));

        view.invokeOperation("save");
        assertEquals("cancelled: save", last(view));
        assertTrue(view.getRecords().contains("message: 该组织该时间段已存在部门计划，不允许重复制定。"));
        assertEquals(day("2026-02-15"), view.getModel().getValue("timerange"));

        // A second form for 20 January falls in the same quarter. Its range is rejected at once
        // and left null, so its save asks for a start time instead.
        FormView other = plan(build, "QUART", "2026-01-20");
        assertNull(other.getModel().getValue("timerange"));
        other.invokeOperation("save");
        assertTrue(other.getRecords().contains("message: 请先选择开始时间。"));
    }

    @Test
    void anOrgChosenLastIsCheckedForAPlanAndTheNextOrgStillPullsInItsTasks() {
        // Here the range is set before the org. Picking Build, which already has a March plan,
        // shows the duplicate message and clears org. Picking Design then pulls in task G, which
        // belongs to Design, has the DEPT plan type and has dates inside March.
        save("pmpt_deptplan", "org", build, "planningcycle", "MONTH", "version", new BigDecimal("1.0"),
                "STARTTIME", day("2026-03-01"), "ENDTIME", day("2026-03-31"));
        save("pmpt_task", "number", "G", "name", "Ground", "status", "C", "islatest", "1", "responsibledept", design,
                "belongplantype", deptType, "planstarttime", day("2026-03-03"), "planendtime", day("2026-03-20"));
        FormView view = open(null);
        view.getModel().setValue("planningcycle", "MONTH");
        view.getModel().setValue("timerange", day("2026-03-10"));
        view.getModel().setValue("org", build);
        assertTrue(view.getRecords().contains("message: 该组织该时间段已存在部门计划，不允许重复制定。"));
        assertNull(view.getModel().getValue("org"));
        view.getModel().setValue("org", design);
        assertEquals(Collections.singletonList("Ground"), numbers(view, "taskentity", "tasknametx"));
    }

    @Test
    void addingTasksAndSubTasksNeedsTheHeaderAndASelectedRow() {
        FormView view = open(null);
        // Adding a row to a blank bill is refused until an org is chosen. A row added under a
        // filled header takes the DEPT plan type, the ROUTINEWORK task type and the plan's org as
        // responsible department.
        view.invokeOperation("newentrytext");
        assertTrue(view.getRecords().contains("message: 请先选择所属组织。"));
        view = plan(design, "MONTH", "2026-03-10");
        row(view, "A", "Alpha");
        DynamicObject first = rowOf(view, 0);
        assertEquals(deptType, pk(first.get("tasksource")));
        assertEquals("ROUTINEWORK", first.getDynamicObject("tasktype").get("number"));
        assertEquals(design, pk(first.get("resdepttx")));

        // Without a selection inserttaskentry only shows a tip. With row 0 selected it adds a
        // level-2 child at index 1 whose pid is row 0's key, and row 0 stops being a leaf.
        view.invokeOperation("inserttaskentry");
        assertTrue(view.getRecords().contains("tip: 请先选择一行。"));
        view.select("taskentity", 0);
        view.invokeOperation("inserttaskentry");
        assertEquals(2, view.getModel().getEntryRowCount("taskentity"));
        assertEquals(first.getPkValue(), rowOf(view, 1).get("pid"));
        assertEquals(2, rowOf(view, 1).get("level"));
        assertEquals(false, rowOf(view, 0).get("isleaf"));
    }

    @Test
    void taskDatesFollowTheOrgCalendarAndRollUpToTheParent() {
        FormView view = plan(design, "MONTH", "2026-03-10");
        row(view, "A", "Alpha");
        // Worked example with Design's Monday-to-Friday calendar: a start of Monday 2 March and a
        // duration of 5 give Friday 6 March as the end.
        view.getModel().setValue("taskstarttimetx", day("2026-03-02"), 0);
        view.getModel().setValue("taskjdgqtx", new BigDecimal("5.0"), 0);
        assertEquals(day("2026-03-06"), view.getModel().getValue("taskendtimetx", 0));
        // The expected 2 equals the number of workdays after the 6 March end up to the 10 March
        // target, namely 9 and 10 March.
        view.getModel().setValue("taskmubiaotx", day("2026-03-10"), 0);
        assertEquals(new BigDecimal(2), view.getModel().getValue("tasktimepctx", 0));

        view.select("taskentity", 0);
        view.invokeOperation("inserttaskentry");
        // For the child, Monday 9 to Thursday 12 March spans 4 workdays. The parent's start and
        // end are then replaced by the child's dates.
        view.getModel().setValue("taskstarttimetx", day("2026-03-09"), 1);
        view.getModel().setValue("taskendtimetx", day("2026-03-12"), 1);
        assertEquals(new BigDecimal(4), view.getModel().getValue("taskjdgqtx", 1));
        assertEquals(day("2026-03-09"), view.getModel().getValue("taskstarttimetx", 0));
        assertEquals(day("2026-03-12"), view.getModel().getValue("taskendtimetx", 0));

        // An end before the start shows a message and leaves the end empty instead of keeping the
        // bad value.
        view.getModel().setValue("taskendtimetx", day("2026-03-01"), 1);
        assertTrue(view.getRecords().contains("message: 任务计划完成时间应晚于或等于任务计划开始时间。"));
        assertNull(view.getModel().getValue("taskendtimetx", 1));

        // B lands at index 2, after A and its child. Here the end is set first: counting 5
        // workdays back from Friday 13 March gives Monday 9 March as the start.
        row(view, "B", "Beta");
        view.getModel().setValue("taskendtimetx", day("2026-03-13"), 2);
        view.getModel().setValue("taskjdgqtx", new BigDecimal("5.0"), 2);
        assertEquals(day("2026-03-09"), view.getModel().getValue("taskstarttimetx", 2));
    }

    @Test
    void aSplitTasksStartIsCheckedAgainstItsParentNotTheRowAbove() {
        // Two children are inserted under P, and both are given the split plan type. The 5 March
        // start on row 2 is accepted. P's start then moves from 2 March to 5 March, because row 1
        // has no dates of its own.
        FormView view = plan(design, "MONTH", "2026-03-10");
        row(view, "P", "Pier");
        view.getModel().setValue("taskstarttimetx", day("2026-03-02"), 0);
        view.select("taskentity", 0);
        view.invokeOperation("inserttaskentry");
        view.select("taskentity", 0);
        view.invokeOperation("inserttaskentry");
        view.getModel().setValue("belongplantype", splitType, 1);
        view.getModel().setValue("belongplantype", splitType, 2);
        view.getModel().setValue("taskstarttimetx", day("2026-03-05"), 2);
        assertEquals(day("2026-03-05"), view.getModel().getValue("taskstarttimetx", 2));
        assertEquals(day("2026-03-05"), view.getModel().getValue("taskstarttimetx", 0));
    }

    @Test
    void peopleSetTheDepartmentsAndTaskNumbersStayUnique() {
        FormView view = plan(design, "MONTH", "2026-03-10");
        row(view, "A", "Alpha");
        row(view, "B", "Beta");
        // Lowercase "a" on row 2 clashes with row 1's "A", so the duplicate check ignores case.
        // The tip counts rows from 1, and the clashing number is cleared.
        view.getModel().setValue("tasknumber", "a", 1);
        assertTrue(view.getRecords().contains("tip: 第2行与第1行的任务编码重复，任务编码均为“a”。"));
        assertNull(view.getModel().getValue("tasknumber", 1));

        // Choosing Li sets the responsible department to Build. Adding Wang as a cooperating
        // person fills the cooperating departments with Design. Adding Li, who is already this
        // row's responsible person, is rejected with an exception.
        view.getModel().setValue("respersontx", li, 1);
        assertEquals(build, pk(view.getModel().getValue("resdepttx", 1)));
        view.getModel().setValue("multicooperationperson", Collections.singletonList(wang), 1);
        assertEquals(design, rowOf(view, 1).getDynamicObjectCollection("multicooperationdept").get(0).getDynamicObject("fbasedataid").getPkValue());
        assertThrows(KDBizException.class, () -> view.getModel().setValue("multicooperationperson", Collections.singletonList(li), 1));
    }

    @Test
    void tabsListTheMainAndAssistingTasksAndLevelLabelsExpandTheTree() {
        FormView view = plan(design, "MONTH", "2026-03-10");
        row(view, "A", "Alpha");
        row(view, "B", "Beta");
        // B is responsible to Build, with Design as cooperating department. A and its child A1
        // keep Design as responsible department. The child is inserted at index 1, so the rows
        // read A, A1, B.
        view.getModel().setValue("multicooperationdept", Collections.singletonList(design), 1);
        view.getModel().setValue("resdepttx", build, 1);
        view.select("taskentity", 0);
        view.invokeOperation("inserttaskentry");
        view.getModel().setValue("tasknumber", "A1", 1);
        view.invokeOperation("save");

        // The main-duty tab lists A and A1, and its label shows the count 2. The assisting tab
        // lists only B.
        view.tab("tabap", "zhuzetabpageap");
        assertEquals(Arrays.asList("A", "A1"), numbers(view, "entryentity1", "matasknumber"));
        assertEquals("主责[2]", view.<TabPage>getControl("zhuzetabpageap").getText().toString());
        view.tab("tabap", "xiebantabpageap");
        assertEquals(Collections.singletonList("B"), numbers(view, "entryentity2", "asstasknumber"));

        // After reopening, the deepest level is 2, so only the labels up to level_2 show. Clicking
        // level_2 expands the two top-level rows, A at index 0 and B at index 2.
        FormView reopened = open(view.getModel().getDataEntity().getPkValue());
        assertTrue(reopened.isVisible("level_2"));
        assertFalse(reopened.isVisible("level_3"));
        reopened.click("level_2");
        assertEquals(new HashSet<>(Arrays.asList(rowOf(reopened, 0).getPkValue().toString(), rowOf(reopened, 2).getPkValue().toString())),
                new HashSet<>(reopened.<TreeEntryGrid>getControl("taskentity").getExpandedNodes()));
    }

    @Test
    void rowsMoveUpgradeDowngradeAndDeleteOnTheTree() {
        // The rows are built as A, A1, A2, B. A1 and A2 are children of A, and each child is
        // inserted below the children already present.
        FormView view = plan(design, "MONTH", "2026-03-10");
        row(view, "A", "A");
        row(view, "B", "B");
        view.select("taskentity", 0);
        view.invokeOperation("inserttaskentry");
        view.getModel().setValue("tasknumber", "A1", 1);
        view.select("taskentity", 0);
        view.invokeOperation("inserttaskentry");
        view.getModel().setValue("tasknumber", "A2", 2);

        // Moving A2 up swaps it with its sibling A1. Moving A down carries its whole subtree past
        // B, so the order becomes B, A, A2, A1.
        view.select("taskentity", 2);
        view.invokeOperation("moveentryup");
        assertEquals(Arrays.asList("A", "A2", "A1", "B"), numbers(view, "taskentity", "tasknumber"));
        view.select("taskentity", 0);
        view.invokeOperation("moveentrydown");
        assertEquals(Arrays.asList("B", "A", "A2", "A1"), numbers(view, "taskentity", "tasknumber"));
        // Downgrading A makes it a child of B and pushes A1 one level deeper, to level 3.
        // Upgrading A again sets its pid back to 0, the value root rows use. Upgrading two
        // selected rows at once is refused.
        view.select("taskentity", 1);
        view.invokeOperation("downgrade");
        assertEquals(rowOf(view, 0).getPkValue(), rowOf(view, 1).get("pid"));
        assertEquals(3, rowOf(view, 3).get("level"));
        view.select("taskentity", 1);
        view.invokeOperation("upgrade");
        assertEquals(0L, rowOf(view, 1).get("pid"));
        view.select("taskentity", 1, 2);
        view.invokeOperation("upgrade");
        assertTrue(view.getRecords().contains("tip: 升级任务不允许多选行。"));

        // A, at row 2 counted from 1, still has children, so the delete is refused. Deleting the
        // leaf A1 asks first and removes only that row.
        view.select("taskentity", 1);
        view.invokeOperation("deleteentry");
        assertEquals("message: 请先删除第2行节点的子级任务。", last(view));
        view.select("taskentity", 3);
        view.invokeOperation("deleteentry");
        view.answer(true);
        assertEquals(Arrays.asList("B", "A", "A2"), numbers(view, "taskentity", "tasknumber"));
    }

    @Test
    void savedTasksOpenInTheirFormsAndFinishedOnesAreLocked() {
        FormView view = plan(design, "MONTH", "2026-03-10");
        row(view, "A", "Alpha");
        row(view, "B", "Beta");
        // A percent of 100 marks row 1 as finished. This is what later locks it against editing
        // and deleting.
        view.getModel().setValue("percent", new BigDecimal("100.0"), 1);
        view.select("taskentity", 0);
        // The unsaved-task tip is second to last, so at least one more record follows it.
        view.invokeOperation("viewtaskdetail");
        assertEquals("tip: 任务尚未保存。", view.getRecords().get(view.getRecords().size() - 2));
        view.invokeOperation("save");

        // The link on row 0's meeting count opens a child view, and that view is told to activate
        // its meeting resolution tab.
        view.link("meetassigncount", 0);
        assertEquals("meetresolution", view.getChildView().getFormShowParameter().getCustomParam("activedTab"));
        view.getChildView().close();
        view.select("taskentity", 0);
        // updateentry opens the row's task in pmpt_depttask. Returning seq 1, which counts rows
        // from 1, writes the edited name back to row 0 and keeps its responsible department.
        view.invokeOperation("updateentry");
        FormView edit = view.getChildView();
        assertEquals("pmpt_depttask", edit.getFormShowParameter().getFormId());
        assertEquals("Alpha", String.valueOf(edit.getModel().getValue("name")));
        edit.getModel().setValue("name", "Alpha edited");
        edit.invokeOperation("save");
        edit.returnDataToParent(Collections.singletonMap("seq", 1));
        edit.close();
        assertEquals("Alpha edited", String.valueOf(view.getModel().getValue("tasknametx", 0)));
        assertEquals(design, pk(view.getModel().getValue("resdepttx", 0)));

        // The finished row cannot be opened for editing. Its start date is disabled, and deleting
        // it is refused.
        view.select("taskentity", 1);
        view.invokeOperation("updateentry");
        assertTrue(view.getRecords().contains("message: 不能修改已完成的任务。"));
        assertFalse(view.isEnable("taskstarttimetx#1"));
        view.invokeOperation("deleteentry");
        assertEquals("message: 已完成的任务不允许删除。", last(view));
    }

    @Test
    void anAuditedBillClosesWithoutAskingAboutChanges() {
        FormView view = plan(design, "MONTH", "2026-03-10");
        row(view, "A", "Alpha");
        // Closing with unsaved rows asks first. Answering no leaves the view open.
        view.close();
        assertTrue(last(view).startsWith("confirm: 检测到您有更改内容"));
        view.answer(false);
        // Audit sets billstatus to C and removes the iscopy parameter set just before it. After
        // that, an edited row does not stop the close.
        view.getFormShowParameter().setCustomParam("iscopy", true);
        view.invokeOperation("audit");
        assertEquals("C", view.getModel().getValue("billstatus"));
        assertNull(view.getFormShowParameter().getCustomParam("iscopy"));
        view.getModel().setValue("tasknametx", "Changed", 0);
        view.close();
        assertTrue(view.isClosed());
    }

    @Test
    void peoplePickersAreLimitedToTheUsersRangeAndLeaveOutTheCoWorkers() {
        FormView view = plan(design, "MONTH", "2026-03-10");
        row(view, "A", "Alpha");
        // Row -1 opens the header assigner picker. Two records follow the list entry, and three
        // users exist, so the picker is limited to 2 of them.
        view.f7("assigner", -1);
        assertEquals("list bos_user: 2 rows", view.getRecords().get(view.getRecords().size() - 3));
        // Once Wang cooperates on row 0, the responsible-person picker shows only Zhang. The
        // cooperating-department picker lists Design.
        view.getModel().setValue("multicooperationperson", Collections.singletonList(wang), 0);
        view.f7("respersontx", 0);
        assertEquals("list bos_user: 1 rows", view.getRecords().get(view.getRecords().size() - 2));
        assertTrue(last(view).contains(" " + zhang + " Zhang"));
        view.f7("multicooperationdept", 0);
        assertTrue(last(view).contains(" " + design + " Design"));
        view.f7("multicooperationperson", 0);
        assertEquals("list bos_user: 2 rows", view.getRecords().get(view.getRecords().size() - 3));
        // Only one of the two task types is offered in the picker.
        view.f7("tasktype", 0);
        assertTrue(view.getRecords().contains("list pmpt_tasktype: 1 rows"));
    }

    @Test
    void aMonthPlanPullsInTheDeptsTasksAndFollowsTheirNewVersions() {
        // The task below overlaps March and has percent zero. M2 lies wholly in April, so only
        // Mast is pulled in, and its row is linked to it through relationtask.
        Object planType = deptType;
        Object mast = save("pmpt_task", "number", "M1", "name", "Mast", "status", "C", "islatest", "1", "responsibledept", design,
                "belongplantype", planType, "planstarttime", day("2026-03-03"), "planendtime", day("2026-03-20"), "percent", BigDecimal.ZERO, "achievementnode", "0");
        save("pmpt_task", "number", "M2", "name", "Deck", "status", "C", "islatest", "1", "responsibledept", design,
                "belongplantype", planType, "planstarttime", day("2026-04-03"), "planendtime", day("2026-04-20"));
        FormView view = plan(design, "MONTH", "2026-03-10");
        assertEquals(Collections.singletonList("Mast"), numbers(view, "taskentity", "tasknametx"));
        assertEquals(mast, pk(view.getModel().getValue("relationtask", 0)));
        // Rows pulled in automatically cannot be deleted from a month plan.
        view.select("taskentity", 0);
        view.invokeOperation("deleteentry");
        assertEquals("message: 编制月度或周计划时，不允许删除自动引入的任务。", last(view));
        view.invokeOperation("save");

        // Mast v2 points back to Mast through sourcetask, and Mast is marked as no longer latest.
        // Rail is a new March task for Design.
        Object mast2 = save("pmpt_task", "number", "M1", "name", "Mast v2", "status", "C", "islatest", "1", "responsibledept", design,
                "belongplantype", planType, "planstarttime", day("2026-03-05"), "planendtime", day("2026-03-25"), "sourcetask", mast, "achievementnode", "0");
        DynamicObject old = EntityStore.load("pmpt_task", mast);
        old.set("islatest", "0");
        EntityStore.save(old);
        save("pmpt_task", "number", "M4", "name", "Rail", "status", "C", "islatest", "1", "responsibledept", design,
                "belongplantype", planType, "planstarttime", day("2026-03-10"), "planendtime", day("2026-03-12"), "achievementnode", "0");
        // Reopening swaps the row to the latest version, appends Rail with a tip, and keeps M1 as
        // the row number. The new row then saves cleanly.
        FormView reopened = open(view.getModel().getDataEntity().getPkValue());
        assertTrue(reopened.getRecords().contains("tip: 引入的任务有调整，已更新到最新版本。"));
        assertEquals(Arrays.asList("Mast v2", "Rail"), numbers(reopened, "taskentity", "tasknametx"));
        assertEquals(Arrays.asList("M1", "M4"), numbers(reopened, "taskentity", "tasknumber"));
        reopened.invokeOperation("save");
        assertTrue(reopened.getRecords().contains("done: save"));
        // After the save, row 0 links to Mast v2 and carries its 25 March end. Name and type are
        // locked, while the responsible person stays editable.
        assertEquals(mast2, pk(reopened.getModel().getValue("relationtask", 0)));
        assertEquals(day("2026-03-25"), reopened.getModel().getValue("taskendtimetx", 0));
        assertFalse(reopened.isEnable("tasknametx#0"));
        assertFalse(reopened.isEnable("tasktype#0"));
        assertTrue(reopened.isEnable("respersontx#0"));
    }

    @Test
    void aTaskPulledInOnReopenHangsUnderItsParentInThePlanAlsoThroughTheLatestVersionOfAnAncestorsRelatedTask() {
        // Rail is in the plan when it is first saved. The later tasks form a chain: Xray's parent
        // is Quay, Quay relates to Old, and the latest version of Old, Old v2, has Rail as its
        // parent.
        Object rail = save("pmpt_task", "number", "R", "name", "Rail", "status", "C", "islatest", "1", "responsibledept", design,
                "belongplantype", deptType, "planstarttime", day("2026-03-03"), "planendtime", day("2026-03-20"));
        FormView view = plan(design, "MONTH", "2026-03-10");
        view.invokeOperation("save");
        Object old = save("pmpt_task", "number", "O", "name", "Old", "status", "C", "islatest", "0", "responsibledept", build);
        save("pmpt_task", "number", "O", "name", "Old v2", "status", "C", "islatest", "1", "responsibledept", build, "sourcetask", old, "parent", rail);
        Object quay = save("pmpt_task", "number", "Q", "name", "Quay", "status", "C", "islatest", "1", "responsibledept", build, "relationtask", old);
        save("pmpt_task", "number", "X", "name", "Xray", "status", "C", "islatest", "1", "responsibledept", design, "parent", quay,
                "belongplantype", deptType, "planstarttime", day("2026-03-05"), "planendtime", day("2026-03-10"));
        // On reopen, Xray is pulled in through that chain and becomes a child of Rail's row.
        FormView reopened = open(view.getModel().getDataEntity().getPkValue());
        assertEquals(Arrays.asList("Rail", "Xray"), numbers(reopened, "taskentity", "tasknametx"));
        assertEquals(rowOf(reopened, 0).getPkValue(), rowOf(reopened, 1).get("pid"));
    }

    @Test
    void deliverableTypesShowTheResultFilesAndTheTasksExportToExcel() {
        FormView view = plan(design, "MONTH", "2026-03-10");
        row(view, "A", "Alpha");
        view.select("taskentity", 0);
        // The fixture keeps no key for RESULT, so it is looked up by number among all transaction
        // types.
        Object result = EntityStore.query("pmpt_transactiontype", null, null).stream()
                .filter(t -> "RESULT".equals(t.get("number"))).findFirst().get().getPkValue();
        // transactiontype takes a list of keys. Choosing RESULT shows the result panel and enables
        // the result-document entry, and an empty list hides the panel again.
        view.getModel().setValue("transactiontype", Collections.singletonList(result), 0);
        assertTrue(view.isVisible("advconap1"));
        assertTrue(view.isEnable("taskresultdocentry"));
        view.getModel().setValue("transactiontype", Collections.emptyList(), 0);
        assertFalse(view.isVisible("advconap1"));

        // The download record must name an xlsx file whose name contains the bill and entry keys.
        view.invokeOperation("exportexcel");
        assertTrue(last(view).matches("download: .*pmpt_deptplan_taskentity.*\\.xlsx"));
    }

    @Test
    void aNewVersionCountsUpAdjustsItsRowsAndOffersToFollowAChangedCalendar() {
        // The first plan ends on 6 March (2 March plus 5 workdays) and is audited before it is
        // copied.
        FormView first = plan(design, "MONTH", "2026-03-10");
        row(first, "A", "Alpha");
        first.getModel().setValue("taskstarttimetx", day("2026-03-02"), 0);
        first.getModel().setValue("taskjdgqtx", new BigDecimal("5.0"), 0);
        first.invokeOperation("audit");
        Object firstId = first.getModel().getDataEntity().getPkValue();
        // The new calendar drops Friday, and its modifytime is one minute in the future, so it is
        // newer than anything saved so far.
        save("pmpt_projworkcalendarset", "org", design, "workdays", "1,2,3,4", "modifytime", new Date(System.currentTimeMillis() + 60000));
        // This attachment belongs to the first plan and points to an uploaded one-byte file.
        save("bos_attachment", "fbilltype", "pmpt_deptplan", "fattachmentpanel", "attachmentpanel", "finterid", firstId.toString(), "fattachmentname", "a.txt",
                "ffileid", FileServiceFactory.getAttachmentFileService().upload(new FileItem("a.txt", "/test/a.txt", new ByteArrayInputStream(new byte[1]))));
        // The copy opens the first plan's key with the copy flags and names the first plan as its
        // parent bill.
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("pmpt_deptplan");
        parameter.setPkId(firstId);
        parameter.setCustomParam("iscopy", true);
        parameter.setCustomParam("invokeOper", "copy");
        parameter.setCustomParam("parentBillId", firstId);
        FormView copy = FormView.open(parameter, line -> { });
        // The copy counts the version up to 2.0 and refers back to the first plan as the changed
        // plan and the source plan; the source plan is stored as a string. The org is locked, and
        // each row points to its earlier task and has status A.
        assertEquals(new BigDecimal("2.0"), copy.getModel().getValue("version"));
        assertEquals(firstId, copy.getModel().getValue("prechangeplan"));
        assertEquals(firstId.toString(), copy.getModel().getValue("sourceplan"));
        assertFalse(copy.isEnable("org"));
        assertEquals(rowOf(first, 0).getPkValue(), pk(copy.getModel().getValue("prechangetask", 0)));
        assertEquals("A", copy.getModel().getValue("status", 0));
        // Recalculating with Monday-to-Thursday workdays: 5 days from Monday 2 March are 2, 3, 4,
        // 5 and 9 March, so the end becomes 9 March.
        assertTrue(copy.getRecords().contains("confirm: 检测到部门日历已修改，是否需要重新计算时间？"));
        copy.answer(true);
        assertEquals(day("2026-03-09"), copy.getModel().getValue("taskendtimetx", 0));
        // the attachments copied (twice) to the unsaved bill belong to it once it is saved
        copy.invokeOperation("save");
        // Owners are collected in store order: the first plan's attachment, then the two copies
        // that now carry the copy's key.
        List<String> owners = new ArrayList<>();
        EntityStore.query("bos_attachment", null, null).forEach(a -> owners.add(String.valueOf(a.get("finterid"))));
        String copyId = copy.getModel().getDataEntity().getPkValue().toString();
        assertEquals(Arrays.asList(firstId.toString(), copyId, copyId), owners);
    }

    @Test
    void projectTasksPickedInTheDialogBecomeRows() {
        Object planType = deptType;
        Object project = save("bd_project", "name", "Bridge");
        Object pier = save("pmpt_task", "number", "P1", "name", "Pier", "status", "C", "islatest", "1", "responsibledept", design,
                "belongplantype", planType, "project", project, "planstarttime", day("2026-02-03"), "planendtime", day("2026-05-20"));
        // projecttask on a new bill with no header values is cancelled.
        FormView view = open(null);
        view.invokeOperation("projecttask");
        assertEquals("cancelled: projecttask", last(view));
        view = plan(design, "QUART", "2026-02-10");
        row(view, "A", "Alpha");
        view.select("taskentity", 0);
        view.invokeOperation("inserttaskentry");
        view.getModel().setValue("tasknametx", "Alpha child", 1);
        // The dialog receives the plan org as deptid. The keys it returns are added as rows at the
        // end, after Alpha's child, which keeps Alpha as its parent.
        view.invokeOperation("projecttask");
        FormView dialog = view.getChildView();
        assertEquals("pmpt_taskimportf7", dialog.getFormShowParameter().getFormId());
        assertEquals(design, dialog.getFormShowParameter().getCustomParam("deptid"));
        dialog.returnDataToParent(new ArrayList<>(Collections.singletonList(pier)));
        dialog.close();
        assertEquals(Arrays.asList("Alpha", "Alpha child", "Pier"), numbers(view, "taskentity", "tasknametx"));
        assertEquals(rowOf(view, 0).getPkValue(), rowOf(view, 1).get("pid"));
        // The pulled-in row also takes its task's project.
        assertEquals(project, pk(view.getModel().getValue("taskprojecttx", 2)));
    }

    @Test
    void anExcelImportReplacesTheTasksOfASavedBill() throws IOException {
        FormView view = plan(design, "QUART", "2026-02-10");
        row(view, "Q1", "First");
        // Importing before the first save throws. After saving, a confirmation comes first, and
        // answering yes opens the import dialog.
        assertThrows(KDBizException.class, () -> view.invokeOperation("importdepttask"));
        view.invokeOperation("save");
        view.invokeOperation("importdepttask");
        view.answer(true);
        FormView dialog = view.getChildView();
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // The header row uses field keys plus a parent-name column. I2 names "Parent", the
            // name of I1, so it is imported as I1's child.
            String[][] rows = {{"tasknumber", "tasknametx", "上级名称"}, {"I1", "Parent", ""}, {"I2", "Child", "Parent"}};
            book.createSheet();
            for (int r = 0; r < rows.length; r++) {
                Row row = book.getSheetAt(0).createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
            book.write(out);
            // The upload path includes nanoTime so each run writes a distinct file, and the dialog
            // reads the path from its page cache under uploadfileurl.
            dialog.getPageCache().put("uploadfileurl", FileServiceFactory.getAttachmentFileService()
                    .upload(new FileItem("t.xlsx", "/test/" + System.nanoTime() + ".xlsx", new ByteArrayInputStream(out.toByteArray()))));
        }
        // Confirming replaces Q1 with I1 and I2 and gives them the DEPT source. The stored bill
        // already holds both rows without another save.
        dialog.invokeOperation("pm-confirm");
        assertEquals(Arrays.asList("I1", "I2"), numbers(view, "taskentity", "tasknumber"));
        assertEquals(rowOf(view, 0).getPkValue(), rowOf(view, 1).get("pid"));
        assertEquals(deptType, pk(view.getModel().getValue("tasksource", 1)));
        assertEquals(2, EntityStore.load("pmpt_deptplan", view.getModel().getDataEntity().getPkValue())
                .getDynamicObjectCollection("taskentity").size());
    }

    @Test
    void aResultDocumentsTemplateDownloadsFromItsRow() {
        // The attachment type carries a template path. The test then selects row 0 and adds two
        // result-document rows under it.
        Object drawing = save("pmpt_attachtype", "name", "Drawing", "templatefileurl", "/tpl/drawing.dwg");
        FormView view = plan(design, "MONTH", "2026-03-10");
        row(view, "A", "Alpha");
        view.select("taskentity", 0);
        view.getModel().createNewEntryRow("taskresultdocentry");
        view.getModel().createNewEntryRow("taskresultdocentry");
        // Only the second result row gets the type, and its template link downloads the file named
        // in the template path.
        view.getModel().setValue("attachtype", drawing, 1);
        view.link("templatefile", 1);
        assertTrue(last(view).startsWith("download: ") && last(view).endsWith("drawing.dwg"));
    }

    /**
     * Sets org, cycle and range in that order. The order matters: an org picked after the range is
     * checked at once against existing plans.
     */
    private FormView plan(Object org, String cycle, String range) {
        FormView view = open(null);
        view.getModel().setValue("org", org);
        view.getModel().setValue("planningcycle", cycle);
        view.getModel().setValue("timerange", day(range));
        return view;
    }

    /**
     * Assumes newentrytext appends its row at the end, so the new row is the last index.
     */
    private static void row(FormView view, String number, String name) {
        view.invokeOperation("newentrytext");
        int row = view.getModel().getEntryRowCount("taskentity") - 1;
        view.getModel().setValue("tasknumber", number, row);
        view.getModel().setValue("tasknametx", name, row);
    }

    private static DynamicObject rowOf(FormView view, int row) {
        return view.getModel().getEntryRowEntity("taskentity", row);
    }

    /**
     * Collects any field's value as a string, or null, for every row of the named entry in row
     * order.
     */
    private static List<Object> numbers(FormView view, String entry, String field) {
        List<Object> numbers = new ArrayList<>();
        view.getModel().getEntryEntity(entry).forEach(row -> numbers.add(row.get(field) == null ? null : row.get(field).toString()));
        return numbers;
    }

    /**
     * Returns the newest record. It throws if the view has recorded nothing yet.
     */
    private static String last(FormView view) {
        return view.getRecords().get(view.getRecords().size() - 1);
    }

    /**
     * Expects a DynamicObject or null; any other value fails the cast.
     */
    private static Object pk(Object value) {
        return value == null ? null : ((DynamicObject) value).getPkValue();
    }

    /**
     * A null pk opens a new bill. Records are only kept on the view, because the line consumer
     * ignores them.
     */
    private static FormView open(Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("pmpt_deptplan");
        parameter.setPkId(pk);
        return FormView.open(parameter, line -> { });
    }

    /**
     * Parses as midnight in the default time zone. Bad text becomes an IllegalArgumentException
     * that carries it.
     */
    private static Date day(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }

    /**
     * Takes alternating key and value arguments, and every key must be a String. A trailing key
     * without a value fails with an index error unless it starts with "+". The result is used as
     * the record's primary key throughout.
     */
    private static Object save(String entity, Object... values) {
        FormDataModel model = new FormDataModel(FormMetadata.get(entity).getDataEntityType());
        for (int i = 0; i < values.length; i += 2) {
            if (((String) values[i]).startsWith("+")) {
                model.createNewEntryRow(((String) values[i]).substring(1));
            } else {
                model.setValue((String) values[i], values[i + 1]);
            }
        }
        return EntityStore.save(model.getDataEntity());
    }
}
