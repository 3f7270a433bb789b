/*
 * Tests the task progress report form (pmpt_taskreport), opened as a new report for a task with a
 * person code passed in custom params. The setup saves one result-type task owned by Li, with two
 * result documents and one earlier submitted report, and then makes Li the current user. The tests
 * check the project permission, the defaults taken from the task and the last report, field
 * locking by role, the links and the resolution import dialog. Records are saved through the save
 * helper of PmTaskReportViewFormPluginTest.
 */
package kd.pmgt.pmpt.formplugin;

import static kd.pmgt.pmpt.formplugin.PmTaskReportViewFormPluginTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.EntityStore;

class PmProgressReportFormPluginTest {

    private Object li;
    private Object hq;
    private Object project;
    private Object drawing;
    private Object task;
    private Object report;

    @BeforeEach
    void saveRecords() {
        EntityStore.clear();
        hq = save("bos_org", "name", "HQ");
        li = save("bos_user", "name", "Li");
        project = save("bd_project", "name", "Tower A", "pmascreateorg", hq, "status", "C", "enable", "1");
        Object result = save("pmpt_transactiontype", "number", "RESULT");
        drawing = save("pmpt_attachtype", "name", "Drawing", "templatefilename", "drawing.dwg", "templatefileurl", "/tpl/drawing.dwg");
        // Foundation is 40 percent done and has a plan end of 9000 ms. Its first result document
        // is forced, described and typed as Drawing, and the second has only a name.
        task = save("pmpt_task", "name", "Foundation", "status", "C", "islatest", true, "project", project, "responsibleperson", li,
                "transactiontype", result, "percent", 40, "planendtime", new Date(9000L),
                "+taskresultdocentry", null, "resultname", "Pile report", "force", true, "resultdescription", "pile tests", "attachtype", drawing,
                "+taskresultdocentry", null, "resultname", "Site photos");
        // The earlier report says 30 percent and completes at 5000 ms; the new report takes its
        // percent from the task but its completion time from this report.
        report = save("pmpt_taskreport", "task", task, "billstatus", "C", "latest", true, "percent", 30, "completetime", new Date(5000L),
                "reportdesc", "Piles done", "modifytime", new Date(1000L));
        // Li becomes the current user only after the records exist.
        RequestContext.get().setUserId(li.toString());
    }

    @Test
    void theProjectMustBeOneTheUserMayView() {
        // Without permission rows the project stays empty and a message is recorded. Once Li has
        // view rights at HQ on both task reports and master plans, the same open fills the
        // project.
        FormView view = open(1);
        assertNull(view.getModel().getValue("project"));
        assertTrue(view.getRecords().contains("message: 没有该项目的权限。"));

        save("perm_userperm", "user", li, "org", hq, "entity", "pmpt_taskreport", "permitem", "view");
        save("perm_userperm", "user", li, "org", hq, "entity", "pmpt_masterplan", "permitem", "view");
        view = open(1);
        assertEquals(project, ((DynamicObject) view.getModel().getValue("project")).getPkValue());
    }

    @Test
    void aNewReportIsFilledFromTheTaskWithItsResultDocuments() {
        FormView view = open(1);

        assertEquals(task, ((DynamicObject) view.getModel().getValue("task")).getPkValue());
        assertEquals(new BigDecimal(40), view.getModel().getDataEntity().getBigDecimal("percent"));
        assertEquals(new Date(5000L), view.getModel().getValue("completetime"));
        DynamicObjectCollection results = view.getModel().getEntryEntity("achieveentity");
        assertEquals(2, results.size());
        assertEquals("pile tests", results.get(0).get("desc"));
        assertEquals(drawing, results.get(0).getDynamicObject("attachtype").getPkValue());
        // For this result-type task the advanced panel shows while the attachment panel and the
        // achievement record stay hidden; the report history starts with the earlier report.
        assertTrue(view.isVisible("advconap"));
        assertFalse(view.isVisible("attachmentpanel"));
        assertFalse(view.isVisible("achieverecord"));
        assertEquals(report.toString(), view.getModel().getEntryEntity("reportentryentity").get(0).get("taskreport").toString());

        // Fence has no report and no transaction type. Its percent comes from its project status
        // (55), its completion time from its plan end, and the attachment panel shows.
        Object stage = save("pmas_prostatus", "project", project, "statuspercent", 55);
        Object fence = save("pmpt_task", "name", "Fence", "status", "C", "projectstatus", stage, "planendtime", new Date(7000L));
        view = open(fence, 1);
        assertEquals(new BigDecimal(55), view.getModel().getDataEntity().getBigDecimal("percent"));
        assertEquals(new Date(7000L), view.getModel().getValue("completetime"));
        assertTrue(view.isVisible("attachmentpanel"));
    }

    @Test
    void aCoWorkerCannotSetProgressWhileTheResponsiblePersonMust() {
        // Person 2 opens as a co-worker: the progress fields are locked and submit passes with no
        // completion time. Person 1, the responsible person, may edit them, and submit then fails
        // naming completetime as required.
        FormView coWorker = open(2);
        assertFalse(coWorker.isEnable("percent"));
        assertFalse(coWorker.isEnable("completetime"));
        assertFalse(coWorker.isEnable("iscomplete"));
        coWorker.getModel().setValue("completetime", null);
        assertTrue(coWorker.invokeOperation("submit").isSuccess());

        FormView responsible = open(1);
        assertTrue(responsible.isEnable("percent"));
        responsible.getModel().setValue("completetime", null);
        assertFalse(responsible.invokeOperation("submit").isSuccess());
        assertTrue(responsible.getRecords().contains("failed: submit, required: completetime"));
    }

    @Test
    void linksOpenAReportAndDownloadTemplatesAndAMeetingTypeSetsItsTemplate() {
        FormView view = open(1);
        // The resultdate link on row 0 opens the earlier report read-only; it is closed so the
        // active view is this form again for the links below.
        view.link("resultdate", 0);
        assertEquals(OperationStatus.VIEW, view.getActiveView().getFormShowParameter().getStatus());
        assertEquals(report, view.getActiveView().getModel().getDataEntity().getPkValue());
        view.getActiveView().close();

        // Row 0's Drawing type has a template url; row 1 has no type, so it records only the
        // no-template tip.
        view.link("templatefile", 0);
        assertTrue(view.getRecords().stream().anyMatch(r -> r.startsWith("download: ") && r.endsWith("/tpl/drawing.dwg")));
        view.link("templatefile", 1);
        assertTrue(view.getRecords().contains("tip: 该附件类型没有模板文件。"));

        // A new meeting row given the Drawing type takes the template file name and uses the type
        // name as result name; its link downloads the same file again, so two matching records
        // exist.
        view.invokeOperation("newmeetrow");
        view.getModel().setValue("meetattachtype", drawing, 0);
        assertEquals("drawing.dwg", view.getModel().getValue("meettemplatefile", 0));
        assertEquals("Drawing", view.getModel().getValue("resultname1", 0));
        view.link("meettemplatefile", 0);
        assertEquals(2, view.getRecords().stream().filter(r -> r.endsWith("/tpl/drawing.dwg")).count());
    }

    @Test
    void theTaskImportDialogAddsTheResolutionsOrRejectsDuplicateNames() throws IOException {
        FormView view = open(1);
        // Both names in the first upload are the same, so confirming adds no resolution row and
        // the dialog records the duplicate-name message; distinct names add both rows in sheet
        // order.
        view.invokeOperation("importtask");
        FormView dialog = view.getActiveView();
        dialog.getPageCache().put("uploadfileurl", upload("R1", "Fix leak", "R2", "Fix leak"));
        dialog.invokeOperation("pm-confirm");
        assertTrue(view.getModel().getEntryEntity("resolutionentity").isEmpty());
        assertTrue(dialog.getRecords().stream().anyMatch(r -> r.contains("任务名称重复，请输入不同的任务名称。")));

        view.invokeOperation("importtask");
        dialog = view.getActiveView();
        dialog.getPageCache().put("uploadfileurl", upload("R1", "Fix leak", "R2", "Order steel"));
        dialog.invokeOperation("pm-confirm");
        DynamicObjectCollection rows = view.getModel().getEntryEntity("resolutionentity");
        assertEquals(2, rows.size());
        assertEquals("Order steel", rows.get(1).get("taskname"));
    }

    /**
     * Builds an xlsx with a resolutionentity sheet, a header row of field names and one row per
     * number/name pair, uploads it, and returns what upload gives back for the dialog's page
     * cache. nanoTime in the path gives each upload its own path.
     */
    private static String upload(String... cells) throws IOException {
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = book.createSheet("resolutionentity");
            Row head = sheet.createRow(0);
            head.createCell(0).setCellValue("tasknumber");
            head.createCell(1).setCellValue("taskname");
            for (int i = 0; i < cells.length; i += 2) {
                Row row = sheet.createRow(i / 2 + 1);
                row.createCell(0).setCellValue(cells[i]);
                row.createCell(1).setCellValue(cells[i + 1]);
            }
            book.write(out);
            return FileServiceFactory.getAttachmentFileService().upload(new FileItem("r.xlsx", "/upload/r" + System.nanoTime() + ".xlsx",
                    new ByteArrayInputStream(out.toByteArray())));
        }
    }

    private FormView open(int person) {
        return open(task, person);
    }

    /**
     * Opens the report form as a new report for the given task; person is passed through unchanged
     * as a custom param.
     */
    private static FormView open(Object taskId, int person) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("pmpt_taskreport");
        parameter.setCustomParam("addreport", Boolean.TRUE);
        parameter.setCustomParam("taskId", taskId);
        parameter.setCustomParam("person", person);
        return FormView.open(parameter, line -> { });
    }
}
