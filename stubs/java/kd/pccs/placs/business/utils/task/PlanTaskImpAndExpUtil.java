/*
 * Exports a plan's task entry and its sub-entries to an XLSX file for download, and imports such a
 * file back into new entry rows. Both directions set entityNumber and entryKey before calling
 * loadExportFormat, which reads those fields. Import reads the first sheet by its display-name
 * headers, fills each row, links parents by name, then reads each sub-entry sheet by task number.
 * Errors are collected per sheet row and shown together, in which case import returns null.
 */
package kd.pccs.placs.business.utils.task;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.orm.EntityStore;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.service.metadata.export.ExportWriterFormat;
import kd.bos.url.UrlService;

/**
 * Stand-in for the other application's task import/export utility: the Excel template of a plan's
 * task entry, written and read with POI from the format that {@link #loadExportFormat()} gives. The
 * first sheet holds the entry's rows under a header of display names; each sub-entry has its own
 * sheet whose first column is the number of the task it belongs to. The {@code parent} column holds
 * the name of the parent task, and {@code pretask} the name of the predecessor, which the plan resolves.
 */
public class PlanTaskImpAndExpUtil {

    protected static final String PARENT = "parent";

    protected IFormView view;
    protected Map<String, String> params = new HashMap<>();
    private String entityNumber;
    private String entryKey = "taskentity";

    public PlanTaskImpAndExpUtil() {
    }

    public PlanTaskImpAndExpUtil(IFormView view) {
        this.view = view;
    }

    /** The common template of a plan's task entry. */
    public void exportCommonModel(IFormView view, boolean withData) {
        export(view, withData, "taskentity");
    }

    /** Reads the uploaded file into new rows of the parent's entry; null when a check fails. */
    public DynamicObjectCollection importPlanTask(IFormView parentView, String url, String appId, String entryKey) {
        this.entityNumber = parentView.getModel().getDataEntityType().getName();
        this.entryKey = entryKey;
        ExportWriterFormat format = loadExportFormat();
        DynamicObjectType type = parentView.getModel().getEntryEntity(entryKey).getDynamicObjectType();
        List<String> errors = new ArrayList<>();
        DynamicObjectCollection rows = new DynamicObjectCollection(type);
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url); Workbook book = WorkbookFactory.create(in)) {
            JSONArray column = new JSONArray();
            JSONArray datas = read(book.getSheetAt(0), format, column);
            // Ids are generated up front so that linkParents can set each pid to a parent row's
            // key before anything is saved.
            long[] ids = ORM.create().genLongIds(type, datas.size());
            for (int i = 0; i < datas.size(); i++) {
                JSONArray errorMsg = new JSONArray();
                DynamicObject entry = new DynamicObject(type);
                entry.set("id", ids[i]);
                Map<String, Object> dataMap = new LinkedHashMap<>();
                for (Object cell : datas.getJSONArray(i)) {
                    dataMap.put(((JSONObject) cell).getString("columnKey"), ((JSONObject) cell).get("cellValue"));
                }
                // checkData runs on the raw cell texts before fill, so a blank must-input column
                // is reported even though fill skips blank cells.
                checkData(i, entry, format, 1, column, errorMsg, dataMap, datas);
                for (Map.Entry<String, Object> value : dataMap.entrySet()) {
                    // The parent column is not a field of the row; it is resolved in linkParents
                    // once every row exists.
                    if (!PARENT.equals(value.getKey())) {
                        fill(entry, format, value.getKey(), value.getValue(), errorMsg);
                    }
                }
                // The header occupies sheet row 1, so data index 0 is reported as row 2.
                addErrors(errors, i + 2, errorMsg);
                rows.add(entry);
            }
            linkParents(rows, datas, nameKey(format), errors);
            for (ExportWriterFormat sub : format.next) {
                Sheet sheet = book.getSheet(sub.name);
                if (sheet != null) {
                    readSubEntry(sheet, sub, rows, numberKey(format), errors);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (!errors.isEmpty()) {
            view.showMessage(String.join("\n", errors));
            return null;
        }
        return rows;
    }

    /**
     * The format of the entry {@link #getEntryKey()} of {@link #getEntityNumber()}, with the
     * {@code parent} column described (a subclass places it among the fields) and the hidden columns
     * left out.
     */
    public ExportWriterFormat loadExportFormat() {
        MetadataService metaService = (MetadataService) ServiceFactory.getService(MetadataService.class);
        List<ExportWriterFormat> list = JSONObject.parseArray(metaService.getExportWriter(getEntityNumber(), 0L, null, null), ExportWriterFormat.class);
        for (ExportWriterFormat format : list.get(0).next) {
            if (format.name.equals(getEntryKey())) {
                Map<String, Object> parent = new HashMap<>();
                parent.put("InputType", "multilang");
                parent.put("MustInput", "false");
                parent.put("DisplayName", ResManager.loadKDString("上级名称", "PlanTaskImpAndExpUtil_1", "pccs-placs-business"));
                parent.put("DataKey", PARENT);
                parent.put("propName", PARENT);
                format.properties.put(PARENT, parent);
                columnHidden(format);
                updateMustInputFieds(format);
                updateMulBasedataTips(format);
                return format;
            }
        }
        return null;
    }

    /** Checks one data row; messages go to {@code errorMsg}. Returns the number of messages. */
    public int checkData(int index, DynamicObject entry, ExportWriterFormat format, int offset, JSONArray column, JSONArray errorMsg,
            Map<String, Object> dataMap, JSONArray datas) {
        for (String field : format.fields) {
            Map<?, ?> property = (Map<?, ?>) format.properties.get(field);
            if (property != null && "true".equals(property.get("MustInput")) && StringUtils.isBlank(dataMap.get(field))) {
                errorMsg.add(String.format(ResManager.loadKDString("“%s”不能为空。", "PlanTaskImpAndExpUtil_2", "pccs-placs-business"), property.get("DisplayName")));
            }
        }
        return errorMsg.size();
    }

    protected String[] getHiddenColumnKey() {
        return new String[0];
    }

    protected void columnHidden(ExportWriterFormat format) {
        format.fields.removeAll(Arrays.asList(getHiddenColumnKey()));
    }

    /** The template requires no column but the task's name. */
    protected void updateMustInputFieds(ExportWriterFormat format) {
        for (Map.Entry<String, Object> property : format.properties.entrySet()) {
            ((Map<String, Object>) property.getValue()).put("MustInput", String.valueOf(property.getKey().equals(nameKey(format))));
        }
    }

    /** A multi-base-data column takes several numbers or names, separated by commas. */
    protected void updateMulBasedataTips(ExportWriterFormat format) {
        for (Object property : format.properties.values()) {
            if ("mulbasedata".equals(((Map<?, ?>) property).get("InputType"))) {
                ((Map<String, Object>) property).put("Tips", ResManager.loadKDString("多个值以逗号分隔", "PlanTaskImpAndExpUtil_3", "pccs-placs-business"));
            }
        }
    }

    /** The entity whose entry is exported: the view's own, or its parent's when the view is a dialog. */
    protected String getEntityNumber() {
        return entityNumber;
    }

    protected String getEntryKey() {
        return entryKey;
    }

    protected void export(IFormView view, boolean withData, String entryKey) {
        this.entryKey = entryKey;
        // A dialog whose own entity lacks the entry exports its parent view's entry instead; a
        // view with no parent always uses itself.
        IFormView owner = view.getModel().getDataEntityType().findEntry(entryKey) != null || view.getParentView() == null ? view : view.getParentView();
        this.entityNumber = owner.getModel().getDataEntityType().getName();
        ExportWriterFormat format = loadExportFormat();
        try (Workbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            DynamicObjectCollection rows = withData ? owner.getModel().getEntryEntity(entryKey) : new DynamicObjectCollection();
            Sheet sheet = book.createSheet(entryKey);
            header(sheet, format.fields, format);
            for (DynamicObject row : rows) {
                Row line = sheet.createRow(sheet.getLastRowNum() + 1);
                for (int i = 0; i < format.fields.size(); i++) {
                    String field = format.fields.get(i);
                    cell(line, i, PARENT.equals(field) ? parentName(rows, row, nameKey(format)) : "pretask".equals(field) ? preTaskName(row) : row.get(field));
                }
            }
            for (ExportWriterFormat sub : format.next) {
                Sheet subSheet = book.createSheet(sub.name);
                List<String> columns = new ArrayList<>(sub.fields);
                columns.add(0, numberKey(format));
                header(subSheet, columns, sub);
                // The first column of each sub-entry sheet holds the owning task's number under
                // the main format's caption, which readSubEntry matches on import.
                subSheet.getRow(0).getCell(0).setCellValue(caption(format, numberKey(format)));
                for (DynamicObject row : rows) {
                    for (DynamicObject subRow : row.getDynamicObjectCollection(sub.name)) {
                        Row line = subSheet.createRow(subSheet.getLastRowNum() + 1);
                        cell(line, 0, row.get(numberKey(format)));
                        for (int i = 1; i < columns.size(); i++) {
                            cell(line, i, subRow.get(columns.get(i)));
                        }
                    }
                }
            }
            book.write(out);
            String path = "/export/" + entityNumber + "_" + entryKey + ".xlsx";
            FileItem item = new FileItem(entityNumber + ".xlsx", path, new ByteArrayInputStream(out.toByteArray()));
            item.setCreateNewFileWhenExists(true);
            view.download(UrlService.getAttachmentFullUrl(FileServiceFactory.getAttachmentFileService().upload(item)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    protected String numberKey(ExportWriterFormat format) {
        // Prefers tasknumber when the format has it; nameKey likewise prefers a name override in
        // params, then taskname, then name.
        return format.properties.containsKey("tasknumber") ? "tasknumber" : "number";
    }

    protected String nameKey(ExportWriterFormat format) {
        if (params.containsKey("name")) {
            return params.get("name");
        }
        return format.properties.containsKey("taskname") ? "taskname" : "name";
    }

    private static void header(Sheet sheet, List<String> columns, ExportWriterFormat format) {
        Row header = sheet.createRow(0);
        for (int i = 0; i < columns.size(); i++) {
            header.createCell(i).setCellValue(caption(format, columns.get(i)));
        }
    }

    private static String caption(ExportWriterFormat format, String field) {
        Map<?, ?> property = (Map<?, ?>) format.properties.get(field);
        return property == null ? field : String.valueOf(property.get("DisplayName"));
    }

    private static void cell(Row line, int column, Object value) {
        if (value instanceof Number) {
            line.createCell(column).setCellValue(((Number) value).doubleValue());
        } else {
            line.createCell(column).setCellValue(text(value));
        }
    }

    private static String parentName(DynamicObjectCollection rows, DynamicObject row, String nameKey) {
        for (DynamicObject other : rows) {
            if (other.getPkValue() != null && other.getPkValue().equals(row.get("pid"))) {
                return text(other.get(nameKey));
            }
        }
        return "";
    }

    /** The predecessor goes out by its name, as the plan's import matches it. */
    private static Object preTaskName(DynamicObject row) {
        return row.get("pretask") instanceof DynamicObject ? row.getDynamicObject("pretask").get("name") : row.get("pretask");
    }

    private static String text(Object value) {
        if (value instanceof DynamicObjectCollection) {
            List<String> refs = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                refs.add(text(row.get("fbasedataid")));
            }
            return String.join(",", refs);
        }
        if (value instanceof DynamicObject) {
            Object number = ((DynamicObject) value).get("number");
            return text(number != null ? number : ((DynamicObject) value).get("name"));
        }
        if (value instanceof ILocaleString) {
            return StringUtils.isBlank(((ILocaleString) value).getLocaleValue()) ? "" : ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format(value);
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        return value == null ? "" : value.toString();
    }

    /** The data rows of a sheet as rows of {columnKey, cellValue}; columns are found by their display names. */
    private JSONArray read(Sheet sheet, ExportWriterFormat format, JSONArray column) {
        Map<String, String> keys = new HashMap<>();
        for (Map.Entry<String, Object> property : format.properties.entrySet()) {
            keys.put(String.valueOf(((Map<?, ?>) property.getValue()).get("DisplayName")), property.getKey());
        }
        // Lets the parent column be recognised by its caption even when the format lacks a parent
        // property, in which case the caption is the raw key.
        keys.putIfAbsent(caption(format, PARENT), PARENT);
        Row header = sheet.getRow(0);
        for (int i = 0; header != null && i < header.getLastCellNum(); i++) {
            // Unrecognised headers add null, keeping column indexes aligned with cell indexes;
            // those columns are skipped for each row.
            column.add(keys.get(cellText(header.getCell(i))));
        }
        JSONArray datas = new JSONArray();
        for (int r = 1; r <= sheet.getLastRowNum(); r++) {
            Row row = sheet.getRow(r);
            if (row == null || isBlank(row)) {
                continue;
            }
            JSONArray data = new JSONArray();
            for (int i = 0; i < column.size(); i++) {
                if (column.get(i) != null) {
                    JSONObject cell = new JSONObject();
                    cell.put("columnKey", column.get(i));
                    cell.put("cellValue", cellValue(row.getCell(i)));
                    data.add(cell);
                }
            }
            datas.add(data);
        }
        return datas;
    }

    private static boolean isBlank(Row row) {
        for (Cell cell : row) {
            if (!cellText(cell).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    private static String cellText(Cell cell) {
        if (cell == null) {
            return "";
        }
        if (cell.getCellType() == CellType.NUMERIC && DateUtil.isCellDateFormatted(cell)) {
            return new SimpleDateFormat("yyyy-MM-dd").format(cell.getDateCellValue());
        }
        return new DataFormatter().formatCellValue(cell).trim();
    }

    private static Object cellValue(Cell cell) {
        if (cell != null && cell.getCellType() == CellType.NUMERIC && !DateUtil.isCellDateFormatted(cell)) {
            // Plain numbers come back as BigDecimal with trailing zeros stripped, so 3.0 becomes
            // 3; date-formatted cells become yyyy-MM-dd text.
            return BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros();
        }
        return cellText(cell);
    }

    /** A cell's text as the field's value: base data matched by number or name, dates parsed, a decimal field's number (a text cell's too) a BigDecimal. */
    private void fill(DynamicObject entry, ExportWriterFormat format, String field, Object cellValue, JSONArray errorMsg) {
        String text = cellValue == null ? "" : cellValue.toString().trim();
        Map<?, ?> property = (Map<?, ?>) format.properties.get(field);
        if (property == null || text.isEmpty()) {
            return;
        }
        String inputType = String.valueOf(property.get("InputType"));
        String target = (String) property.get("EntityId");
        if ("mulbasedata".equals(inputType)) {
            DynamicObjectCollection refs = entry.getDynamicObjectCollection(field);
            // Splits on ASCII or full-width commas and semicolons, trimming spaces around each
            // separator.
            for (String one : text.split("\\s*[,，;；]\\s*")) {
                DynamicObject ref = match(target, one, property, errorMsg);
                if (ref != null) {
                    refs.addNew().set("fbasedataid", ref);
                }
            }
        } else if ("basedata".equals(inputType) && !"pretask".equals(field)) {
            entry.set(field, match(target, text, property, errorMsg));
        } else if ("multilang".equals(inputType)) {
            entry.set(field, new LocaleString(text));
        } else if (entry.getDynamicObjectType().isDecimal(field) && text.matches("-?\\d+(\\.\\d+)?")) {
            entry.set(field, new BigDecimal(text));
        } else {
            entry.set(field, cellValue instanceof BigDecimal ? cellValue : value(text));
        }
    }

    private static DynamicObject match(String entity, String text, Map<?, ?> property, JSONArray errorMsg) {
        // A number match wins over a name match; among several matches the first returned is used.
        List<DynamicObject> found = EntityStore.query(entity, new QFilter[] {new QFilter("number", "=", text)}, null);
        if (found.isEmpty()) {
            found = EntityStore.query(entity, new QFilter[] {new QFilter("name", "=", text)}, null);
        }
        if (found.isEmpty()) {
            errorMsg.add(String.format(ResManager.loadKDString("“%1$s”的值“%2$s”不存在。", "PlanTaskImpAndExpUtil_4", "pccs-placs-business"),
                    property.get("DisplayName"), text));
            return null;
        }
        return found.get(0);
    }

    private static Object value(String text) {
        if (text.matches("\\d{4}-\\d{2}-\\d{2}")) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd").parse(text);
            } catch (ParseException e) {
                return text;
            }
        }
        return text;
    }

    /** Each row's {@code parent} (a task name) becomes its {@code pid}; rows without one are top rows (pid 0). */
    private void linkParents(DynamicObjectCollection rows, JSONArray datas, String nameKey, List<String> errors) {
        Map<String, DynamicObject> byName = new HashMap<>();
        for (DynamicObject row : rows) {
            // putIfAbsent keeps the first row of a duplicated name, so children naming it attach
            // to that row.
            byName.putIfAbsent(text(row.get(nameKey)), row);
        }
        for (int i = 0; i < rows.size(); i++) {
            String parent = "";
            for (Object cell : datas.getJSONArray(i)) {
                if (PARENT.equals(((JSONObject) cell).getString("columnKey"))) {
                    parent = ((JSONObject) cell).getString("cellValue");
                }
            }
            DynamicObject row = rows.get(i);
            row.set("pid", 0L);
            if (!parent.isEmpty()) {
                DynamicObject parentRow = byName.get(parent);
                if (parentRow == null) {
                    errors.add(String.format(ResManager.loadKDString("第%1$s行：上级任务“%2$s”不存在。", "PlanTaskImpAndExpUtil_5", "pccs-placs-business"), i + 2, parent));
                } else {
                    row.set("pid", parentRow.getPkValue());
                }
            }
        }
        for (DynamicObject row : rows) {
            int level = 1;
            // Counts ancestors by following pid links; the cap at rows.size() stops a parent
            // cycle. Example: root R, child C, grandchild G give levels 1, 2 and 3.
            for (DynamicObject up = row; up != null && !Long.valueOf(0L).equals(up.get("pid")) && level <= rows.size(); level++) {
                up = find(rows, up.get("pid"));
            }
            row.set("level", level);
            row.set("isleaf", find(rows, row.getPkValue(), "pid") == null);
        }
    }

    private static DynamicObject find(DynamicObjectCollection rows, Object value) {
        return find(rows, value, "id");
    }

    private static DynamicObject find(DynamicObjectCollection rows, Object value, String field) {
        for (DynamicObject row : rows) {
            if (value != null && value.equals(row.get(field))) {
                return row;
            }
        }
        return null;
    }

    private void readSubEntry(Sheet sheet, ExportWriterFormat sub, DynamicObjectCollection rows, String numberKey, List<String> errors) {
        JSONArray column = new JSONArray();
        JSONArray datas = read(sheet, sub, column);
        for (int i = 0; i < datas.size(); i++) {
            JSONArray cells = datas.getJSONArray(i);
            // The task number is read again from column 0, since read maps that column only by the
            // sub format's captions and usually drops it.
            String number = firstCell(sheet, i);
            DynamicObject task = null;
            for (DynamicObject row : rows) {
                // Keeps the first row whose number text matches.
                task = task == null && number.equals(text(row.get(numberKey))) ? row : task;
            }
            JSONArray errorMsg = new JSONArray();
            if (task == null) {
                errorMsg.add(String.format(ResManager.loadKDString("任务编码“%s”不存在。", "PlanTaskImpAndExpUtil_6", "pccs-placs-business"), number));
            } else {
                DynamicObject subRow = task.getDynamicObjectCollection(sub.name).addNew();
                for (Object cell : cells) {
                    fill(subRow, sub, ((JSONObject) cell).getString("columnKey"), ((JSONObject) cell).get("cellValue"), errorMsg);
                }
            }
            for (Object message : errorMsg) {
                errors.add(sheet.getSheetName() + " " + String.format(ResManager.loadKDString("第%s行：", "PlanTaskImpAndExpUtil_7", "pccs-placs-business"), i + 2) + message);
            }
        }
    }

    private static String firstCell(Sheet sheet, int dataIndex) {
        int seen = -1;
        for (int r = 1; r <= sheet.getLastRowNum(); r++) {
            Row row = sheet.getRow(r);
            if (row != null && !isBlank(row) && ++seen == dataIndex) {
                return cellText(row.getCell(0));
            }
        }
        return "";
    }

    private static void addErrors(List<String> errors, int line, JSONArray errorMsg) {
        if (!errorMsg.isEmpty()) {
            List<String> texts = new ArrayList<>();
            errorMsg.forEach(message -> texts.add(String.valueOf(message)));
            errors.add(String.format(ResManager.loadKDString("第%s行：", "PlanTaskImpAndExpUtil_7", "pccs-placs-business"), line) + String.join("", texts));
        }
    }
}
