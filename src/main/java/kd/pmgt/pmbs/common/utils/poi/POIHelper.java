/*
 * Builds an .xlsx in memory with Apache POI from a JSON array of row objects. The bytes are then
 * uploaded to the attachment file service, and a full url to the stored file is returned.
 */
package kd.pmgt.pmbs.common.utils.poi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.url.UrlService;

public class POIHelper {

    /**
     * Writes the rows to an .xlsx: an optional title line, the header, then one line a row with the
     * keys' values in the keys' order. Returns the download url of the stored file.
     */
    public static String exportExcel(String fileName, String sheetName, String[] header, String[] keys, String title,
                                     JSONArray data) {
        // Both resources close on exit, and an IOException is rethrown unchecked.
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet(sheetName);
            int rowIndex = 0;
            // A null or blank title adds no line, so the header then sits on the first row.
            if (title != null && !title.trim().isEmpty()) {
                sheet.createRow(rowIndex++).createCell(0).setCellValue(title);
            }
            CellStyle headStyle = workbook.createCellStyle();
            Font bold = workbook.createFont();
            bold.setBold(true);
            headStyle.setFont(bold);
            Row headRow = sheet.createRow(rowIndex++);
            for (int i = 0; i < header.length; i++) {
                Cell cell = headRow.createCell(i);
                cell.setCellValue(header[i]);
                cell.setCellStyle(headStyle);
            }
            // Column i holds the value of keys[i], matching header[i] by position.
            for (int r = 0; r < data.size(); r++) {
                JSONObject obj = data.getJSONObject(r);
                Row row = sheet.createRow(rowIndex++);
                for (int i = 0; i < keys.length; i++) {
                    Object value = obj.get(keys[i]);
                    // Numbers are written as numeric cells, and other values as their text. A
                    // missing or null value leaves the cell uncreated.
                    if (value instanceof Number) {
                        row.createCell(i).setCellValue(((Number) value).doubleValue());
                    } else if (value != null) {
                        row.createCell(i).setCellValue(value.toString());
                    }
                }
            }
            workbook.write(out);
            return store(fileName + ".xlsx", out.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String store(String name, byte[] bytes) {
        // The current time in milliseconds names the folder, giving a path such as
        // /export/<millis>/report.xlsx.
        FileItem item = new FileItem(name, "/export/" + System.currentTimeMillis() + "/" + name, new ByteArrayInputStream(bytes));
        item.setCreateNewFileWhenExists(true);
        // upload returns the stored path, which UrlService turns into a full download url.
        return UrlService.getAttachmentFullUrl(FileServiceFactory.getAttachmentFileService().upload(item));
    }
}
