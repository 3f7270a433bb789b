/*
 * Tests the task view form pmpt_reporttaskview, opened on a task's primary key. The tests check
 * which panels are visible and how they are coloured when the form opens. They check what the
 * report, related-task, transfer and resolution tabs load when selected, and which forms or
 * downloads their links produce. They also check how the taskreport operation answers each user's
 * role on the task. saveRecords builds one task, Foundation, with Li as responsible person, Wang
 * as co-worker and Zhao as sharer, plus one checked report and one newer draft. The static save
 * helper, shared with the list test, builds each record through a FormDataModel before storing it.
 */
package kd.pmgt.pmpt.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.metadata.FormMetadata;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.EntityStore;

class PmTaskReportViewFormPluginTest {

    private Object dept;
    private Object li;
    private Object wang;
    private Object zhao;
    private Object drawing;
    private Object pre;
    private Object task;
    private Object pileRow;
    private Object checkedReport;
    private Object draft;

    @BeforeEach
    void saveRecords() {
        EntityStore.clear();
        dept = save("bos_org", "name", "Dept A");
        li = save("bos_user", "name", "Li");
        wang = save("bos_user", "name", "Wang", "+entryentity", null, "dpt", dept);
        zhao = save("bos_user", "name", "Zhao");
        Object result = save("pmpt_transactiontype", "number", "RESULT");
        drawing = save("pmpt_attachtype", "name", "Drawing", "templatefileurl", "/tpl/drawing.dwg");
        Object spec = save("bos_attachment", "name", "spec.pdf", "url", "/files/spec.pdf");
        Object site = save("bos_attachment", "name", "site.jpg", "url", "/files/site.jpg");
        pre = save("pmpt_task", "name", "Survey", "status", "C");
        // Foundation carries the data that every tab reads: Survey as its FS predecessor, a
        // completion deviation of -2, two result-doc rows (only the first has an attachment type),
        // and a reference-doc row with two attachments.
        task = save("pmpt_task", "name", "Foundation", "status", "C", "islatest", true, "responsibleperson", li, "sharer", zhao,
                "multicooperationperson", wang, "transactiontype", result, "pretask", pre, "logical", "FS", "comptimedeviation", -2,
                "+taskresultdocentry", null, "resultname", "Pile report", "attachtype", drawing,
                "+taskresultdocentry", null, "resultname", "Site photos",
                "+taskreferdocentry", null, "referdocname", "Spec", "attachment", Arrays.asList(spec, site));
        // pileRow is the key of the first result-doc row. Both reports point their achieveentity
        // resultid at it, so the report tab can pair each report's attachment with that row.
        pileRow = load("pmpt_task", task).getDynamicObjectCollection("taskresultdocentry").get(0).getPkValue();
        // The checked report (modifytime 1000) is older than the draft (modifytime 2000), and only
        // the draft is marked latest.
        checkedReport = save("pmpt_taskreport", "task", task, "billstatus", "C", "percent", 30, "huibaoperson", li, "modifier", li,
                "persontype", "1", "reportdesc", "Piles done", "modifytime", new Date(1000L), "+achieveentity", null, "resultid", pileRow,
                "attachmentfield", spec);
        draft = save("pmpt_taskreport", "task", task, "billstatus", "A", "percent", 40, "huibaoperson", li, "modifier", li,
                "persontype", "1", "reportdesc", "Cap", "modifytime", new Date(2000L), "latest", true, "+achieveentity", null,
                "resultid", pileRow, "attachmentfield", site);
        RequestContext.get().setUserId(li.toString());
    }

    @Test
    void openingShowsTheResultPanelColoursTheDeviationAndLocksReportingOfUncheckedTasks() {
        FormView view = open(task);
        // Foundation has a transaction type and is checked, while Plain has neither. The result
        // panel and the progress report button follow that difference.
        assertTrue(view.isVisible("relevantdocap"));
        // A deviation of -2 is drawn in red (#FF0000), and Plain's deviation of 3 in green
        // (#00DD2C).
        assertTrue(view.getRecords().contains("control comptimedeviation: {fc=#FF0000}"));
        assertTrue(view.isEnable("progressreport"));

        FormView plain = open(save("pmpt_task", "name", "Plain", "status", "A", "comptimedeviation", 3));
        assertFalse(plain.isVisible("relevantdocap"));
        assertTrue(plain.getRecords().contains("control comptimedeviation: {fc=#00DD2C}"));
        assertFalse(plain.isEnable("progressreport"));
    }

    @Test
    void reportTabListsTheReportsNewestFirstWithTheirAttachmentsAndClosesWithoutPrompt() {
        FormView view = open(task);
        view.tab("tabap", "reporttab");

        DynamicObjectCollection reports = view.getModel().getEntryEntity("reportentryentity");
        // Rows are ordered by modifytime, newest first, so the draft at 2000 comes before the
        // checked report at 1000.
        assertEquals(Arrays.asList(draft.toString(), checkedReport.toString()), Arrays.asList(reports.get(0).get("taskreport"), reports.get(1).get("taskreport")));
        assertEquals("Cap", reports.get(0).get("completedesc"));
        DynamicObject pile = view.getModel().getEntryEntity("taskresultdocentry").get(0);
        // With row 0 (the draft) current, the Pile report row shows the draft's site.jpg as new
        // and the older checked report's spec.pdf as history.
        assertEquals("site.jpg", pile.getDynamicObjectCollection("newattachment").get(0).getDynamicObject("fbasedataid").get("name"));
        assertEquals("spec.pdf", pile.getDynamicObjectCollection("historyattachment").get(0).getDynamicObject("fbasedataid").get("name"));
        assertTrue(view.isVisible("flexpanelap1"));
        assertFalse(view.isVisible("reportattach"));

        // Selecting the checked report makes spec.pdf the new attachment. No earlier report
        // exists, so history is left null.
        view.select("reportentryentity", 1);
        pile = view.getModel().getEntryEntity("taskresultdocentry").get(0);
        assertEquals("spec.pdf", pile.getDynamicObjectCollection("newattachment").get(0).getDynamicObject("fbasedataid").get("name"));
        assertNull(pile.get("historyattachment"));

        // Filling the tab marks the model as changed, yet closing raises no confirm prompt.
        assertTrue(((FormDataModel) view.getModel()).isDataChanged());
        view.close();
        assertTrue(view.isClosed());
        assertTrue(view.getRecords().stream().noneMatch(r -> r.startsWith("confirm: ")));
    }

    @Test
    void reportTabOfASplitTaskShowsTheRelatedTasksReportsAndGreysEarlierVersions() {
        // Split points to Foundation through relationtask, so its report tab lists Foundation's
        // two reports.
        Object split = save("pmpt_task", "name", "Split", "status", "C", "relationtask", task);
        FormView view = open(split);
        view.tab("tabap", "reporttab");
        assertEquals(2, view.getModel().getEntryEntity("reportentryentity").size());

        // v1 is an earlier version that has a checked and a draft report. v2 is the latest
        // version, linked back through prechangetask, and has one draft.
        Object v1 = save("pmpt_task", "name", "v1", "status", "C", "islatest", false, "sourcetask", pre);
        save("pmpt_taskreport", "task", v1, "billstatus", "C", "percent", 10, "modifytime", new Date(500L));
        save("pmpt_taskreport", "task", v1, "billstatus", "A", "percent", 20, "modifytime", new Date(600L));
        Object v2 = save("pmpt_task", "name", "v2", "status", "C", "islatest", true, "sourcetask", pre, "prechangetask", v1);
        save("pmpt_taskreport", "task", v2, "billstatus", "A", "percent", 30, "modifytime", new Date(700L));
        view = open(v2);
        view.tab("tabap", "reporttab");
        DynamicObjectCollection rows = view.getModel().getEntryEntity("reportentryentity");
        // Only two of the three version reports appear. Row 1 comes from v1, is marked with
        // historytask and gets a light grey background.
        assertEquals(2, rows.size());
        assertEquals(v1.toString(), rows.get(1).get("historytask"));
        assertEquals("lightgrey", view.<EntryGrid>getControl("reportentryentity").getRowBackcolor(1));
        assertFalse(view.isVisible("flexpanelap1"));
    }

    @Test
    void resultDateOpensACheckedReportForViewingAndADraftOnlyForItsModifier() {
        FormView view = open(task);
        view.tab("tabap", "reporttab");
        // Row 1 is the checked report, which opens read-only (VIEW) whoever clicks it.
        view.link("resultdate", 1);
        assertEquals(OperationStatus.VIEW, view.getActiveView().getFormShowParameter().getStatus());
        assertEquals(checkedReport, view.getActiveView().getModel().getDataEntity().getPkValue());
        view.getActiveView().close();

        // Wang is a co-worker, but row 0 is Li's draft, so Wang's click is refused. When Li clicks
        // it, the draft opens in EDIT.
        RequestContext.get().setUserId(wang.toString());
        view.link("resultdate", 0);
        assertTrue(view.getRecords().contains("message: 只有任务的责任人、协办人、共享人，才能汇报该任务。"));
        RequestContext.get().setUserId(li.toString());
        view.link("resultdate", 0);
        assertEquals(OperationStatus.EDIT, view.getActiveView().getFormShowParameter().getStatus());
    }

    @Test
    void relatedTasksTabListsThePredecessorSuccessorsAndDecomposedTasksWithLinks() {
        // Walls is a checked successor with SS logic. Draft walls is unchecked and stays out.
        // Rebar is a child of the split task, and its DECOMPOSITIONTASK_S source marks it as
        // decomposed.
        Object walls = save("pmpt_task", "name", "Walls", "status", "C", "pretask", task, "logical", "SS");
        save("pmpt_task", "name", "Draft walls", "status", "A", "pretask", task);
        Object split = save("pmpt_task", "name", "Split", "status", "C", "relationtask", task);
        Object source = save("pmpt_majortype", "number", "DECOMPOSITIONTASK_S");
        Object rebar = save("pmpt_task", "name", "Rebar", "status", "C", "parent", split, "tasksource", source);
        FormView view = open(task);
        view.tab("tabap", "abouttask");

        DynamicObjectCollection rows = view.getModel().getEntryEntity("associalentryentity");
        assertEquals(Arrays.asList(pre, walls, rebar), pks(rows, "gltaskname"));
        // glrefer tells the three kinds apart: 1 for the predecessor, 2 for the successor and 3
        // for the decomposed task. gldjgx carries each link's own logic.
        assertEquals(Arrays.asList("1", "2", "3"), Arrays.asList(rows.get(0).get("glrefer"), rows.get(1).get("glrefer"), rows.get(2).get("glrefer")));
        assertEquals("FS", rows.get(0).get("gldjgx"));
        assertEquals("SS", rows.get(1).get("gldjgx"));

        view.link("gltaskname", 1);
        assertEquals(walls, view.getActiveView().getModel().getDataEntity().getPkValue());
    }

    @Test
    void transferAndResolutionTabsListOnlyCheckedBills() {
        // Of the two duty transfers only the checked one (dstatus C) is listed, so dutyentity
        // holds a single row.
        save("pmpt_dutytransfer", "task", task, "dstatus", "C", "presponsibleperson", wang, "aresponsibleperson", li, "remark", "handover");
        save("pmpt_dutytransfer", "task", task, "dstatus", "A", "remark", "not approved");
        save("pmpt_assisttransfer", "atask", task, "astatus", "C", "amulticooperationperson", wang, "aremark", "add Wang");
        Object fix = save("pmpt_task", "name", "Fix drainage", "status", "C", "meettask", task);
        // The unchecked resolution is left out of meetingentity, which keeps only Fix.
        save("pmpt_task", "name", "Draft resolution", "status", "A", "meettask", task);
        FormView view = open(task);

        view.tab("tabap", "transfertab");
        assertEquals("handover", view.getModel().getEntryEntity("dutyentity").get(0).get("remark"));
        assertEquals(1, view.getModel().getEntryEntity("dutyentity").size());
        assertEquals(wang, view.getModel().getEntryEntity("assistentity").get(0).getDynamicObjectCollection("amulticooperationperson")
                .get(0).getDynamicObject("fbasedataid").getPkValue());
        view.tab("tabap", "meetresolution");
        assertEquals(Arrays.asList(fix), pks(view.getModel().getEntryEntity("meetingentity"), "meettask"));
    }

    @Test
    void detailTabAndLinksDownloadTheReferenceAndTemplateFiles() {
        FormView view = open(task);
        // Hiding the result panel first shows that opening the task tab makes it visible again.
        view.setVisible(false, "relevantdocap");
        view.tab("tabap", "tasktab");
        assertTrue(view.isVisible("relevantdocap"));

        // The reference-doc link downloads every attachment of the row: spec.pdf and site.jpg.
        view.link("referdocname", 0);
        assertTrue(view.getRecords().contains("download: /files/spec.pdf"));
        assertTrue(view.getRecords().contains("download: /files/site.jpg"));
        view.tab("tabap", "reporttab");
        // Row 0's attachment type Drawing has a template URL to download. Row 1 has no attachment
        // type, so a tip is shown instead.
        view.link("templatefile", 0);
        assertTrue(view.getRecords().stream().anyMatch(r -> r.startsWith("download: ") && r.endsWith("/tpl/drawing.dwg")));
        view.link("templatefile", 1);
        assertTrue(view.getRecords().contains("tip: 该附件类型没有模板文件。"));
    }

    @Test
    void taskReportReopensTheRolesDraftOrOpensANewReportAndRefusesOthersAndReportsInApproval() {
        FormView view = open(task);
        // Li is the responsible person and owns the open draft, so taskreport reopens that draft
        // with editreport set.
        view.invokeOperation("taskreport");
        FormView report = view.getActiveView();
        assertEquals(draft, report.getModel().getDataEntity().getPkValue());
        assertEquals(Boolean.TRUE, report.getFormShowParameter().getCustomParam("editreport"));
        report.close();

        // Qian holds no role on the task, so the operation returns null and shows the roles
        // message.
        RequestContext.get().setUserId(save("bos_user", "name", "Qian").toString());
        assertNull(view.invokeOperation("taskreport"));
        assertTrue(view.getRecords().contains("message: 只有任务的责任人、协办人和共享人，才能汇报该任务。"));
        // Wang, as co-worker, gets a new report with addreport set and person 2, already bound to
        // Foundation.
        RequestContext.get().setUserId(wang.toString());
        view.invokeOperation("taskreport");
        report = view.getActiveView();
        assertEquals(Boolean.TRUE, report.getFormShowParameter().getCustomParam("addreport"));
        assertEquals(2, report.getFormShowParameter().getCustomParam("person"));
        assertEquals(task, report.getModel().getDataEntity().getDynamicObject("task").getPkValue());
        report.getModel().setValue("reportdesc", "Pumps");
        assertTrue(report.invokeOperation("submit").isSuccess(), report.getRecords().toString());
        report.close();

        // Wang's submitted report is now in approval, so Li is refused with a tip until it is
        // approved.
        RequestContext.get().setUserId(li.toString());
        assertNull(view.invokeOperation("taskreport"));
        assertTrue(view.getRecords().contains("tip: 当前任务已有进度汇报进入审批流，请通过审批后再进行汇报。"));
    }

    @Test
    void changingCoWorkersRewritesTheirDepartments() {
        FormView view = open(task);
        // Zhao has no department entry, so only Wang's Dept A ends up in multicooperationdept.
        view.getModel().setValue("multicooperationperson", Arrays.asList(wang, zhao));
        assertEquals(Arrays.asList(dept), pks(view.getModel().getDataEntity().getDynamicObjectCollection("multicooperationdept"), "fbasedataid"));
    }

    /**
     * Returns the key of the base-data field named by field on each row, in row order.
     */
    private static List<Object> pks(DynamicObjectCollection rows, String field) {
        List<Object> pks = new ArrayList<>();
        rows.forEach(row -> pks.add(row.getDynamicObject(field).getPkValue()));
        return pks;
    }

    private static FormView open(Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("pmpt_reporttaskview");
        parameter.setPkId(pk);
        return FormView.open(parameter, line -> { });
    }

    private static DynamicObject load(String entity, Object pk) {
        return EntityStore.load(entity, pk);
    }

    /**
     * values holds key/value pairs and must have an even length. A key starting with "+" adds a
     * row to the entry named by the rest of the key, and its paired value is ignored. Every other
     * key is set through setValue. The result of EntityStore.save is returned and used by callers
     * as the record's key.
     */
    static Object save(String entity, Object... values) {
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
