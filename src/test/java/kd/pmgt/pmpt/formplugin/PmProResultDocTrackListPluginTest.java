/*
 * Tests the project result-document tracking form (pmpt_proresultdoctrack). Each test starts from
 * a cleared EntityStore, builds records through FormDataModel, opens the form as the child of a
 * parent form, and checks its list rows, detail rows, links and recorded tips. The Bridge project
 * gets tasks in several versions and reports with uploaded attachments, so each download outcome
 * has a row. The Tunnel project sits under a child org and has no approval, which covers the other
 * branches. The helpers save records in name/value pairs and skip null values.
 */
package kd.pmgt.pmpt.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.list.BillList;
import kd.bos.metadata.FormMetadata;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.EntityStore;
import kd.bos.url.UrlService;

class PmProResultDocTrackListPluginTest {

    /**
     * Primary keys returned by EntityStore.save for records the tests refer back to.
     */
    private Object group;
    private Object east;
    private Object bridge;
    private Object tunnel;
    private Object approval;
    private Object designV2;
    private Object feasibility;
    /**
     * Pairs of task key and result-document entry key for the second Design version's two
     * documents, in that order; report rows refer to the entry key.
     */
    private List<Object> drawings;
    private List<Object> calculation;

    @BeforeEach
    void saveRecords() throws ParseException {
        // Clearing first keeps records from an earlier test out of this test's searches and
        // counts.
        EntityStore.clear();
        // The user is saved before anything else, and its key goes into the request context as a
        // string.
        RequestContext.get().setUserId(save("bos_user", "number", "u1", "name", "Zhang").toString());
        group = save("bos_org", "number", "G", "name", "Group");
        east = save("bos_org", "number", "E", "name", "East", "parent", group);
        // Bridge belongs to the top org and Tunnel to its child org East, which
        // choosingAProjectSetsItsOrg relies on; only Bridge gets an approval bill.
        bridge = save("bd_project", "name", "Bridge", "pmascreateorg", group, "status", "C");
        tunnel = save("bd_project", "name", "Tunnel", "pmascreateorg", east, "status", "C");
        approval = save("pmas_pro_approval", "billno", "AP1", "pro", bridge);
        Object result = save("pmpt_transactiontype", "number", "RESULT");
        Object drawing = save("pmpt_attachtype", "name", "Drawing", "templatefileurl", "/templates/drawing.docx");
        Object feasible = save("pmpt_majortype", "number", "PM_FEASIBILITYSTUDY_S", "issysfield", true);
        // Design has two versions: the first is not latest and the second names it as source, so
        // only the second may be listed. Foundation repeats this pattern, while Survey,
        // Feasibility and Meeting each have one latest version.
        Object designV1 = task("Design", bridge, 1L, "0", null, result, null, "Drawings");
        designV2 = task("Design", bridge, 1L, "1", designV1, result, null, "Drawings", "Calculation");
        drawings = Arrays.asList(designV2, entryOf(designV2, 0));
        calculation = Arrays.asList(designV2, entryOf(designV2, 1));
        task("Survey", bridge, 2L, "1", null, result, null, "Report");
        Object foundationV1 = task("Foundation", bridge, 3L, "0", null, result, null, "Piles");
        task("Foundation", bridge, 3L, "1", foundationV1, result, null, "Piles");
        // Only Feasibility carries the feasibility-study major type, which the pmfs_reportbill
        // parent filters on. Meeting has no transaction type and Boring belongs to Tunnel, so
        // neither appears in Bridge's search.
        feasibility = task("Feasibility", bridge, 4L, "1", null, result, feasible, "Study");
        task("Meeting", bridge, 5L, "1", null, null, null, "Minutes");
        task("Boring", tunnel, 1L, "1", null, result, null, "Log");
        Object v1 = save("bos_attachment", "name", "drawings-v1.pdf", "url", "/files/drawings-v1.pdf");
        Object v2 = save("bos_attachment", "name", "drawings-v2.pdf", "url", "/files/drawings-v2.pdf");
        Object sheet = save("bos_attachment", "name", "calc.xlsx", "url", "/files/calc.xlsx");
        // Design gets three reports: two with status C and a third with status A. The first puts
        // v1 on Drawings and adds a Calculation row with no file, and the second joins two
        // attachment keys with a comma in one field. The detail test expects v2 and calc.xlsx as
        // newest, so the status A report at 90 percent never becomes the newest upload.
        report(designV2, "C", 50L, "2026-03-01", drawings.get(1), v1, calculation.get(1), null);
        report(designV2, "C", 80L, "2026-03-05", drawings.get(1), v2 + "," + sheet);
        report(designV2, "A", 90L, "2026-03-09", drawings.get(1), sheet);
        // Foundation is reported only on its first version, which is no longer latest; this
        // produces the adjusted-task case for row 3.
        report(foundationV1, "C", 100L, "2026-02-10", entryOf(foundationV1, 0), sheet);
        // The attach type goes only on the first document, Drawings, after the reports exist, so
        // the second document has no template.
        DynamicObject task = EntityStore.load("pmpt_task", designV2);
        task.getDynamicObjectCollection("taskresultdocentry").get(0).set("attachtype", EntityStore.load("pmpt_attachtype", drawing));
        EntityStore.save(task);
    }

    @Test
    void viewingTheProjectDetailOpensItsApprovalOrTheProjectWithoutOne() {
        FormView view = open(null);
        view.getModel().setValue("project", bridge);
        // Bridge has an approval, so the child view is that approval bill. Tunnel has none, so the
        // form shows the project itself, which is visible only as the last recorded line.
        view.viewDetail("project");
        assertEquals("pmas_pro_approval", view.getChildView().getFormShowParameter().getFormId());
        assertEquals(approval, view.getChildView().getModel().getDataEntity().getPkValue());

        view.getModel().setValue("project", tunnel);
        view.viewDetail("project");
        assertEquals("shown form bd_project", view.getRecords().get(view.getRecords().size() - 1));
    }

    @Test
    void choosingAProjectSetsItsOrg() {
        FormView view = open(null);
        // The org is set to the top org first; choosing Tunnel replaces it with East, the org that
        // created that project.
        view.getModel().setValue("org", group);
        view.getModel().setValue("project", tunnel);
        assertEquals(east, ((DynamicObject) view.getModel().getValue("org")).getPkValue());
        assertEquals(tunnel, ((DynamicObject) view.getModel().getValue("project")).getPkValue());
    }

    @Test
    void queryClickTogglesTheLabel() {
        FormView view = open(null);
        Label label = view.getControl("labelap");
        assertEquals("收起查询条件", label.getText());
        // Each queryclick flips the label between its two texts; after the first click textfield
        // holds the string false.
        view.invokeOperation("queryclick");
        assertEquals("展开查询条件", label.getText());
        assertEquals("false", view.getModel().getValue("textfield"));
        view.invokeOperation("queryclick");
        assertEquals("收起查询条件", label.getText());
    }

    @Test
    void searchAsksForOrgAndProjectThenListsTheRequiredDocumentsOfLatestResultTasks() {
        FormView view = open(null);
        // Search returns null when the org is missing and again when the project is missing, and
        // it records a different tip for each.
        assertNull(view.invokeOperation("search"));
        assertTrue(view.getRecords().contains("tip: 请选择组织。"));
        view.getModel().setValue("org", group);
        assertNull(view.invokeOperation("search"));
        assertTrue(view.getRecords().contains("tip: 请选择项目。"));

        view.getModel().setValue("project", bridge);
        // Records are cleared so the style checks below see only lines from this search.
        view.getRecords().clear();
        view.invokeOperation("search");
        // The order matches task sequence numbers 1 to 4; Meeting, the old versions and the Tunnel
        // task are absent.
        assertEquals(Arrays.asList("Design/Drawings", "Design/Calculation", "Survey/Report", "Foundation/Piles", "Feasibility/Study"), listed(view));
        // Row 0 (Design, uploaded) gets no colour, row 2 (Survey, never reported) light grey, and
        // row 3 (Foundation, reported only on its old version) light green.
        assertTrue(view.getRecords().contains("billlistap: style #0 resultname null"));
        assertTrue(view.getRecords().contains("billlistap: style #2 resultname lightgrey"));
        assertTrue(view.getRecords().contains("billlistap: style #3 resultname lightgreen"));
    }

    @Test
    void openingWithParamsRunsTheMatchingSearch() {
        // The masterplan source, with org and project keys, makes the form fill the project and
        // run the full search on open; a pmfs_reportbill parent narrows the list to the
        // feasibility task.
        FormView fromPlan = open(null, "source", "masterplan", "orgId", group, "proId", bridge);
        assertEquals(bridge, ((DynamicObject) fromPlan.getModel().getValue("project")).getPkValue());
        assertEquals(5, listed(fromPlan).size());

        FormView fromReport = open("pmfs_reportbill", "orgId", group, "proId", bridge);
        assertEquals(Arrays.asList("Feasibility/Study"), listed(fromReport));

        // A MAINPLAN type and a published master plan whose task entry points at Design's second
        // version; passing planTypeId then limits the list to that task's two documents.
        Object mainType = save("pmpt_majortype", "plantype", "MAINPLAN");
        FormDataModel plan = model("pmpt_masterplan", "project", bridge, "majortype", mainType, "planstatus", "PUBLISHED");
        plan.getEntryRowEntity("taskentity", plan.createNewEntryRow("taskentity")).set("id", designV2);
        EntityStore.save(plan.getDataEntity());
        assertEquals(Arrays.asList("Design/Drawings", "Design/Calculation"), listed(open(null, "orgId", group, "planTypeId", mainType, "proId", bridge)));
    }

    @Test
    void clickingARowShowsTheNewestAndTheEarlierAttachmentsOfEachDocument() {
        FormView view = searched();
        // Row 1 is Design/Calculation, yet the detail entry lists every document of the Design
        // task: Drawings first, then Calculation with no upload.
        view.select("billlistap", 1);
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        assertEquals("Drawings", rows.get(0).get("cgresultname"));
        assertEquals("[drawings-v2.pdf, calc.xlsx]", names(rows.get(0).getDynamicObjectCollection("newattachment")));
        assertEquals("[drawings-v1.pdf]", names(rows.get(0).getDynamicObjectCollection("historyattachment")));
        assertEquals("[]", names(rows.get(1).getDynamicObjectCollection("newattachment")));
    }

    @Test
    void resultNameDownloadsTheNewestUploadOrTellsWhyNot() {
        FormView view = searched();
        // Row 0 downloads each file of the newest upload, one record per file, and not the older
        // v1.
        view.link("resultname", 0);
        assertTrue(view.getRecords().contains("download: " + UrlService.getAttachmentFullUrl("/files/drawings-v2.pdf")));
        assertTrue(view.getRecords().contains("download: " + UrlService.getAttachmentFullUrl("/files/calc.xlsx")));
        assertFalse(view.getRecords().contains("download: " + UrlService.getAttachmentFullUrl("/files/drawings-v1.pdf")));
        // Rows 1 to 3 each hit a different refusal: Calculation has no uploaded file, Survey has
        // no report, and Foundation was reported only on its replaced version.
        view.link("resultname", 1);
        assertTrue(view.getRecords().contains("tip: 当前任务暂未上传文档，下载失败。"));
        view.link("resultname", 2);
        assertTrue(view.getRecords().contains("tip: 当前任务尚未开始汇报。"));
        view.link("resultname", 3);
        assertTrue(view.getRecords().contains("tip: 任务已被调整，且最新任务暂时未进行汇报，如需下载成果文档，请点任务名称穿透至“任务查看”进行汇报。"));

        // With v2's attachment row removed from the table, the same link downloads only calc.xlsx,
        // so a missing attachment record is skipped.
        DB.execute(new DBRoute("sys"), "DELETE FROM T_BD_ATTACHMENT WHERE FURL = ?", new Object[] {"/files/drawings-v2.pdf"});
        view.getRecords().clear();
        view.link("resultname", 0);
        assertEquals(Arrays.asList("download: " + UrlService.getAttachmentFullUrl("/files/calc.xlsx")), view.getRecords());
    }

    @Test
    void taskNameOpensTheTaskView() {
        FormView view = searched();
        // Row 4 is Feasibility; its task name opens pmpt_reporttaskview with the task key as a
        // string pk.
        view.link("name", 4);
        assertEquals("pmpt_reporttaskview", view.getChildView().getFormShowParameter().getFormId());
        assertEquals(String.valueOf(feasibility), ((BillShowParameter) view.getChildView().getFormShowParameter()).getPkId());
    }

    @Test
    void templateLinkDownloadsTheTemplateOfTheAttachType() {
        FormView view = searched();
        // Selecting row 0 fills the detail rows; only Drawings has an attach type with a template
        // url, so the second detail row gets the no-template tip.
        view.select("billlistap", 0);
        view.link("cgtemplatefile", 0);
        assertTrue(view.getRecords().contains("download: " + UrlService.getAttachmentFullUrl("/templates/drawing.docx")));
        view.link("cgtemplatefile", 1);
        assertTrue(view.getRecords().contains("tip: 该附件类型没有模板文件。"));
    }

    /**
     * Only the project is chosen here; choosing it fills the org, as choosingAProjectSetsItsOrg
     * shows, and the search then lists the five Bridge rows.
     */
    private FormView searched() {
        FormView view = open(null);
        view.getModel().setValue("project", bridge);
        view.invokeOperation("search");
        return view;
    }

    /**
     * Opens a parent view (bos_portal unless a form id is given) and shows the tracking form from
     * it, so the plugin sees its parent. Params are name/value pairs set as custom params; for
     * example ("orgId", group, "proId", bridge) sets two of them.
     */
    private static FormView open(String parentFormId, Object... params) {
        FormShowParameter parent = new FormShowParameter();
        parent.setFormId(parentFormId == null ? "bos_portal" : parentFormId);
        FormView parentView = FormView.open(parent, line -> { });
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pmpt_proresultdoctrack");
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        parentView.showForm(parameter);
        return parentView.getChildView();
    }

    /**
     * Turns each current list row into task name/result name by loading the task and finding the
     * entry whose key equals the row's entry key.
     */
    private static List<String> listed(FormView view) {
        List<String> rows = new ArrayList<>();
        for (ListSelectedRow row : view.<BillList>getControl("billlistap").getCurrentListAllRowCollection()) {
            DynamicObject task = EntityStore.load("pmpt_task", row.getPrimaryKeyValue());
            for (DynamicObject entry : task.getDynamicObjectCollection("taskresultdocentry")) {
                if (entry.getPkValue().equals(row.getEntryPrimaryKeyValue())) {
                    rows.add(task.get("name") + "/" + entry.get("resultname"));
                }
            }
        }
        return rows;
    }

    /**
     * Joins the name of each attachment referenced by fbasedataid, giving a string such as
     * [drawings-v2.pdf, calc.xlsx].
     */
    private static String names(DynamicObjectCollection attachments) {
        List<Object> names = new ArrayList<>();
        attachments.forEach(row -> names.add(row.getDynamicObject("fbasedataid").get("name")));
        return names.toString();
    }

    /**
     * Saves a task with status C, with islatest as the given "0" or "1", and adds one forced
     * result-document row per name; setValue without a row index lands on the row just created.
     */
    private static Object task(String name, Object project, Long seq, String latest, Object source, Object txType, Object majorType,
            String... documents) {
        FormDataModel model = model("pmpt_task", "name", name, "project", project, "taskseq", seq, "status", "C", "islatest", latest,
                "sourcetask", source, "transactiontype", txType, "majortype", majorType);
        for (String document : documents) {
            model.createNewEntryRow("taskresultdocentry");
            model.setValue("resultname", document);
            model.setValue("force", "1");
        }
        Object id = EntityStore.save(model.getDataEntity());
        // A first version with no source is saved, then points its sourcetask at its own key and
        // is saved again.
        if (source == null) {
            model.setValue("sourcetask", id);
            EntityStore.save(model.getDataEntity());
        }
        return id;
    }

    /**
     * Reads the key of the given result-document entry from the stored task, so the task must
     * already be saved.
     */
    private static Object entryOf(Object task, int row) {
        return EntityStore.load("pmpt_task", task).getDynamicObjectCollection("taskresultdocentry").get(row).getPkValue();
    }

    /**
     * Saves a task report dated at midnight of the given day, with one achievement row per pair of
     * entry key and attachment. The entry key is stored as text, and a null attachment leaves that
     * row without files.
     */
    private static void report(Object task, String status, Long percent, String time, Object... documentsAndFiles) throws ParseException {
        FormDataModel model = model("pmpt_taskreport", "task", task, "billstatus", status, "percent", percent,
                "modifytime", new SimpleDateFormat("yyyy-MM-dd").parse(time));
        for (int i = 0; i < documentsAndFiles.length; i += 2) {
            model.createNewEntryRow("achieveentity");
            model.setValue("resultid", documentsAndFiles[i].toString());
            if (documentsAndFiles[i + 1] != null) {
                model.setValue("attachmentfield", documentsAndFiles[i + 1]);
            }
        }
        EntityStore.save(model.getDataEntity());
    }

    private static Object save(String entity, Object... values) {
        return EntityStore.save(model(entity, values).getDataEntity());
    }

    /**
     * Builds an unsaved model of the entity and skips null values, so optional fields stay unset.
     */
    private static FormDataModel model(String entity, Object... values) {
        FormDataModel model = new FormDataModel(FormMetadata.get(entity).getDataEntityType());
        for (int i = 0; i < values.length; i += 2) {
            if (values[i + 1] != null) {
                model.setValue((String) values[i], values[i + 1]);
            }
        }
        return model;
    }
}
