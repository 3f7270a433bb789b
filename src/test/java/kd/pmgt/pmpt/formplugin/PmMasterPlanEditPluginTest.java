/*
 * Tests the master plan bill form (pmpt_masterplan) through FormView, using data that saveRecords
 * stores before each test: three orgs, two users in different departments, projects in several
 * states, WBS items, project stages, approvals and a work calendar for the Build dept. Tests set
 * fields, pick from F7 lists, answer confirmations and invoke operations. They then check the task
 * entry rows and the lines that view.getRecords() logs, often reading them by position from the
 * end. planOn opens the form for build and sets a project, which fills the rows either from the
 * project's level-one WBS or, when it has none, from its stages. The package-visible helpers save
 * and date, together with xlsx, build the stored records and the uploaded workbooks.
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
import java.util.Date;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.field.DateEdit;
import kd.bos.metadata.FormMetadata;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.EntityStore;

class PmMasterPlanEditPluginTest {

    /**
     * Primary keys of the saved orgs, users and projects that the tests pass into the form and
     * compare with.
     */
    private Object head;
    private Object build;
    private Object design;
    private Object zhang;
    private Object li;
    private Object bridge;
    private Object tunnel;

    /**
     * The store is cleared first, so that keys, and the lists the pickers show, come only from the
     * records saved below.
     */
    @BeforeEach
    void saveRecords() {
        EntityStore.clear();
        head = save("bos_org", "number", "O1", "name", "Head office");
        build = save("bos_org", "number", "O2", "name", "Build dept", "parent", head);
        design = save("bos_org", "number", "O3", "name", "Design dept", "parent", head);
        zhang = saveUser("Zhang", build);
        li = saveUser("Li", design);
        // Zhang, whose department is build, is the current user and head is the current org.
        RequestContext.get().setUserId(zhang.toString());
        RequestContext.get().setOrgId((Long) head);
        Object running = save("pmas_projectstatus", "number", "RUN");
        // The suspended status is saved with an explicit id, unlike the running one.
        Object suspended = save("pmas_projectstatus", "id", 1003L, "number", "SUSPEND");
        // Bridge and Tunnel are enabled, have status C and are running; the project picker test
        // expects exactly these two.
        bridge = save("bd_project", "number", "P1", "name", "Bridge", "enable", "1", "status", "C", "prostatus", running);
        tunnel = save("bd_project", "number", "P2", "name", "Tunnel", "enable", "1", "status", "C", "prostatus", running);
        // P3 differs from the listed projects only by its suspended status and P4 only by status
        // A; both must stay out of the picker.
        save("bd_project", "number", "P3", "name", "Paused", "enable", "1", "status", "C", "prostatus", suspended);
        save("bd_project", "number", "P4", "name", "Draft", "enable", "1", "status", "A", "prostatus", running);
        save("pmpt_majortype", "number", "MP", "name", "Master plan", "plantype", "MAINPLAN");
        save("pmpt_tasktype", "number", "KEYNODE", "name", "Key node");
        // W1 and W2 are level 1 and carry dates and a schedule, so only they become plan rows; W3
        // is level 2 and has no dates.
        save("pmbs_wbs", "project", bridge, "number", "W1", "name", "Piers", "level", 1L, "status", "C", "enable", "1",
                "schedule", new BigDecimal(100), "planstarttime", date("2026-03-02"), "planendtime", date("2026-03-13"));
        save("pmbs_wbs", "project", bridge, "number", "W2", "name", "Deck", "level", 1L, "status", "C", "enable", "1",
                "schedule", new BigDecimal(20), "planstarttime", date("2026-03-16"), "planendtime", date("2026-04-10"));
        save("pmbs_wbs", "project", bridge, "number", "W3", "name", "Railings", "level", 2L, "status", "C", "enable", "1");
        // The stages are saved with Digging (serial 2) first, yet the rows come out as S1 then S2,
        // which shows that they follow serial and not save order.
        Object digging = save("pmas_projectstage", "number", "S2", "serial", 2L);
        Object designing = save("pmas_projectstage", "number", "S1", "serial", 1L);
        // Only the Design stage is at 100%, and the stage test expects a real end date (Tunnel's
        // audit date, 12 March) only on that row.
        save("pmas_prostatus", "project", tunnel, "projectstage", digging, "stagename", "Digging", "statuspercent", new BigDecimal(30));
        save("pmas_prostatus", "project", tunnel, "projectstage", designing, "stagename", "Design", "statuspercent", new BigDecimal(100));
        // The audit dates give each running project an approval; Tunnel's date is the one expected
        // as the finished stage's real end.
        save("pmas_pro_approval", "pro", bridge, "prostatus", running, "auditdate", date("2026-03-10"));
        save("pmas_pro_approval", "pro", tunnel, "prostatus", running, "auditdate", date("2026-03-12"));
        // The build calendar has Monday to Friday as workdays from 2026-01-01 to 2027-12-31. The
        // "+dateentry" key creates a date row, its null value is skipped, and date and isworkday
        // then mark Monday 9 March as a day off.
        save("pmpt_projworkcalendarset", "org", build, "workdays", "1,2,3,4,5", "startdate", date("2026-01-01"),
                "enddate", date("2027-12-31"), "+dateentry", null, "date", date("2026-03-09"), "isworkday", false);
    }

    /**
     * The caller's orgId sets org. The project picker lists only Bridge and Tunnel, and once
     * Bridge has a saved plan it offers only Tunnel.
     */
    @Test
    void orgComesFromTheCallerAndTheProjectPickerOffersActiveApprovedProjectsWithoutAPlan() {
        FormView view = open("" + build);
        assertEquals(build, ((DynamicObject) view.getModel().getValue("org")).getPkValue());

        view.f7("project", -1);
        // The header line sits third from the end because two project lines follow it.
        assertEquals("list bd_project: 2 rows", view.getRecords().get(view.getRecords().size() - 3));
        view.pick(0);
        // Picking Bridge names the bill after the project, followed by a fixed suffix.
        assertEquals("Bridge主计划", view.getModel().getValue("billname"));
        view.invokeOperation("save");

        // A second form for the same org now lists Tunnel alone, as row [0].
        FormView other = open("" + build);
        other.f7("project", -1);
        assertEquals("  [0] " + tunnel + " Tunnel P2", last(other));
    }

    /**
     * Bridge has WBS, so its rows are W1 and W2, each linked to its WBS item and given the KEYNODE
     * task type.
     */
    @Test
    void aProjectWithWbsGetsRowsFromItsLevelOneWbsOnTheOrgCalendar() {
        FormView view = planOn(bridge);

        DynamicObjectCollection rows = view.getModel().getEntryEntity("taskentity");
        assertEquals(Arrays.asList("W1", "W2"), values(rows, "number"));
        // W1 runs from 2 to 13 March: ten weekdays minus the 9 March day off gives an absolute
        // duration of 9.
        assertEquals(new BigDecimal(9), rows.get(0).get("absoluteduration"));
        assertEquals(Boolean.TRUE, rows.get(0).get("relatedwbs"));
        // The relatedwbs cell of a row filled from WBS is disabled.
        assertFalse(view.isEnable("relatedwbs#0"));
        assertEquals("KEYNODE", EntityStore.load("pmpt_tasktype", rows.get(0).getDynamicObject("tasktype").getPkValue()).get("number"));
    }

    /**
     * Tunnel has no WBS, so its rows come from its two stages, ordered by serial.
     */
    @Test
    void aProjectWithoutWbsGetsRowsFromItsStagesInStageOrder() {
        FormView view = planOn(tunnel);

        DynamicObjectCollection rows = view.getModel().getEntryEntity("taskentity");
        assertEquals(Arrays.asList("Design", "Digging"), Arrays.asList(rows.get(0).getLocaleString("name").getLocaleValue(),
                rows.get(1).getLocaleString("name").getLocaleValue()));
        assertEquals(Arrays.asList("S1", "S2"), values(rows, "number"));
        // Only the Design stage, at 100%, gets a real end time, and it equals Tunnel's audit date.
        assertEquals(date("2026-03-12"), rows.get(0).get("realendtime"));
        assertNull(rows.get(1).get("realendtime"));
    }

    /**
     * Changing the project asks for confirmation first. No restores Bridge and keeps its rows; yes
     * rebuilds the rows and the bill name from Tunnel.
     */
    @Test
    void changingTheProjectAsksFirstAndNoSetsTheOldProjectBack() {
        FormView view = planOn(bridge);

        view.getModel().setValue("project", tunnel);
        assertEquals("confirm: 切换项目会清空分录所有任务，是否继续？", last(view));
        // Answering no must undo the change that setValue already made, restoring Bridge as the
        // project.
        view.answer(false);
        assertEquals(bridge, ((DynamicObject) view.getModel().getValue("project")).getPkValue());
        assertEquals(Arrays.asList("W1", "W2"), values(view.getModel().getEntryEntity("taskentity"), "number"));

        view.getModel().setValue("project", tunnel);
        view.answer(true);
        assertEquals(Arrays.asList("S1", "S2"), values(view.getModel().getEntryEntity("taskentity"), "number"));
        assertEquals("Tunnel主计划", view.getModel().getValue("billname"));

        // A null project clears the bill name and leaves the entry empty.
        view.getModel().setValue("project", null);
        assertNull(view.getModel().getValue("billname"));
        assertTrue(view.getModel().getEntryEntity("taskentity").isEmpty());
    }

    /**
     * The switchproject operation opens a child list of two projects; picking row 1 sets Tunnel
     * and rebuilds the rows from its stages.
     */
    @Test
    void switchProjectListRebuildsTheRows() {
        FormView view = planOn(bridge);

        view.invokeOperation("switchproject");
        ListView list = (ListView) view.getChildView();
        // The list holds two rows.
        assertEquals(2, list.getRows().size());
        list.pick(1);
        assertEquals(tunnel, ((DynamicObject) view.getModel().getValue("project")).getPkValue());
        assertEquals(Arrays.asList("S1", "S2"), values(view.getModel().getEntryEntity("taskentity"), "number"));
    }

    /**
     * Rows 2 and 3 (shown to the user as rows 3 and 4) are new tasks; "t1" clashes with "T1" and
     * "Piers" clashes with W1's name.
     */
    @Test
    void duplicateNamesAndNumbersAreRefusedOnTheChangedRow() {
        FormView view = planOn(bridge);
        addTask(view, "T1", "Survey");
        // "t1" is refused against "T1", so the number check here ignores letter case.
        addTask(view, "t1", "Piers");

        // The number tip is logged just before the name confirmation, so it is second from the
        // end.
        assertEquals("tip: 第4行与第3行的任务编码重复，任务编码均为“t1”。", view.getRecords().get(view.getRecords().size() - 2));
        assertTrue(last(view).startsWith("confirm: 任务名称已存在。 (“任务名称”值“Piers”已存在，请输入其他值。\n第4行与第1行"));
        // Both refused values are cleared on the changed row only, while the earlier row keeps
        // "T1".
        assertNull(view.getModel().getValue("number", 3));
        assertNull(view.getModel().getValue("name", 3));
        assertEquals("T1", view.getModel().getValue("number", 2));
    }

    /**
     * T2 (row 3) is moved under T1 and set to FS with a relative duration of 1. Its predecessor
     * list offers only W1 and W2, which excludes T1, now a parent, and T2 itself.
     */
    @Test
    void predecessorPickerListsOtherLeafRowsAndThePickSetsTheStartOnTheCalendar() {
        FormView view = planOn(bridge);
        addTask(view, "T1", "Survey");
        addTask(view, "T2", "Soil test");
        // select marks the rows that the next operation acts on, here T2 before downgrade.
        view.select("taskentity", 3);
        view.invokeOperation("downgrade");
        view.getModel().setValue("logical", "FS", 3);
        view.getModel().setValue("relativeduration", new BigDecimal(1), 3);

        // The F7 for pretask is opened on row 3 and its list is read as a child view.
        view.f7("pretask", 3);
        ListView list = (ListView) view.getChildView();
        assertEquals(Arrays.asList("W1", "W2"), values(list.getRows(), "number"));
        list.pick(0);
        assertEquals(view.getModel().getEntryRowEntity("taskentity", 0).getPkValue(),
                view.getModel().getEntryRowEntity("taskentity", 3).getDynamicObject("pretask").getPkValue());
        // W1 ends on Friday 13 March, and both T2 and its parent T1 are expected to start on
        // Monday 16 March, the next workday on the calendar.
        assertEquals(date("2026-03-16"), view.getModel().getValue("planstarttime", 3));
        assertEquals(date("2026-03-16"), view.getModel().getValue("planstarttime", 2));
    }

    /**
     * The rows are W1, W2, T1, T2 (3 to 5 March) and T3 (from 10 March), and the test tracks how
     * the parent dates follow downgrade, a date change and upgrade.
     */
    @Test
    void downgradeAndUpgradeMoveTheRowsWithTheirChecksAndParentDates() {
        FormView view = planOn(bridge);
        addTask(view, "T1", "Survey");
        addTask(view, "T2", "Soil test");
        view.getModel().setValue("planstarttime", date("2026-03-03"), 3);
        view.getModel().setValue("planendtime", date("2026-03-05"), 3);
        addTask(view, "T3", "Report");
        view.getModel().setValue("planstarttime", date("2026-03-10"), 4);

        // WBS row W1 may not be downgraded; the tip is second from the end of the records.
        view.select("taskentity", 0);
        view.invokeOperation("downgrade");
        assertEquals("tip: 当前选中任务为WBS数据，不允许降级。", view.getRecords().get(view.getRecords().size() - 2));
        // Downgrading T2 and T3 together makes both children of T1, the row above them.
        view.select("taskentity", 3, 4);
        view.invokeOperation("downgrade");
        DynamicObjectCollection rows = view.getModel().getEntryEntity("taskentity");
        assertEquals(Arrays.asList(rows.get(2).getPkValue(), rows.get(2).getPkValue()), values(rows.subList(3, 5), "pid"));
        // T1 becomes a non-leaf row and takes its dates from its children: the earliest start, 3
        // March, and the end, 5 March.
        assertEquals(Boolean.FALSE, rows.get(2).get("isleaf"));
        assertEquals(date("2026-03-03"), rows.get(2).get("planstarttime"));
        assertEquals(date("2026-03-05"), rows.get(2).get("planendtime"));
        // Moving the child's start to 4 March also moves the parent's start, so the parent dates
        // follow later edits too.
        view.getModel().setValue("planstarttime", date("2026-03-04"), 3);
        assertEquals(date("2026-03-04"), rows.get(2).get("planstarttime"));

        view.select("taskentity", 3);
        // Upgrading T2 moves it after its former sibling T3, sets its pid to 0L, and leaves T1's
        // start at 10 March from T3 alone.
        view.invokeOperation("upgrade");
        assertEquals(Arrays.asList("W1", "W2", "T1", "T3", "T2"), values(rows, "number"));
        assertEquals(0L, rows.get(4).get("pid"));
        // T1's start is now 10 March, taken from T3, its one remaining child.
        assertEquals(date("2026-03-10"), rows.get(2).get("planstarttime"));

        // Once T3 (row 3) has W1 as its predecessor, the upgrade throws KDBizException.
        rows.get(3).set("pretask", rows.get(0));
        view.select("taskentity", 3);
        assertThrows(KDBizException.class, () -> view.invokeOperation("upgrade"));
    }

    /**
     * The rows are W1, W2, T1, its child T2, and T3, where T3 has T2 as its predecessor; the test
     * checks the refusals, the confirmation and the removal of children.
     */
    @Test
    void deleteChecksTheRowsAsksAndTakesTheChildrenToo() {
        FormView view = planOn(bridge);
        addTask(view, "T1", "Survey");
        addTask(view, "T2", "Soil test");
        view.select("taskentity", 3);
        view.invokeOperation("downgrade");
        addTask(view, "T3", "Report");
        // T3's pretask points at T2 so that the later delete of T1 and T2 has to clear it.
        view.getModel().getEntryRowEntity("taskentity", 4).set("pretask", view.getModel().getEntryRowEntity("taskentity", 3));

        view.select("taskentity", 0);
        // Deleting a WBS row is cancelled and a tip is logged.
        view.invokeOperation("deleteentry");
        assertEquals("cancelled: deleteentry", last(view));
        assertTrue(view.getRecords().contains("tip: 当前任务为WBS数据，无法删除。"));
        // A row at 100% blocks the delete of the whole selection.
        view.getModel().setValue("percent", new BigDecimal(100), 4);
        view.select("taskentity", 2, 4);
        view.invokeOperation("deleteentry");
        assertEquals("tip: 不允许删除完成百分比为100%的任务。", view.getRecords().get(view.getRecords().size() - 2));
        view.select("taskentity", 2);
        view.invokeOperation("deleteentry");
        // T1 has a child, so deleting it asks first; answering no keeps all 5 rows.
        assertTrue(view.getRecords().contains("confirm: 删除该任务的同时将删除子任务，是否继续？"));
        view.answer(false);
        assertEquals(5, view.getModel().getEntryRowCount("taskentity"));
        // The selection is still T1, so this run of the delete removes T1 and its child T2 once
        // confirmed.
        view.invokeOperation("deleteentry");
        view.answer(true);

        // T3 moves up to index 2, and its predecessor, the deleted T2, is cleared.
        assertEquals(Arrays.asList("W1", "W2", "T3"), values(view.getModel().getEntryEntity("taskentity"), "number"));
        assertNull(view.getModel().getValue("pretask", 2));
    }

    /**
     * After save, each finished WBS row gets a completion status from its real end against its
     * planned end, gets the MP task source and is stored as a pmpt_task.
     */
    @Test
    void saveSetsTheSourceAndTheCompletionOfFinishedWbsRows() {
        FormView view = planOn(bridge);
        // W1 is already at 100% and ends on 16 March, after its planned 13 March, so it becomes
        // OVERDUECOMPLETE.
        view.getModel().setValue("realendtime", date("2026-03-16"), 0);
        // W2 reaches 100% on its planned end, 10 April, so it becomes ONTIMECOMPLETE.
        view.getModel().setValue("percent", new BigDecimal(100), 1);
        view.getModel().setValue("realendtime", date("2026-04-10"), 1);
        view.invokeOperation("save");

        DynamicObjectCollection rows = view.getModel().getEntryEntity("taskentity");
        assertEquals(Arrays.asList("OVERDUECOMPLETE", "ONTIMECOMPLETE"), values(rows, "completionstatus"));
        // MP is the only major type saved with plantype MAINPLAN.
        assertEquals("MP", rows.get(0).getDynamicObject("tasksource").get("number"));
        // The row's id matches a stored pmpt_task, so save writes the rows as tasks.
        assertEquals(rows.get(0).get("id"), EntityStore.load("pmpt_task", rows.get(0).getPkValue()).get("id"));
    }

    /**
     * The detail view needs exactly one selected row that has been saved.
     */
    @Test
    void taskDetailNeedsOneSavedRow() {
        FormView view = planOn(bridge);
        view.select("taskentity", 0, 1);
        view.invokeOperation("viewtaskdetail");
        assertEquals("tip: 不支持批量选择，请选择一行数据。", last(view));
        view.select("taskentity", 1);
        view.invokeOperation("viewtaskdetail");
        assertEquals("tip: 任务尚未保存。", last(view));

        // Row 1 stays selected, so after the save the same operation opens pmpt_reporttaskview as
        // a child view.
        view.invokeOperation("save");
        view.invokeOperation("viewtaskdetail");
        assertEquals("pmpt_reporttaskview", view.getChildView().getFormShowParameter().getFormId());
    }

    /**
     * A plan saved with a blank number on row 1 is reopened after its WBS data change.
     */
    @Test
    void aTempSavedPlanTakesTheNewWbsAndProgressWhenOpened() {
        FormView view = planOn(bridge);
        // Row 1's number is cleared before the save.
        view.getModel().setValue("number", null, 1);
        view.invokeOperation("save");
        DynamicObject deck = EntityStore.load("pmbs_wbs", view.getModel().getEntryRowEntity("taskentity", 1).getDynamicObject("wbs").getPkValue());
        // Deck's schedule rises to 60, and W4 is a new level-one WBS item, so reopening should
        // update the one row and add the other.
        deck.set("schedule", new BigDecimal(60));
        EntityStore.save(deck);
        save("pmbs_wbs", "project", bridge, "number", "W4", "name", "Paving", "level", 1L, "status", "C", "enable", "1");

        // Opening by primary key loads the saved bill instead of a new one.
        FormView again = open(null, view.getModel().getDataEntity().getPkValue());
        DynamicObjectCollection rows = again.getModel().getEntryEntity("taskentity");
        assertEquals(Arrays.asList("W1", "Deck", "W4"), values(rows, "number"));
        assertEquals(new BigDecimal(60), rows.get(1).get("percent"));
        // The tip names every change made on load: the refreshed percent of Deck and the added
        // Paving task.
        assertTrue(again.getRecords().contains("tip: 任务“Deck”的完成百分比已加载为最新数据。\n任务“Paving”已添加到任务清单。\n"));
    }

    /**
     * Ticking relatedwbs on a row opens a list of Bridge's WBS items, including level-2 W3.
     * Picking one that is already linked to another row is refused, and unticking clears the link
     * and the number.
     */
    @Test
    void linkingWbsFillsOrAppendsRowsAndRefusesOneLinkedElsewhere() {
        FormView view = planOn(bridge);
        view.invokeOperation("newentry");
        // The list opened on row 2 lists W1, W2 and W3; picking W3 fills row 2's number.
        view.getModel().setValue("relatedwbs", true, 2);
        ListView list = (ListView) view.getChildView();
        assertEquals(Arrays.asList("W1", "W2", "W3"), values(list.getRows(), "number"));
        list.pick(2);
        assertEquals("W3", view.getModel().getValue("number", 2));

        // Row 3 tries W1, which row 0 already holds.
        view.invokeOperation("newentry");
        view.getModel().setValue("relatedwbs", true, 3);
        ((ListView) view.getChildView()).pick(0);
        // The refusal logs a tip and sets the checkbox back to FALSE.
        assertEquals("tip: 已关联其他任务，请重新选择WBS。", last(view));
        assertEquals(Boolean.FALSE, view.getModel().getValue("relatedwbs", 3));

        ((FormDataModel) view.getModel()).setEntryCurrentRowIndex("taskentity", 2);
        // Row 2 is made current first, and then unticking clears both wbs and number.
        view.getModel().setValue("relatedwbs", false, 2);
        assertNull(view.getModel().getValue("wbs", 2));
        assertNull(view.getModel().getValue("number", 2));
    }

    /**
     * The department list follows the responsible person's department, or, with no person, the org
     * range of head and build.
     */
    @Test
    void departmentPickersFollowThePersonsElseTheOrgRanges() {
        FormView view = planOn(bridge);
        view.f7("responsibleperson", 0);
        assertEquals("  [0] " + zhang + " Zhang Zhang", last(view));
        view.f7("responsibledept", 0);
        // With Zhang, whose department is build, the last three lines are the header, head and
        // build.
        assertEquals(Arrays.asList("list bos_org: 2 rows", "  [0] " + head + " Head office O1", "  [1] " + build + " Build dept O2"),
                view.getRecords().subList(view.getRecords().size() - 3, view.getRecords().size()));
        // With Li, whose department is design, the list's last line is Design dept.
        view.getModel().setValue("responsibleperson", li, 0);
        view.f7("responsibledept", 0);
        assertEquals("  [0] " + design + " Design dept O3", last(view));

        // Two cooperating persons let the cooperating department picker offer two rows, and both
        // are picked.
        view.getModel().setValue("multicooperationperson", Arrays.asList(zhang, li), 1);
        view.f7("multicooperationdept", 1);
        view.pick(0, 1);
        assertEquals(2, view.getModel().getEntryRowEntity("taskentity", 1).getDynamicObjectCollection("multicooperationdept").size());
    }

    /**
     * The date controls are bounded by the calendar's start and end, and an end date counts only
     * workdays.
     */
    @Test
    void dateEditsAreLimitedToTheCalendarOfTheOrg() {
        FormView view = planOn(bridge);
        DateEdit start = view.getControl("planstarttime");
        // The minimum date equals the calendar start of 2026-01-01.
        assertEquals(date("2026-01-01"), start.getMinDate());
        assertEquals(date("2027-12-31"), view.<DateEdit>getControl("aimfinishtime").getMaxDate());

        addTask(view, "T1", "Survey");
        // Starting on Friday 6 March with 3 workdays counts 6, 10 and 11 March and skips 9 March,
        // which gives an end of 11 March.
        view.getModel().setValue("absoluteduration", new BigDecimal(3), 2);
        view.getModel().setValue("planstarttime", date("2026-03-06"), 2);
        assertEquals(date("2026-03-11"), view.getModel().getValue("planendtime", 2));
    }

    /**
     * planOn has already changed the project and rows, so closing asks before discarding them.
     */
    @Test
    void closingAsksWhenTheDataChanged() {
        FormView view = planOn(bridge);
        view.close();
        assertEquals("confirm: 检测到您有更改内容，是否不保存直接退出？", last(view));
    }

    /**
     * The batchmodify dialog sets the responsible person and the cooperating persons on both
     * selected rows at once.
     */
    @Test
    void batchModifySetsThePersonsOfTheSelectedRows() {
        FormView view = planOn(bridge);
        view.select("taskentity", 0, 1);
        view.invokeOperation("batchmodify");
        FormView dialog = view.getChildView();
        dialog.getModel().setValue("responsibleperson", li);
        dialog.getModel().setValue("multicooperationperson", Arrays.asList(zhang, li));
        // Confirming copies the dialog's values to rows 0 and 1.
        dialog.invokeOperation("confirm");

        assertEquals(li, ((DynamicObject) view.getModel().getValue("responsibleperson", 1)).getPkValue());
        assertEquals(2, view.getModel().getEntryRowEntity("taskentity", 0).getDynamicObjectCollection("multicooperationperson").size());
    }

    /**
     * Imports a task sheet whose parent column is a name and whose predecessor column is a name,
     * and checks the tree, the predecessor link, the computed start and that the plan is saved.
     */
    @Test
    void importFromTheFormsDialogBuildsTheTreeSavesAndLinksPredecessorsByName() {
        FormView view = planOn(bridge);
        // answer(true) accepts the confirmation that importtask raises before the dialog opens.
        view.invokeOperation("importtask");
        view.answer(true);
        FormView dialog = view.getChildView();
        // The template download's line is second from the end of the dialog's records.
        dialog.invokeOperation("pm-download");
        assertTrue(dialog.getRecords().get(dialog.getRecords().size() - 2).startsWith("download: "));
        // The first row holds field keys plus a parent-name column; M2 and M3 name Foundation as
        // parent, and M3 names Piles as its FS predecessor with 1.
        dialog.getPageCache().put("uploadfileurl", xlsx(new String[][] {
            {"number", "name", "上级名称", "planendtime", "pretask", "logical", "relativeduration"}, {"M1", "Foundation"},
            {"M2", "Piles", "Foundation", "2026-03-05"}, {"M3", "Frame", "Foundation", "", "Piles", "FS", "1"}}, null));
        // Round 0 imports the built workbook and round 1 imports the plan's own export, so both
        // must give the same three rows.
        for (int round = 0; round < 2; round++) {
            dialog.invokeOperation("pm-confirm");
            DynamicObjectCollection rows = view.getModel().getEntryEntity("taskentity");
            assertEquals(Arrays.asList("M1", "M2", "M3"), values(rows, "number"));
            assertEquals(Arrays.asList(0L, rows.get(0).getPkValue(), rows.get(0).getPkValue()), values(rows, "pid"));
            assertEquals(rows.get(1).getPkValue(), rows.get(2).getDynamicObject("pretask").getPkValue());
            // Piles ends on Thursday 5 March and Frame is expected to start on Friday 6 March.
            assertEquals(date("2026-03-06"), rows.get(2).getDate("planstarttime"));
            // The bill counts as loaded from the database, so the import saved the plan.
            assertTrue(view.getModel().getDataEntity().getDataEntityState().getFromDatabase());
            // exported and imported again
            view.invokeOperation("exportexcel");
            // The export's download line is second from the end, and its URL becomes the next
            // upload.
            String url = view.getRecords().get(view.getRecords().size() - 2).substring("download: ".length());
            view.invokeOperation("importtask");
            view.answer(true);
            dialog = view.getChildView();
            dialog.getPageCache().put("uploadfileurl", url);
        }
    }

    /**
     * A task whose transaction type is NORMAL may not carry result documents; the import throws
     * and adds no rows.
     */
    @Test
    void importRefusesResultDocumentsOnTasksThatAreNotResults() {
        save("pmpt_transactiontype", "number", "NORMAL", "name", "Normal");
        FormView view = planOn(bridge);
        // The project is cleared first, which leaves the entry empty before the import.
        view.getModel().setValue("project", null);
        view.invokeOperation("importtask");
        FormView dialog = view.getChildView();
        dialog.getPageCache().put("uploadfileurl", xlsx(new String[][] {
            {"number", "name", "transactiontype"}, {"M1", "Foundation", "NORMAL"}}, new String[][] {{"number", "resultname"}, {"M1", "Report"}}));

        // The dialog's confirm throws KDBizException with the fixed message, and the entry stays
        // empty.
        KDBizException refused = assertThrows(KDBizException.class, () -> dialog.invokeOperation("pm-confirm"));
        assertEquals("只有“业务类型”为“成果”的任务，才能上传“成果文档”的相关信息。", refused.getMessage());
        assertTrue(view.getModel().getEntryEntity("taskentity").isEmpty());
    }

    /**
     * The result row's template link logs a tip while no attach type is set, and downloads the
     * type's template file once one is set.
     */
    @Test
    void attachTypeSetsTheTemplateFileAndItsLinkDownloadsIt() {
        Object drawing = save("pmpt_attachtype", "number", "A1", "name", "Drawing", "templatefilename", "d.xlsx", "templatefileurl", "/templates/d.xlsx");
        FormView view = planOn(bridge);
        view.select("taskentity", 1);
        view.invokeOperation("newresult");
        // newresult adds result row 0 for task row 1, and its link is clicked before any attach
        // type is chosen.
        view.link("templatefile", 0);
        assertEquals("tip: 该附件类型没有模板文件。", last(view));
        // Choosing the type copies its template file name into templatefile and its name into
        // resultname.
        view.getModel().setValue("attachtype", drawing, 0);

        assertEquals("d.xlsx", view.getModel().getValue("templatefile", 0));
        assertEquals("Drawing", view.getModel().getValue("resultname", 0));
        view.link("templatefile", 0);
        assertTrue(last(view).startsWith("download: ") && last(view).endsWith("/templates/d.xlsx"));
    }

    /**
     * Row 1 has row 0 as its predecessor, so inserting a child under row 0 asks whether to drop
     * those links.
     */
    @Test
    void aChildUnderAPredecessorAsksAndYesDropsTheLinksNoTheChild() {
        FormView view = planOn(bridge);
        DynamicObjectCollection rows = view.getModel().getEntryEntity("taskentity");
        rows.get(1).set("pretask", rows.get(0));
        view.select("taskentity", 0);
        // Answering no inserts nothing and the entry keeps 2 rows.
        view.invokeOperation("insertentry");
        view.answer(false);
        assertEquals(2, rows.size());

        view.select("taskentity", 0);
        view.invokeOperation("insertentry");
        assertEquals("confirm: 上级任务已是其他任务的前置任务，是否删除这些前置关系？", last(view));
        // Yes inserts the child at index 1 under row 0 and clears the pretask of the old row 1,
        // now at index 2.
        view.answer(true);
        assertEquals(rows.get(0).getPkValue(), rows.get(1).get("pid"));
        assertNull(rows.get(2).get("pretask"));
    }

    /**
     * Writes a workbook with a taskentity sheet and, when results is not null, a
     * taskresultdocentry sheet, uploads it and returns the file URL.
     */
    private static String xlsx(String[][] tasks, String[][] results) {
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PmPlanTemplateEditPluginTest.fill(book.createSheet("taskentity"), tasks);
            // Each sheet is filled from the rows of its array by fill from the template test.
            if (results != null) {
                PmPlanTemplateEditPluginTest.fill(book.createSheet("taskresultdocentry"), results);
            }
            book.write(out);
            // System.nanoTime makes each upload path different, so repeated calls do not share a
            // path.
            return FileServiceFactory.getAttachmentFileService().upload(new FileItem("t.xlsx", "/test/" + System.nanoTime() + ".xlsx",
                    new ByteArrayInputStream(out.toByteArray())));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Opens the form for build, then sets the project, which fills the rows.
     */
    private FormView planOn(Object project) {
        FormView view = open("" + build);
        view.getModel().setValue("project", project);
        return view;
    }

    /**
     * orgId is passed as a custom parameter; a key in pk opens that saved bill, while no key opens
     * a new one.
     */
    private static FormView open(String orgId, Object... pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("pmpt_masterplan");
        if (pk.length > 0) {
            parameter.setPkId(pk[0]);
        }
        // A null orgId is still set as the parameter value.
        parameter.setCustomParam("orgId", orgId);
        return FormView.open(parameter, line -> { });
    }

    /**
     * newentry adds a row, and the values go to it through setValue calls with no row index.
     */
    private static void addTask(FormView view, String number, String name) {
        view.invokeOperation("newentry");
        view.getModel().setValue("number", number);
        view.getModel().setValue("name", name);
    }

    /**
     * Reads the field from each row in order, keeping nulls.
     */
    private static List<Object> values(List<DynamicObject> rows, String field) {
        List<Object> values = new ArrayList<>();
        rows.forEach(row -> values.add(row.get(field)));
        return values;
    }

    /**
     * Returns the newest logged line; the list must not be empty.
     */
    private static String last(FormView view) {
        return view.getRecords().get(view.getRecords().size() - 1);
    }

    /**
     * Wraps ParseException unchecked, so callers need no throws clause.
     */
    static Date date(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }

    /**
     * Creates a user with one entry row whose dpt is the given department.
     */
    private static Object saveUser(String name, Object dept) {
        return save("bos_user", "number", name, "name", name, "+entryentity", null, "dpt", dept);
    }

    /**
     * Takes field and value pairs; a key starting with "+" creates an entry row of that name and
     * its value is skipped, and later keys are set after that row exists.
     */
    static Object save(String entity, Object... values) {
        FormDataModel model = new FormDataModel(FormMetadata.get(entity).getDataEntityType());
        for (int i = 0; i < values.length; i += 2) {
            // The key is cast to String, so a key of any other type throws ClassCastException.
            if (((String) values[i]).startsWith("+")) {
                model.createNewEntryRow(((String) values[i]).substring(1));
            } else {
                model.setValue((String) values[i], values[i + 1]);
            }
        }
        return EntityStore.save(model.getDataEntity());
    }
}
