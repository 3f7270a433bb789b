/*
 * Drives the plan-template bill form through a form-view harness to check task numbering, result
 * documents, Excel export and import, and copying tasks from another template or a project plan.
 * Each test opens a fresh form with `open()`, adds rows through `addTask` and the form's
 * operations, then checks the entry rows, the view's recorded tips and downloads, and the rows in
 * `EntityStore`. `EntityStore` is cleared before every test, and the same `@BeforeEach` saves
 * shared reference records. Workbooks are built with POI, uploaded to the attachment file service
 * by `xlsx`, and fed to the import dialog by `importFile`; exports are read back through
 * `download`.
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
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.metadata.FormMetadata;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.EntityStore;

class PmPlanTemplateEditPluginTest {

    /**
     * Primary keys saved afresh before each test: two transaction types, and one attachment type
     * that has both a template file name and a template file URL.
     */
    private Object result;
    private Object normal;
    private Object drawing;

    @BeforeEach
    void saveRecords() {
        // Clearing first keeps each test's `save` calls and its queries of stored templates free
        // of records from earlier tests.
        EntityStore.clear();
        result = save("pmpt_transactiontype", "number", "RESULT", "name", "Result");
        normal = save("pmpt_transactiontype", "number", "NORMAL", "name", "Normal");
        drawing = save("pmpt_attachtype", "number", "A1", "name", "Drawing", "templatefilename", "d.xlsx", "templatefileurl", "/templates/d.xlsx");
    }

    @Test
    void duplicateNumberIgnoringCaseIsTippedAndCleared() {
        // The form compares task numbers case-insensitively, so `T1` and `t1` clash; the tip uses
        // 1-based row numbers and quotes the later number.
        FormView view = open();
        addTask(view, "T1", "Foundation");
        addTask(view, "t1", "Frame");

        assertTrue(view.getRecords().contains("tip: 第2行与第1行的任务编码重复，任务编码均为“t1”。"));
        // The later duplicate is the row that gets cleared, and the first row keeps its number.
        assertNull(view.getModel().getValue("tasknumber", 1));
        assertEquals("T1", view.getModel().getValue("tasknumber", 0));
    }

    @Test
    void attachTypeSetsTheTemplateFileAndItsLinkDownloadsIt() {
        // This attachment type has no template file name or URL, so the row that picks it has no
        // template to download.
        Object bare = save("pmpt_attachtype", "number", "A2", "name", "Form");
        FormView view = open();
        addTask(view, "T1", "Foundation");
        view.invokeOperation("newresult");
        // The `setValue` calls here give no row index and rely on `newresult` having made the new
        // result row current; the assertions below show this lands on row 0.
        view.getModel().setValue("attachtype", drawing);
        view.invokeOperation("newresult");
        // The result name is set before the attachment type, so row 1 keeps `Own`, while row 0,
        // which was empty, took the type's name `Drawing`.
        view.getModel().setValue("resultname", "Own");
        view.getModel().setValue("attachtype", bare);

        assertEquals("d.xlsx", view.getModel().getValue("templatefile", 0));
        assertEquals("Drawing", view.getModel().getValue("resultname", 0));
        assertEquals("Own", view.getModel().getValue("resultname", 1));
        view.link("templatefile", 0);
        // The download record is `download: ` followed by a file URL that ends with the attachment
        // type's template URL.
        assertTrue(last(view).startsWith("download: file:") && last(view).endsWith("/templates/d.xlsx"));
        view.link("templatefile", 1);
        assertEquals("tip: 该附件类型没有模板文件。", last(view));
    }

    @Test
    void exportWritesNumberNameParentFirstWithoutHiddenColumns() throws IOException {
        FormView view = open();
        addTask(view, "T1", "Foundation");
        // Set while T1 is the current row, so only T1 carries the `RESULT` type; column 9 of its
        // exported row holds that type's number.
        view.getModel().setValue("transactiontype", result);
        addTask(view, "T2", "Piles");
        // The form is saved before row 0's id is read and set as row 1's `pid`, so the export must
        // resolve the parent's name from that id.
        view.invokeOperation("save");
        view.getModel().setValue("pid", view.getModel().getEntryRowEntity("taskentry", 0).get("id"), 1);

        view.invokeOperation("exportmodel");

        try (Workbook book = WorkbookFactory.create(download(view))) {
            Sheet tasks = book.getSheet("taskentry");
            // The header row starts with task number, task name, parent name and control level, in
            // that order, and leaves out the hidden `isleaf` and `pretaskid` fields.
            assertEquals("[任务编码, 任务名称, 上级名称, 管控级别]", cells(tasks.getRow(0)).subList(0, 4).toString());
            assertFalse(cells(tasks.getRow(0)).contains("isleaf") || cells(tasks.getRow(0)).contains("pretaskid"));
            // A top-level task exports an empty parent-name cell; a child task exports its
            // parent's task name.
            assertEquals("[T1, Foundation, ]", cells(tasks.getRow(1)).subList(0, 3).toString());
            assertEquals("[T2, Piles, Foundation]", cells(tasks.getRow(2)).subList(0, 3).toString());
            assertEquals("RESULT", tasks.getRow(1).getCell(9).getStringCellValue());
        }
    }

    @Test
    void importReplacesTheTasksSavesAndLinksPredecessors() {
        FormView view = open();
        addTask(view, "OLD", "Old task");
        view.getModel().setValue("billname", "Housing");

        // The task sheet names a parent and a predecessor by task name, and the result sheet ties
        // each document to a task number. The `OLD` row shows that import replaces the existing
        // tasks rather than adding to them.
        importFile(view, xlsx(new String[][] {{"任务编码", "任务名称", "上级名称", "业务类型", "前置任务"},
            {"T1", "Foundation", "", "RESULT", ""}, {"T2", "Piles", "Foundation", "NORMAL", "Foundation"}},
                new String[][] {{"任务编码", "成果名称", "附件类型"}, {"T1", "Report", "A1"}}));

        DynamicObjectCollection rows = view.getModel().getEntryEntity("taskentry");
        assertEquals(2, rows.size());
        // After import, both the parent and the predecessor resolve to row 0's id.
        assertEquals(rows.get(0).get("id"), rows.get(1).get("pid"));
        assertEquals(rows.get(0).get("id"), rows.get(1).get("pretaskid"));
        assertEquals("Report", rows.get(0).getDynamicObjectCollection("taskresultdocdetail").get(0).get("resultname"));
        // Import also saves the template, so exactly one stored record exists, and its stored rows
        // carry the same predecessor id.
        assertEquals(1, EntityStore.query("pmpt_plantemplate", null, null).size());
        DynamicObjectCollection saved = EntityStore.query("pmpt_plantemplate", null, null).get(0).getDynamicObjectCollection("taskentry");
        assertEquals(rows.get(0).get("id"), saved.get(1).get("pretaskid"));
    }

    @Test
    void importRefusesResultDocumentsOfNonResultTasksAndUnknownPredecessors() {
        FormView view = open();
        // A result document attached to a `NORMAL` task fails the whole import, and no task rows
        // are left behind.
        assertThrows(KDBizException.class, () -> importFile(view, xlsx(new String[][] {{"任务编码", "任务名称", "业务类型"}, {"T1", "Foundation", "NORMAL"}},
                new String[][] {{"任务编码", "成果名称"}, {"T1", "Report"}})));
        assertTrue(view.getModel().getEntryEntity("taskentry").isEmpty());

        // A predecessor name that matches no imported task fails with a message quoting that name,
        // and no template is saved.
        KDBizException missing = assertThrows(KDBizException.class, () -> importFile(view,
                xlsx(new String[][] {{"任务编码", "任务名称", "前置任务"}, {"T1", "Foundation", "Survey"}}, null)));
        assertEquals("前置任务：[Survey] 不存在,请重新上传文件。", missing.getMessage());
        assertTrue(EntityStore.query("pmpt_plantemplate", null, null).isEmpty());
    }

    @Test
    void copyFromAnotherTemplateMapsIdsSkipsKnownNumbersAndCopiesResults() {
        FormView source = open();
        // The project kind, specialty type, predecessor text and result document are set on the
        // source template so the test can check which values survive the copy.
        source.getModel().setValue("projectkind", save("pmbs_projectkind", "number", "K1"));
        addTask(source, "T1", "Foundation");
        source.getModel().setValue("spectype", save("pmpt_majortype", "number", "M1"));
        source.getModel().setValue("pretask", "Survey");
        source.invokeOperation("newresult");
        source.getModel().setValue("attachtype", drawing);
        addTask(source, "T2", "Piles");
        addTask(source, "T3", "Frame");
        // The first save comes before row 0's id is read for row 1's `pid`; the second save stores
        // that parent link so the picker can see it.
        source.invokeOperation("save");
        source.getModel().setValue("pid", source.getModel().getEntryRowEntity("taskentry", 0).get("id"), 1);
        source.invokeOperation("save");
        FormView target = open();
        // The target already has a `T3`, so the copied `T3` is skipped and a tip names row 1 of
        // the target.
        addTask(target, "T3", "Existing frame");

        target.invokeOperation("otherplanimp");
        FormView picker = target.getChildView();
        picker.getModel().setValue("plantemplate", source.getModel().getDataEntity().getPkValue());
        // Tree rows 0 to 2 of the picker are selected, that is, all three source tasks.
        picker.select("treeentryentity", 0, 1, 2);
        picker.invokeOperation("confirm");

        DynamicObjectCollection rows = target.getModel().getEntryEntity("taskentry");
        // The target ends up with its own `T3` plus the copied T1 and T2. T2's parent is remapped
        // to T1's new id, and T1 becomes a non-leaf (`isleaf` is "0").
        assertEquals(3, rows.size());
        assertEquals("T1", rows.get(1).get("tasknumber"));
        assertEquals(rows.get(1).get("id"), rows.get(2).get("pid"));
        assertEquals("0", rows.get(1).get("isleaf"));
        // The copy clears the specialty type and the predecessor text, but keeps the result
        // document with its template file.
        assertNull(rows.get(1).get("spectype"));
        assertNull(rows.get(1).get("pretask"));
        assertEquals("d.xlsx", rows.get(1).getDynamicObjectCollection("taskresultdocdetail").get(0).get("templatefile"));
        assertTrue(target.getRecords().contains("tip: 第1行的分录与导入的任务编码重复，请检查导入的任务。\n"));
    }

    @Test
    void copyFromAProjectPlanTakesThePickedTasks() {
        Object project = save("bd_project", "number", "P1");
        // W1 and W2 belong to project P1, and W2 is both a child and a successor of W1. X1 has no
        // project, so the picker lists only two rows.
        Object earthwork = save("pmpt_task", "project", project, "number", "W1", "name", "Earthwork", "transactiontype", result);
        save("pmpt_task", "project", project, "number", "W2", "name", "Excavate", "parent", earthwork, "pretask", earthwork);
        save("pmpt_task", "number", "X1", "name", "Elsewhere");
        DynamicObject stored = EntityStore.load("pmpt_task", earthwork);
        // Two attachments are saved on one reference-document row of W1; the copied task shows
        // them as two `relevantdoc` rows.
        DynamicObjectCollection files = stored.getDynamicObjectCollection("taskreferdocentry").addNew().getDynamicObjectCollection("attachment");
        files.addNew().set("fbasedataid", EntityStore.load("bos_attachment", save("bos_attachment", "name", "site.pdf")));
        files.addNew().set("fbasedataid", EntityStore.load("bos_attachment", save("bos_attachment", "name", "soil.pdf")));
        EntityStore.save(stored);
        FormView view = open();

        view.invokeOperation("proimptask");
        FormView picker = view.getChildView();
        picker.getModel().setValue("project", project);
        assertEquals(2, picker.getModel().getEntryRowCount("treeentryentity"));
        picker.select("treeentryentity", 0, 1);
        picker.invokeOperation("confirm");

        DynamicObjectCollection rows = view.getModel().getEntryEntity("taskentry");
        assertEquals("[W1, W2]", "[" + rows.get(0).get("tasknumber") + ", " + rows.get(1).get("tasknumber") + "]");
        assertEquals(rows.get(0).get("id"), rows.get(1).get("pid"));
        assertEquals(rows.get(0).get("id"), rows.get(1).get("pretaskid"));
        assertEquals("Earthwork", rows.get(1).get("pretask"));
        // The project task's single transaction type comes back as a multi-valued field whose
        // first entry points to `result`.
        assertEquals(result, rows.get(0).getDynamicObjectCollection("transactiontype").get(0).getDynamicObject("fbasedataid").getPkValue());
        assertEquals(2, rows.get(0).getDynamicObjectCollection("relevantdoc").size());
    }

    /**
     * The URL is put into the dialog's page cache under `uploadfileurl` in place of an upload, and
     * then `pm-confirm` runs the import.
     */
    private static void importFile(FormView view, String url) {
        view.invokeOperation("importtask");
        FormView dialog = view.getChildView();
        dialog.getPageCache().put("uploadfileurl", url);
        dialog.invokeOperation("pm-confirm");
    }

    /**
     * Each sheet is named after the entry it feeds. The result sheet is left out when `results` is
     * null, and the `nanoTime` path keeps uploads from different calls apart. The method returns
     * the URL given back by the file service.
     */
    static String xlsx(String[][] tasks, String[][] results) {
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            fill(book.createSheet("taskentry"), tasks);
            if (results != null) {
                fill(book.createSheet("taskresultdocdetail"), results);
            }
            book.write(out);
            return FileServiceFactory.getAttachmentFileService().upload(new FileItem("t.xlsx", "/test/" + System.nanoTime() + ".xlsx",
                    new ByteArrayInputStream(out.toByteArray())));
        } catch (IOException e) {
            // The checked `IOException` is wrapped so that lambdas passed to `assertThrows` can
            // call this method without declaring it.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Row index `r` in the array becomes sheet row `r`, so the header array must come first; every
     * cell is written as a string.
     */
    static void fill(Sheet sheet, String[][] rows) {
        for (int r = 0; r < rows.length; r++) {
            Row row = sheet.createRow(r);
            for (int c = 0; c < rows[r].length; c++) {
                row.createCell(c).setCellValue(rows[r][c]);
            }
        }
    }

    /**
     * POI's row iterator yields only cells that exist, in column order. Empty strings written by
     * the form therefore still appear, as in `[T1, Foundation, ]`.
     */
    static List<String> cells(Row row) {
        List<String> cells = new ArrayList<>();
        row.forEach(cell -> cells.add(cell.getStringCellValue()));
        return cells;
    }

    static InputStream download(FormView view) {
        // Expects the view's last record to be a download record and strips the `download: `
        // prefix to get the file-service URL.
        return FileServiceFactory.getAttachmentFileService().getInputStream(last(view).substring("download: ".length()));
    }

    static String last(FormView view) {
        // Needs at least one record: with an empty list the index would be -1.
        return view.getRecords().get(view.getRecords().size() - 1);
    }

    /**
     * The two `setValue` calls give no row index and rely on `newentry` making the new row
     * current.
     */
    private static void addTask(FormView view, String number, String name) {
        view.invokeOperation("newentry");
        view.getModel().setValue("tasknumber", number);
        view.getModel().setValue("taskname", name);
    }

    private static FormView open() {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("pmpt_plantemplate");
        // The second argument receives each line, and here does nothing with it; the tests read
        // the view's records through `getRecords()` instead.
        return FormView.open(parameter, line -> { });
    }

    /**
     * `values` alternates field name and value; an odd count makes `values[i + 1]` go out of
     * bounds. Whatever `EntityStore.save` returns is used by the tests as the record's primary
     * key.
     */
    static Object save(String entity, Object... values) {
        FormDataModel model = new FormDataModel(FormMetadata.get(entity).getDataEntityType());
        for (int i = 0; i < values.length; i += 2) {
            model.setValue((String) values[i], values[i + 1]);
        }
        return EntityStore.save(model.getDataEntity());
    }
}
