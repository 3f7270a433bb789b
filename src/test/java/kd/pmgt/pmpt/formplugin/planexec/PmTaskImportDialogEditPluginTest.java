/*
 * Tests the task import dialog pmpt_taskimpdialog, which is always opened as a child of a parent
 * bill form. The pm-download operation yields an Excel template whose sheet name and header cells
 * depend on the parent entity. The pm-confirm operation reads a workbook uploaded through the file
 * service and hands the parsed rows back through the dialog's close callback. The download and
 * confirm helpers share the same dialog set-up and collect the callback's return data in returned.
 */
package kd.pmgt.pmpt.formplugin.planexec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.EntityStore;

class PmTaskImportDialogEditPluginTest {

    /**
     * Return data from each dialog close, in order; confirm reads the last entry.
     */
    private final List<Object> returned = new ArrayList<>();

    @BeforeEach
    void clearStore() {
        EntityStore.clear();
    }

    @Test
    void downloadGivesTheTemplateOfTheParentsKind() throws IOException {
        // A department plan uses the sheet taskentity and field-code headers, while a plan
        // template uses the sheet taskentry with display headers. A task report uses the sheet
        // resolutionentity with exactly four columns.
        assertEquals("[tasknumber, tasknametx, 上级名称]", header(download("pmpt_deptplan"), "taskentity").subList(0, 3).toString());
        assertEquals("[任务编码, 任务名称, 上级名称]", header(download("pmpt_plantemplate"), "taskentry").subList(0, 3).toString());
        assertEquals("[tasknumber, taskname, resperson, planendtime]", header(download("pmpt_taskreport"), "resolutionentity").toString());
        List<String> master = header(download("pmpt_masterplan"), "taskentity");
        assertEquals("[number, name, 上级名称]", master.subList(0, 3).toString());
        // A special plan gets the same first three headers as a master plan.
        assertEquals(header(download("pmpt_specialplan"), "taskentity").subList(0, 3), master.subList(0, 3));
    }

    @Test
    void repeatedNumbersAreRefusedWithTheUtilsMessage() {
        FormView master = parent("pmpt_masterplan");
        // The header is sheet row 1, so the second M1 sits on row 3. The message names that row,
        // and null comes back instead of rows.
        assertNull(confirm(master, new String[][] {{"number", "name"}, {"M1", "A"}, {"M1", "B"}}));
        assertTrue(master.getChildView().getRecords().contains("message: 第3行：任务编码重复，请输入不重复的任务编码。"));
    }

    private FormView parent(String entity) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(entity);
        return FormView.open(parameter, line -> { });
    }

    private FormView dialog(FormView parent) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pmpt_taskimpdialog");
        parameter.setCloseCallBack(new CloseCallBack(new AbstractFormPlugin() {
            @Override
            public void closedCallBack(ClosedCallBackEvent event) {
                returned.add(event.getReturnData());
            }
        }, "pmpt_taskimpdialog"));
        parent.showForm(parameter);
        return parent.getChildView();
    }

    private Workbook download(String entity) throws IOException {
        FormView dialog = dialog(parent(entity));
        dialog.invokeOperation("pm-download");
        // The code takes the second-to-last record as the download line and strips the "download:
        // " prefix to get the file path.
        String record = dialog.getRecords().get(dialog.getRecords().size() - 2);
        return WorkbookFactory.create(FileServiceFactory.getAttachmentFileService().getInputStream(record.substring("download: ".length())));
    }

    private DynamicObjectCollection confirm(FormView parent, String[][] rows) {
        FormView dialog = dialog(parent);
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = book.createSheet();
            // Writes the array as sheet rows starting at row 0, so rows[0] becomes the header row.
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
            book.write(out);
            // The workbook is uploaded and its URL put in the dialog's page cache under
            // uploadfileurl before pm-confirm runs. System.nanoTime gives each upload its own
            // path.
            dialog.getPageCache().put("uploadfileurl", FileServiceFactory.getAttachmentFileService()
                    .upload(new FileItem("t.xlsx", "/test/" + System.nanoTime() + ".xlsx", new ByteArrayInputStream(out.toByteArray()))));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        dialog.invokeOperation("pm-confirm");
        // Casts the last return data. A null return stays null, which is how the refused import is
        // detected.
        return (DynamicObjectCollection) returned.get(returned.size() - 1);
    }

    private static List<String> header(Workbook book, String sheet) {
        List<String> cells = new ArrayList<>();
        // Reads row 0 of the named sheet as strings, so a missing sheet or a non-text header cell
        // makes the call fail.
        book.getSheet(sheet).getRow(0).forEach(cell -> cells.add(cell.getStringCellValue()));
        return cells;
    }
}
