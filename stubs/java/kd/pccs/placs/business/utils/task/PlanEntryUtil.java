package kd.pccs.placs.business.utils.task;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;

/**
 * Stand-in for the other application's plan entry utility: the colour of each task row's completion
 * deviation (late red, early green, on time grey).
 */
public class PlanEntryUtil {

    public static void updateTaskEntryComTimeDeviationColor(IFormView view, IDataModel model) {
        List<CellStyle> styles = new ArrayList<>();
        int rows = model.getEntryRowCount("taskentity");
        for (int row = 0; row < rows; row++) {
            Object value = model.getValue("comptimedeviation", row);
            if (value == null) {
                continue;
            }
            int sign = new BigDecimal(value.toString()).signum();
            CellStyle style = new CellStyle();
            style.setRow(row);
            style.setFieldKey("comptimedeviation");
            style.setForeColor(sign > 0 ? "#FF0000" : sign < 0 ? "#00DD2C" : "#666");
            styles.add(style);
        }
        view.<EntryGrid>getControl("taskentity").setCellStyle(styles);
    }
}
