/*
 * Tests the special plan form (pmpt_specialplan), which builds a plan for one specialty from a
 * published master plan. Choosing the master plan and the specialty copies the matching master
 * tasks as a tree; the rows are then edited, scheduled, imported, saved as tasks and carried over
 * to newer master versions. The setup saves a project, three plan types and a published master
 * plan at version 1.0 with three tasks under fixed keys: Structure and its child Wiring for
 * Electrical, and Pipes for Plumbing. The helpers open the bill with custom params, pick the
 * master plan and specialty through F7 lists, and build rows and dates.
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.metadata.FormMetadata;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.EntityStore;

class PmSpecialPlanEditPluginTest {

    private Object org;
    private Object electrical;
    private Object plumbing;
    private Object master;

    @BeforeEach
    void saveRecords() {
        EntityStore.clear();
        // The org and user become the current context; the user's only permission is viewing
        // projects at HQ.
        org = save("bos_org", "number", "01", "name", "HQ");
        Object user = save("bos_user", "number", "u1", "name", "Zhang");
        RequestContext.get().setUserId(user.toString());
        RequestContext.get().setOrgId((Long) org);
        save("perm_userperm", "user", user, "org", org, "entity", "bd_project", "permitem", "view");
        Object kind = save("pmbs_projectkind", "name", "Building");
        // The project has the Building kind; Electrical shares that kind and Plumbing has none.
        Object project = save("bd_project", "number", "P1", "name", "Tower", "status", "C", "enable", "1", "pmascreateorg", org, "group", kind);
        Object mainType = save("pmpt_majortype", "number", "M0", "plantype", "MAINPLAN", "plantypename", "Main", "enable", "1");
        electrical = save("pmpt_majortype", "number", "EL", "plantype", "MAJORPLAN", "plantypename", "Electrical", "enable", "1", "group", kind);
        plumbing = save("pmpt_majortype", "number", "PL", "plantype", "MAJORPLAN", "plantypename", "Plumbing", "enable", "1");
        FormDataModel plan = model("pmpt_masterplan", "billname", "TowerMaster", "project", project, "org", org, "majortype", mainType,
                "planstatus", "PUBLISHED", "version", new BigDecimal("1.0"));
        // Fixed keys let tests name master tasks directly: Wiring's parent key is Structure's, and
        // 0 marks a root. Durations are work days; Structure runs from a Monday to the month's
        // last day, 22 work days.
        row(plan, 200001L, 0L, "T1", "Structure", electrical, "2026-03-02", "2026-03-31", 22);
        row(plan, 200002L, 200001L, "T1.1", "Wiring", electrical, "2026-03-02", "2026-03-13", 10);
        row(plan, 200003L, 0L, "T2", "Pipes", plumbing, "2026-04-01", "2026-04-30", 22);
        master = EntityStore.save(plan.getDataEntity());
    }

    @Test
    void openingANewBillSetsTheDefaultsAndTheCurrentOrg() {
        FormView view = open();
        // A new bill starts in status A with the current org and with the advanced panel hidden.
        assertEquals("A", view.getModel().getValue("billstatus"));
        assertEquals(org, ((DynamicObject) view.getModel().getValue("org")).getPkValue());
        assertFalse(view.isVisible("advconap1"));
    }

    @Test
    void choosingTheMasterPlanListsPublishedPlansAndSwitchingAsksFirst() {
        // A draft master plan of the same type is saved, so the F7 listing one row shows that only
        // published plans are offered.
        save("pmpt_masterplan", "billname", "Draft", "org", org, "majortype", EntityStore.load("pmpt_masterplan", master).get("majortype"),
                "planstatus", "CREATEING");
        FormView view = open();
        view.f7("masterplan", -1);
        assertTrue(view.getActiveView().getRecords().contains("list pmpt_masterplanf7: 1 rows"));
        view.getActiveView().pick(0);
        // Picking the master plan moves its version from 1.0 to 1.1 and brings in its project.
        assertEquals(new BigDecimal("1.1"), view.getModel().getValue("version"));
        assertEquals("Tower", ((DynamicObject) view.getModel().getValue("project")).getString("name"));

        // Once a master plan is set, opening its F7 again asks first; declining keeps the current
        // plan.
        view.f7("masterplan", -1);
        assertTrue(view.getRecords().contains("confirm: 切换项目会清空分录所有任务，是否继续？"));
        view.answer(false);
        assertEquals(master, ((DynamicObject) view.getModel().getValue("masterplan")).getPkValue());

        // The F7 detail event returns false, and the plugin opens the master plan bill as a child
        // itself.
        assertFalse(view.<kd.bos.form.field.BasedataEdit>getControl("masterplan").fireBeforeF7ViewDetail(master));
        assertEquals(master, ((BillShowParameter) view.getChildView().getFormShowParameter()).getPkId());
        assertEquals("pmpt_masterplan", view.getChildView().getFormShowParameter().getFormId());
        view.getChildView().close();

        // pick(1) chooses the second listed specialty, which yields Structure and Wiring;
        // declining the first reload confirm keeps those rows.
        view.f7("majortype", -1);
        view.pick(1);
        view.f7("relatedmastertask", -1);
        view.answer(false);
        assertEquals("[Structure, Wiring]", names(view.getModel().getEntryEntity("taskentity")));
        view.f7("relatedmastertask", -1);
        assertTrue(view.getRecords().contains("confirm: 是否重新加载专项计划任务的分录清单？"));
        // Accepting the reload opens the pmpt_taskentryf7 list; returning Pipes' key replaces the
        // rows with Pipes alone.
        view.answer(true);
        assertEquals("pmpt_taskentryf7", view.getChildView().getFormShowParameter().getFormId());
        view.getChildView().returnDataToParent(200003L);
        view.getChildView().close();
        assertEquals(200003L, ((DynamicObject) view.getModel().getValue("relatedmastertask")).getPkValue());
        assertEquals("[Pipes]", names(view.getModel().getEntryEntity("taskentity")));

        // Clearing the master plan clears the project, the specialty and the related task taken
        // from it.
        view.getModel().setValue("masterplan", null);
        assertNull(view.getModel().getValue("project"));
        assertNull(view.getModel().getValue("majortype"));
        assertNull(view.getModel().getValue("relatedmastertask"));
    }

    @Test
    void choosingTheSpecialtyCopiesItsMasterTasksAsATree() {
        // The copied child points at the copied Structure row through pid and at its master task
        // through relationtask. The bill name is Tower, Electrical and version 1.1 joined.
        FormView view = planFor(electrical);
        DynamicObjectCollection rows = view.getModel().getEntryEntity("taskentity");
        assertEquals("[Structure, Wiring]", names(rows));
        assertEquals(rows.get(0).getPkValue(), rows.get(1).get("pid"));
        assertEquals(200002L, rows.get(1).getDynamicObject("relationtask").getPkValue());
        assertEquals("TowerElectrical1.1", view.getModel().getValue("billname"));
        assertEquals(BigDecimal.ONE, rows.get(1).get("taskversion"));
    }

    @Test
    void aSecondPlanOfTheSameSpecialtyIsRefused() {
        // Once an Electrical plan is saved on this master, a second one is refused with a tip and
        // gets no rows.
        planFor(electrical).invokeOperation("save");
        FormView second = planFor(electrical);
        assertTrue(second.getRecords().contains("tip: 该主项计划下的专项类型计划已存在。请勿重复创建。"));
        assertEquals(0, second.getModel().getEntryRowCount("taskentity"));
    }

    @Test
    void presetMasterPlanAndRelatedTaskFillTheBillFromTheCaller() {
        // relatedmastertaskid alone sets the specialty from that master task, since Pipes is
        // Plumbing; majortypeId instead picks the specialty directly.
        FormView view = open("selectedPlan", master, "relatedmastertaskid", 200003L);
        assertEquals(plumbing, ((DynamicObject) view.getModel().getValue("majortype")).getPkValue());
        assertEquals("[Pipes]", names(view.getModel().getEntryEntity("taskentity")));
        assertEquals("TowerElectrical1.1", open("selectedPlan", master, "majortypeId", electrical).getModel().getValue("billname"));
    }

    @Test
    void aNewRowTakesTheSpecialtyAndItsDatesFollowTheCalendarAndThePreTask() {
        // A further MAJORPLAN type in Electrical's group, saved under a fixed key before the plan
        // opens; the row's specialty F7 below then lists two types.
        FormDataModel keyTasks = model("pmpt_majortype", "number", "KT", "plantype", "MAJORPLAN", "plantypename", "Key tasks", "enable", "1",
                "group", EntityStore.load("pmpt_majortype", electrical).get("group"));
        keyTasks.getDataEntity().set("id", 1102888764654624768L);
        EntityStore.save(keyTasks.getDataEntity());
        FormView view = planFor(electrical);
        IDataModel model = view.getModel();
        // The new top row lands at index 2, after the two copied rows, and takes the bill's
        // specialty and level 1.
        view.invokeOperation("newtaskentry");
        assertEquals(electrical, ((DynamicObject) model.getValue("specialtype", 2)).getPkValue());
        assertEquals(1, model.getValue("level", 2));
        view.f7("specialtype", 2);
        // the default specialty too, which only the bill's own specialty leaves out
        assertTrue(view.getRecords().contains("list pmpt_majortype: 2 rows"));
        view.pick(0);
        model.setValue("name", "Cable trays", 2);
        // Five work days starting on a Monday end that Friday. An end before the start is rejected
        // with a tip, and the end stays as it was.
        model.setValue("absoluteduration", new BigDecimal(5), 2);
        model.setValue("planstarttime", date("2026-03-16"), 2);
        assertEquals(date("2026-03-20"), model.getValue("planendtime", 2));

        model.setValue("planendtime", date("2026-03-10"), 2);
        assertEquals(date("2026-03-20"), model.getValue("planendtime", 2));
        assertTrue(view.getRecords().contains("tip: 完成时间不能早于开始时间。"));

        view.select("taskentity", 2);
        // The pretask F7 offers only Wiring, which ends on a Friday. With a lag of 2 and the logic
        // text turned into FS, the row starts two work days later on Tuesday, and five work days
        // end the next Monday.
        view.f7("pretask", 2);
        assertTrue(view.getActiveView().getRecords().contains("list pmpt_task: 1 rows"));
        view.getActiveView().pick(0);
        model.setValue("relativeduration", new BigDecimal(2), 2);
        model.setValue("logical", "完成-开始", 2);
        assertEquals("FS", model.getValue("logical", 2));
        assertEquals(date("2026-03-17"), model.getValue("planstarttime", 2));
        assertEquals(date("2026-03-23"), model.getValue("planendtime", 2));

        // An aim finish on the Wednesday after the Monday end gives a deviation of 2.
        model.setValue("aimfinishtime", date("2026-03-25"), 2);
        assertEquals(new BigDecimal(2), model.getValue("comptimedeviation", 2));
        // Inserting under Wiring places a child at index 2; a start later than Wiring's end, which
        // falls on the previous Friday, is refused with a tip.
        view.select("taskentity", 1);
        view.invokeOperation("inserttaskentry");
        model.setValue("planstarttime", date("2026-03-16"), 2);
        assertTrue(view.getRecords().contains("tip: 请重新调整专项任务的时间，不能晚于主项任务的完成时间。"));
    }

    @Test
    void aStartIsKeptWithoutADurationAndALogicWithoutALagFollowsThePreTask() {
        FormView view = planFor(electrical);
        IDataModel model = view.getModel();
        view.invokeOperation("newtaskentry");
        model.setValue("name", "Cable trays", 2);
        // With no duration the start is kept as entered and no end is computed.
        model.setValue("planstarttime", date("2026-03-16"), 2);
        assertEquals(date("2026-03-16"), model.getValue("planstarttime", 2));
        assertNull(model.getValue("planendtime", 2));

        view.select("taskentity", 2);
        view.f7("pretask", 2);
        view.getActiveView().pick(0);
        // FS with no lag puts the start on the pretask's end day itself, Wiring's Friday.
        model.setValue("logical", "完成-开始", 2);
        assertEquals(date("2026-03-13"), model.getValue("planstarttime", 2));
    }

    @Test
    void taskNamesAndOwnTaskCodesMustBeUnique() {
        FormView view = planFor(electrical);
        IDataModel model = view.getModel();
        view.invokeOperation("newtaskentry");
        // A name already used by an imported row is cleared, and a confirm reports the clash.
        model.setValue("name", "Wiring", 2);
        assertNull(model.getValue("name", 2));
        assertTrue(view.getRecords().contains("confirm: 任务名称已存在。 (“任务名称”(Wiring)已存在，请输入其他值。\n第3行与第2行的任务名称重复，请修改。)"));
        // An own row may reuse an imported row's code, but own codes clash without regard to case:
        // t1 is cleared against T1.
        model.setValue("number", "T1", 2);
        assertEquals("T1", model.getValue("number", 2));
        view.invokeOperation("newtaskentry");
        model.setValue("number", "t1", 3);
        assertNull(model.getValue("number", 3));
        assertTrue(view.getRecords().contains("tip: 第4行与第3行的任务编码重复，任务编码均为“t1”。"));
        // Names clash between own rows too.
        model.setValue("name", "Trays", 3);
        view.invokeOperation("newtaskentry");
        model.setValue("name", "Trays", 4);
        assertNull(model.getValue("name", 4));
    }

    @Test
    void treeEditingAddsChildrenAndDeletesAfterTheConfirm() {
        FormView view = planFor(electrical);
        view.invokeOperation("newtaskentry");
        view.getModel().setValue("name", "Trunking", 2);
        // Inserting under Trunking adds a level 2 child and makes Trunking a parent instead of a
        // leaf.
        view.invokeOperation("inserttaskentry");
        DynamicObjectCollection rows = view.getModel().getEntryEntity("taskentity");
        assertEquals(rows.get(2).getPkValue(), rows.get(3).get("pid"));
        assertEquals(2, rows.get(3).get("level"));
        assertFalse(rows.get(2).getBoolean("isleaf"));

        view.select("taskentity", 2);
        // Deleting a parent asks first, and once the user accepts, its child goes too.
        view.invokeOperation("deletetaskentry");
        assertTrue(view.getRecords().contains("confirm: 删除该任务的同时将删除子任务，是否继续？"));
        view.answer(true);
        assertEquals("[Structure, Wiring]", names(view.getModel().getEntryEntity("taskentity")));

        view.invokeOperation("newtaskentry");
        view.getModel().setValue("name", "Labels", 2);
        view.select("taskentity", 2);
        // Downgrade puts Labels under the previous top row, Structure, at level 2; upgrade returns
        // it to the root with pid 0.
        view.invokeOperation("downgrade");
        rows = view.getModel().getEntryEntity("taskentity");
        assertEquals(rows.get(0).getPkValue(), rows.get(2).get("pid"));
        assertEquals(2, rows.get(2).get("level"));
        view.select("taskentity", 2);
        view.invokeOperation("upgrade");
        assertEquals(0L, view.getModel().getEntryEntity("taskentity").get(2).get("pid"));
        // An imported row cannot be deleted: accepting the confirm throws, and all three rows
        // remain.
        view.select("taskentity", 1);
        view.invokeOperation("deletetaskentry");
        assertEquals("导入的主项任务不允许在专项计划中被删除。", assertThrows(KDBizException.class, () -> view.answer(true)).getMessage());
        assertEquals(3, view.getModel().getEntryRowCount("taskentity"));
    }

    @Test
    void aRefusedInsertUnderARowWithAnImportedChildAsksNothingAndKeepsTheRow() {
        FormView view = planFor(electrical);
        view.invokeOperation("newtaskentry");
        view.getModel().setValue("name", "Trunking", 2);
        view.invokeOperation("newtaskentry");
        view.getModel().setValue("name", "Labels", 3);
        DynamicObjectCollection rows = view.getModel().getEntryEntity("taskentity");
        // Labels is moved under Trunking by hand, with a master task link and Trunking as its
        // pretask, so Trunking becomes a parent with an imported-looking child.
        rows.get(3).set("pid", rows.get(2).getPkValue());
        rows.get(3).set("relationtask", reference(200002L));
        rows.get(3).set("pretask", reference(rows.get(2).getPkValue()));
        view.select("taskentity", 2);
        // The insert is refused with a tip, no pretask confirm is asked, and the rows are
        // unchanged.
        view.invokeOperation("inserttaskentry");
        assertTrue(view.getRecords().contains("tip: 当前节点为非明细节点，无法新增下级任务。"));
        assertFalse(view.getRecords().stream().anyMatch(line -> line.startsWith("confirm: 此任务为其他任务的前置任务")));
        assertEquals("[Structure, Wiring, Trunking, Labels]", names(view.getModel().getEntryEntity("taskentity")));
    }

    @Test
    void batchModifyRefusesImportedRows() {
        FormView view = planFor(electrical);
        view.invokeOperation("newtaskentry");
        // Index 1 is imported and is reported as row 2, counting from one. Selecting an own row
        // alone opens the batch modify form.
        view.select("taskentity", 2, 1);
        view.invokeOperation("batchmodify");
        assertTrue(view.getRecords().contains("tip: 第 [2] 行属于导入的内容，不能修改。"));
        view.select("taskentity", 2);
        view.invokeOperation("batchmodify");
        assertEquals("pmpt_batchmodify", view.getChildView().getFormShowParameter().getFormId());
    }

    @Test
    void aFieldChangedBeforeTheMasterPlanGivesTheHint() {
        FormView view = open();
        // Any field edit made before a master plan is chosen gives the hint message.
        view.getModel().setValue("billname", "x");
        assertTrue(view.getRecords().contains("message: 请先选择主项计划。"));
    }

    @Test
    void saveFillsTheRowsAndStoresThemAsTasks() {
        FormView view = planFor(electrical);
        // Saving sets each row's task source to the specialty and stores each row as a pmpt_task
        // under the row's key, with its parent taken from pid.
        view.invokeOperation("save");
        Object pk = view.getModel().getDataEntity().getPkValue();
        DynamicObject stored = EntityStore.load("pmpt_specialplan", pk);
        assertEquals(electrical, stored.getDynamicObjectCollection("taskentity").get(0).getDynamicObject("tasksource").getPkValue());
        DynamicObject task = EntityStore.load("pmpt_task", stored.getDynamicObjectCollection("taskentity").get(1).getPkValue());
        assertEquals("Wiring", task.getString("name"));
        assertEquals(stored.getDynamicObjectCollection("taskentity").get(0).getPkValue(), task.getDynamicObject("parent").getPkValue());
    }

    @Test
    void aRowOfTheResultTypeShowsTheResultDocumentsAndItsDetailOpens() {
        Object result = save("pmpt_transactiontype", "number", "RESULT", "name", "Result");
        FormView view = planFor(electrical);
        view.invokeOperation("save");
        view.select("taskentity", 1);
        // The RESULT transaction type shows the result-document panel and allows a document row to
        // be added; switching to another type empties those rows.
        view.getModel().setValue("transactiontype", result.toString(), 1);
        assertTrue(view.isVisible("advconap1"));
        view.invokeOperation("newresult");
        assertEquals(1, view.getModel().getEntryEntity("taskresultdocentry").size());
        Object other = save("pmpt_transactiontype", "number", "MEETING", "name", "Meeting");
        view.getModel().setValue("transactiontype", other.toString(), 1);
        assertEquals(0, view.getModel().getEntryEntity("taskresultdocentry").size());
        // viewtaskdetail opens the task view, and the meeting count link opens a child with
        // activedTab set to meetresolution.
        view.invokeOperation("viewtaskdetail");
        assertEquals("pmpt_reporttaskview", view.getChildView().getFormShowParameter().getFormId());
        view.getChildView().close();
        view.link("meetassigncount", 1);
        assertEquals("meetresolution", view.getChildView().getFormShowParameter().getCustomParam("activedTab"));
    }

    @Test
    void aLevelLabelExpandsTheTreeDownToItsLevelAndTheFormClosesWithoutAsking() {
        FormView view = planFor(electrical);
        // The first view is closed after saving, and an unsaved view is opened for the last check.
        view.invokeOperation("save");
        view.close();
        view = open();
        FormView saved = openSaved(EntityStore.query("pmpt_specialplan", null, null).get(0).getPkValue());
        // Clicking level_2 leaves only the root Structure row expanded, showing levels 1 and 2.
        saved.click("level_2");
        Object root = saved.getModel().getEntryEntity("taskentity").get(0).getPkValue();
        assertEquals(java.util.Collections.singletonList(root.toString()), saved.<kd.bos.form.control.TreeEntryGrid>getControl("taskentity").getExpandedNodes());
        // Auditing removes the iscopy param; after a row edit the saved bill still closes without
        // asking.
        saved.getFormShowParameter().setCustomParam("iscopy", Boolean.FALSE);
        saved.invokeOperation("audit");
        assertNull(saved.getFormShowParameter().getCustomParam("iscopy"));
        saved.getModel().setValue("name", "Main wiring", 1);
        saved.close();
        assertTrue(saved.isClosed());
        FormView unsaved = view;
        // Submitting a bill that was never saved throws the not-saved error.
        assertEquals("单据尚未保存，请先保存单据。", assertThrows(KDBizException.class, () -> unsaved.invokeOperation("submit")).getMessage());
    }

    @Test
    void anOpenedDraftTakesTheNewestVersionOfItsImportedTasks() {
        FormView view = planFor(electrical);
        view.invokeOperation("save");
        Object pk = view.getModel().getDataEntity().getPkValue();
        // Mimics a master task adjustment: the old Wiring stops being latest and becomes its own
        // source, and a copy under a new key becomes latest with a later end.
        DynamicObject old = EntityStore.load("pmpt_task", 200002L);
        old.set("islatest", "0");
        old.set("sourcetask", reference(200002L));
        EntityStore.save(old);
        DynamicObject newer = EntityStore.load("pmpt_task", 200002L);
        newer.set("id", 300002L);
        newer.set("name", "Wiring v2");
        newer.set("islatest", "1");
        newer.set("planendtime", date("2026-03-20"));
        EntityStore.save(newer);

        // Reopening the saved draft replaces the row with the newest version, updating its name,
        // link and end, and reports success.
        FormView reopened = openSaved(pk);
        assertTrue(reopened.getRecords().contains("success: 导入的任务有调整，已更新到最新版本。"));
        assertEquals("Wiring v2", reopened.getModel().getValue("name", 1).toString());
        assertEquals(300002L, ((DynamicObject) reopened.getModel().getValue("relationtask", 1)).getPkValue());
        assertEquals(date("2026-03-20"), reopened.getModel().getValue("planendtime", 1));
    }

    @Test
    void aResponsiblePersonBringsTheDepartmentAndMayNotAlsoCooperate() {
        FormDataModel person = model("bos_user", "number", "u2", "name", "Li");
        // Li's first department row is HQ, so choosing Li as responsible fills the responsible
        // department; adding Li as co-operator on the same row throws.
        person.setValue("dpt", org, person.createNewEntryRow("entryentity"));
        Object li = EntityStore.save(person.getDataEntity());
        FormView view = planFor(electrical);
        view.invokeOperation("newtaskentry");
        view.getModel().setValue("responsibleperson", li, 2);
        assertEquals(org, ((DynamicObject) view.getModel().getValue("responsibledept", 2)).getPkValue());
        assertThrows(KDBizException.class, () -> view.getModel().setValue("multicooperationperson", li.toString(), 2));
    }

    @Test
    void importedTopRowsGoUnderTheRelatedMasterTask() throws IOException {
        FormView view = open("selectedPlan", master, "relatedmastertaskid", 200003L);
        // Import needs a saved bill; after saving, a confirm is accepted and the import dialog
        // opens as the child.
        assertEquals("单据尚未保存，请先保存单据。", assertThrows(KDBizException.class, () -> view.invokeOperation("importtask")).getMessage());
        view.invokeOperation("save");
        view.invokeOperation("importtask");
        view.answer(true);
        FormView dialog = view.getChildView();
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // The third column names each row's parent; Gaskets follows Seals finish-to-start with
            // a lag of 3.
            String[][] rows = {{"number", "name", "上级名称", "planstarttime", "planendtime", "absoluteduration", "pretask", "logical", "relativeduration"}, {"P1", "Valves", "", "2026-04-01", "2026-04-03", "3", "", "", ""}, {"P2", "Seals", "Valves", "2026-04-06", "2026-04-07", "2", "", "", ""}, {"P3", "Gaskets", "Valves", "2026-04-06", "2026-04-07", "2", "Seals", "FS", "3"}};
            Sheet sheet = book.createSheet();
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    // numbers typed in text cells
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
            book.write(out);
            // The dialog reads the uploaded file's location from its page cache.
            dialog.getPageCache().put("uploadfileurl", FileServiceFactory.getAttachmentFileService()
                    .upload(new FileItem("t.xlsx", "/test/special.xlsx", new ByteArrayInputStream(out.toByteArray()))));
        }
        dialog.invokeOperation("pm-confirm");
        DynamicObjectCollection rows = view.getModel().getEntryEntity("taskentity");
        // Top imported rows go under the related master task Pipes and take its Plumbing
        // specialty; Seals sits under Valves.
        assertEquals("[Pipes, Valves, Seals, Gaskets]", names(rows));
        assertEquals(rows.get(0).getPkValue(), rows.get(1).get("pid"));
        assertEquals(rows.get(1).getPkValue(), rows.get(2).get("pid"));
        assertEquals(plumbing, rows.get(2).getDynamicObject("specialtype").getPkValue());
        // the lag of row 3 itself: three work days after Seals ends
        assertEquals(rows.get(2).getPkValue(), rows.get(3).getDynamicObject("pretask").getPkValue());
        assertEquals(date("2026-04-10"), rows.get(3).getDate("planstarttime"));
        // The computed start is also in the stored bill, so the import saved it.
        DynamicObject stored = EntityStore.load("pmpt_specialplan", view.getModel().getDataEntity().getPkValue()).getDynamicObjectCollection("taskentity").get(3);
        assertEquals(date("2026-04-10"), stored.getDate("planstarttime"));
    }

    @Test
    void finishFinishRowKeepsItsDurationWhenItsEndMoves() {
        FormView view = planFor(electrical);
        IDataModel model = view.getModel();
        view.invokeOperation("newtaskentry");
        model.setValue("name", "Cable trays", 2);
        model.setValue("absoluteduration", new BigDecimal(5), 2);
        model.setValue("planstarttime", date("2026-03-16"), 2);
        // In finish-finish mode, moving the end shifts the start and keeps 5 work days: a Friday
        // end gives the Monday of that week.
        model.setValue("logical", "完成-完成", 2);
        model.setValue("planendtime", date("2026-03-27"), 2);
        assertEquals(date("2026-03-23"), model.getValue("planstarttime", 2));
        assertEquals(new BigDecimal(5), model.getValue("absoluteduration", 2));
    }

    @Test
    void aResultDocumentTypeBringsItsTemplateForDownload() {
        Object type = save("pmpt_attachtype", "name", "Test report", "templatefilename", "report.docx", "templatefileurl", "/files/report.docx");
        FormView view = planFor(electrical);
        view.invokeOperation("newtaskentry");
        view.select("taskentity", 2);
        view.invokeOperation("newresult");
        int doc = 0;
        // Choosing the attach type copies its template file name and uses the type name as result
        // name; the link then downloads the template url.
        view.getModel().setValue("attachtype", type, doc);
        assertEquals("report.docx", view.getModel().getValue("templatefile", doc));
        assertEquals("Test report", view.getModel().getValue("resultname", doc));
        view.link("templatefile", doc);
        assertTrue(view.getRecords().stream().anyMatch(line -> line.startsWith("download: ") && line.endsWith("/files/report.docx")));
    }

    @Test
    void aPlanOnTheNextMasterVersionCarriesTheOldPlanOverWithTheNewTaskVersions() {
        // Setup for a new master version: the Electrical plan on 1.0 is published and audited, 1.0
        // moves to HISTORY, and its Wiring stops being latest and becomes its own source.
        FormView first = planFor(electrical);
        first.invokeOperation("save");
        DynamicObject published = EntityStore.load("pmpt_specialplan", first.getModel().getDataEntity().getPkValue());
        published.set("planstatus", "PUBLISHED");
        published.set("billstatus", "C");
        EntityStore.save(published);
        DynamicObject before = EntityStore.load("pmpt_masterplan", master);
        before.set("planstatus", "HISTORY");
        EntityStore.save(before);
        DynamicObject old = EntityStore.load("pmpt_task", 200002L);
        old.set("islatest", "0");
        old.set("sourcetask", reference(200002L));
        EntityStore.save(old);
        // Version 2.0 points back to 1.0, its rows reach the old tasks through prechangetask, and
        // the new Wiring starts a week later with a lag of 2.
        FormDataModel next = model("pmpt_masterplan", "billname", "TowerMaster2", "project", before.get("project"), "org", org,
                "majortype", before.get("majortype"), "planstatus", "PUBLISHED", "version", new BigDecimal("2.0"), "prechangeplan", master);
        row(next, 300001L, 0L, "T1", "Structure", electrical, "2026-03-02", "2026-03-31", 22);
        row(next, 300002L, 300001L, "T1.1", "Wiring", electrical, "2026-03-09", "2026-03-20", 10);
        next.getEntryRowEntity("taskentity", 1).set("relativeduration", new BigDecimal(2));
        next.getEntryRowEntity("taskentity", 1).set("sourcetask", reference(200002L));
        next.getEntryRowEntity("taskentity", 0).set("prechangetask", reference(200001L));
        next.getEntryRowEntity("taskentity", 1).set("prechangetask", reference(200002L));
        EntityStore.save(next.getDataEntity());

        // With 1.0 in history, pick(0) selects 2.0; the bill then links the published plan as
        // prechangeplan and takes the new task keys and dates.
        FormView view = open();
        view.f7("masterplan", -1);
        view.getActiveView().pick(0);
        view.f7("majortype", -1);
        view.pick(1);
        assertEquals(published.getPkValue(), ((DynamicObject) view.getModel().getValue("prechangeplan")).getPkValue());
        assertEquals("[Structure, Wiring]", names(view.getModel().getEntryEntity("taskentity")));
        DynamicObject wiring = view.getModel().getEntryEntity("taskentity").get(1);
        assertEquals(300002L, wiring.getDynamicObject("relationtask").getPkValue());
        assertEquals(date("2026-03-09"), wiring.getDate("planstarttime"));
        // the lag of the newer master task, not its real-time deviation
        assertEquals(new BigDecimal(2), wiring.get("relativeduration"));
    }

    @Test
    void manyMasterTasksSharingSequenceNumbersAreCopied() {
        // Thirty-three top tasks are saved on one master plan and their sequence numbers then
        // repeat 1, 2, 3, so many rows share a number; all 33 are still copied.
        DynamicObject before = EntityStore.load("pmpt_masterplan", master);
        FormDataModel large = model("pmpt_masterplan", "billname", "Large", "project", before.get("project"), "org", org,
                "majortype", before.get("majortype"), "planstatus", "PUBLISHED", "version", new BigDecimal("1.0"));
        for (int i = 0; i < 33; i++) {
            row(large, 210000L + i, 0L, "C" + i, "Cable " + i, electrical, "2026-03-02", "2026-03-13", 10);
        }
        Object pk = EntityStore.save(large.getDataEntity());
        for (int i = 0; i < 33; i++) {
            DynamicObject task = EntityStore.load("pmpt_task", 210000L + i);
            // numbered within each parent of three
            task.set("taskseq", i % 3 + 1);
            EntityStore.save(task);
        }
        assertEquals(33, open("selectedPlan", pk, "majortypeId", electrical).getModel().getEntryRowCount("taskentity"));
    }

    @Test
    void aPlanTwoMasterVersionsOnKeepsItsRowsWhoseFirstVersionTasksHaveNoSource() {
        // The first plan is published here, but its bill status is left unchanged.
        FormView first = planFor(electrical);
        first.invokeOperation("save");
        DynamicObject published = EntityStore.load("pmpt_specialplan", first.getModel().getDataEntity().getPkValue());
        published.set("planstatus", "PUBLISHED");
        EntityStore.save(published);
        DynamicObject before = EntityStore.load("pmpt_masterplan", master);
        FormDataModel next = model("pmpt_masterplan", "billname", "TowerMaster3", "project", before.get("project"), "org", org,
                "majortype", before.get("majortype"), "planstatus", "PUBLISHED", "version", new BigDecimal("3.0"), "prechangeplan", master);
        // Version 3.0's tasks name the 1.0 tasks as source, which have no source of their own;
        // both rows are still copied.
        row(next, 300001L, 0L, "T1", "Structure", electrical, "2026-03-02", "2026-03-31", 22);
        row(next, 300002L, 300001L, "T1.1", "Wiring", electrical, "2026-03-09", "2026-03-20", 10);
        next.getEntryRowEntity("taskentity", 0).set("sourcetask", reference(200001L));
        next.getEntryRowEntity("taskentity", 1).set("sourcetask", reference(200002L));
        FormView view = open("selectedPlan", EntityStore.save(next.getDataEntity()), "majortypeId", electrical);
        assertEquals("[Structure, Wiring]", names(view.getModel().getEntryEntity("taskentity")));
    }

    @Test
    void anAdjustmentOpensASavedCopyLinkedToItsParent() {
        FormView first = planFor(electrical);
        first.invokeOperation("save");
        Object parent = first.getModel().getDataEntity().getPkValue();
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("pmpt_specialplan");
        parameter.setPkId(parent);
        // iscopy with parentBillId opens the saved plan and saves a copy at once at version 1.2,
        // with the master plan locked. Its rows point at the parent's rows, keep task version 1.1
        // and are not latest.
        parameter.setCustomParam("iscopy", Boolean.TRUE);
        parameter.setCustomParam("parentBillId", parent);
        FormView view = FormView.open(parameter, line -> { });
        IDataModel model = view.getModel();
        assertTrue(view.getRecords().contains("done: save"));
        Object copy = model.getDataEntity().getPkValue();
        assertFalse(parent.equals(copy));
        assertEquals(new BigDecimal("1.2"), model.getValue("version"));
        assertEquals(parent, ((DynamicObject) model.getValue("prechangeplan")).getPkValue());
        assertFalse(view.isEnable("masterplan"));
        DynamicObject stored = EntityStore.load("pmpt_specialplan", copy).getDynamicObjectCollection("taskentity").get(1);
        DynamicObject parentRow = EntityStore.load("pmpt_specialplan", parent).getDynamicObjectCollection("taskentity").get(1);
        assertEquals(parentRow.getPkValue(), stored.getDynamicObject("prechangetask").getPkValue());
        assertEquals(new BigDecimal("1.1"), stored.get("taskversion"));
        assertEquals("0", stored.get("islatest"));
    }

    @Test
    void aKeyTaskPlanWaitsForTheOldVersionsPlanToBeAuditedThenCarriesItOver() {
        // A plan made through Pipes is saved but not published, so a plan on version 2.0 for
        // Pipes' successor is refused with a tip naming the old plan.
        FormView first = open("selectedPlan", master, "relatedmastertaskid", 200003L);
        first.invokeOperation("save");
        DynamicObject before = EntityStore.load("pmpt_masterplan", master);
        FormDataModel next = model("pmpt_masterplan", "billname", "TowerMaster2", "project", before.get("project"), "org", org,
                "majortype", before.get("majortype"), "planstatus", "PUBLISHED", "version", new BigDecimal("2.0"), "prechangeplan", master);
        row(next, 300003L, 0L, "T2", "Pipes", plumbing, "2026-04-01", "2026-04-30", 22);
        next.getEntryRowEntity("taskentity", 0).set("prechangetask", reference(200003L));
        Object second = EntityStore.save(next.getDataEntity());

        FormView view = open("selectedPlan", second, "relatedmastertaskid", 300003L);
        assertTrue(view.getRecords().contains("tip: 请先审核旧版本下的专项计划“" + first.getModel().getValue("billname")
                + "”，然后在新版本下创建该专业类型的专项计划。"));
        assertEquals(0, view.getModel().getEntryRowCount("taskentity"));

        // After the old plan is published and both Pipes versions name the first as source, the
        // new plan links the old one as prechangeplan.
        DynamicObject audited = EntityStore.load("pmpt_specialplan", first.getModel().getDataEntity().getPkValue());
        audited.set("planstatus", "PUBLISHED");
        EntityStore.save(audited);
        DynamicObject firstVersion = EntityStore.load("pmpt_task", 200003L);
        firstVersion.set("sourcetask", reference(200003L));
        EntityStore.save(firstVersion);
        DynamicObject newer = EntityStore.load("pmpt_task", 300003L);
        newer.set("sourcetask", reference(200003L));
        EntityStore.save(newer);
        view = open("selectedPlan", second, "relatedmastertaskid", 300003L);
        assertEquals(audited.getPkValue(), ((DynamicObject) view.getModel().getValue("prechangeplan")).getPkValue());
    }

    /**
     * A bare task object carrying only a key, used to fill reference fields.
     */
    private static DynamicObject reference(Object pk) {
        DynamicObject task = new DynamicObject(FormMetadata.get("pmpt_task").getDataEntityType());
        task.set("id", pk);
        return task;
    }

    /**
     * Opens an existing bill by key, without custom params.
     */
    private FormView openSaved(Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("pmpt_specialplan");
        parameter.setPkId(pk);
        return FormView.open(parameter, line -> { });
    }

    /**
     * Picks the master plan, opens the specialty F7 and reads the listed keys from the recorded
     * lines. Each such line starts with two spaces, so splitting on spaces gives two empty tokens
     * and the key is token 3; the wanted specialty's position in that list is then picked.
     */
    private FormView planFor(Object specialty) {
        FormView view = open();
        pickMasterPlan(view);
        view.f7("majortype", -1);
        List<Object> listed = new ArrayList<>();
        for (String line : view.getRecords()) {
            if (line.startsWith("  [")) {
                listed.add(Long.valueOf(line.split(" ")[3]));
            }
        }
        view.pick(listed.indexOf(specialty));
        return view;
    }

    /**
     * Picks the first listed master plan.
     */
    private void pickMasterPlan(FormView view) {
        view.f7("masterplan", -1);
        view.getActiveView().pick(0);
    }

    /**
     * Custom params are name/value pairs, such as ("selectedPlan", master, "majortypeId",
     * electrical).
     */
    private FormView open(Object... params) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("pmpt_specialplan");
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        return FormView.open(parameter, line -> { });
    }

    private static String names(DynamicObjectCollection rows) {
        List<String> names = new ArrayList<>();
        rows.forEach(r -> names.add(r.getString("name")));
        return names.toString();
    }

    /**
     * Sets every pair, nulls included.
     */
    private static FormDataModel model(String entity, Object... values) {
        FormDataModel model = new FormDataModel(FormMetadata.get(entity).getDataEntityType());
        for (int i = 0; i < values.length; i += 2) {
            model.setValue((String) values[i], values[i + 1]);
        }
        return model;
    }

    private static Object save(String entity, Object... values) {
        return EntityStore.save(model(entity, values).getDataEntity());
    }

    /**
     * Adds a master row with a fixed key and parent key (0 for a root); islatest and status go on
     * the row entity directly rather than through setValue.
     */
    private static void row(FormDataModel plan, long id, long pid, String number, String name, Object specialty, String start, String end, int days) {
        int row = plan.createNewEntryRow("taskentity");
        plan.getEntryRowEntity("taskentity", row).set("id", id);
        plan.getEntryRowEntity("taskentity", row).set("pid", pid);
        plan.setValue("number", number, row);
        plan.setValue("name", name, row);
        plan.setValue("specialtype", specialty, row);
        plan.setValue("planstarttime", date(start), row);
        plan.setValue("planendtime", date(end), row);
        plan.setValue("absoluteduration", new BigDecimal(days), row);
        plan.getEntryRowEntity("taskentity", row).set("islatest", "1");
        plan.getEntryRowEntity("taskentity", row).set("status", "C");
    }

    /**
     * Parses to local midnight; bad text is rethrown unchecked with the text as its message.
     */
    private static Date date(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }
}
