package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

/** Stand-in for the platform's entry grid: its selected rows, its collapse state and its hyperlinks. */
public class EntryGrid extends Control {

    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    private int[] selectRows = new int[0];
    private boolean collapse = true;

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    /** The host's part: the rows a user selects. */
    public void selectRows(int[] rows) {
        selectRows = rows.clone();
    }

    public boolean isCollapse() {
        return collapse;
    }

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }

    /** The host's part: a user's click on a hyperlink field of a row. */
    public void hyperLinkClick(String fieldName, int rowIndex) {
        for (HyperLinkClickListener listener : hyperLinkListeners) {
            listener.hyperLinkClick(new HyperLinkClickEvent(this, fieldName, rowIndex));
        }
    }

    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final Map<Integer, String> rowBackcolors = new HashMap<>();

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    /** The host's part: a user's click on a row. */
    public void rowClick(int row) {
        for (RowClickEventListener listener : rowClickListeners) {
            listener.entryRowClick(new RowClickEvent(this, row));
        }
    }

    public void setRowBackcolor(String color, int[] rows) {
        for (int row : rows) {
            rowBackcolors.put(row, color);
        }
    }

    public String getRowBackcolor(int row) {
        return rowBackcolors.get(row);
    }

    public String getEntryKey() {
        return getKey();
    }

    public EntryState getEntryState() {
        return new EntryState(getSelectRows());
    }

    private final List<kd.bos.entity.report.CellStyle> cellStyles = new ArrayList<>();

    /** A style replaces the one set before on the same cell. */
    public void setCellStyle(List<kd.bos.entity.report.CellStyle> styles) {
        for (kd.bos.entity.report.CellStyle style : styles) {
            cellStyles.removeIf(old -> old.getRow() == style.getRow() && old.getFieldKey().equals(style.getFieldKey()));
            cellStyles.add(style);
        }
    }

    public List<kd.bos.entity.report.CellStyle> getCellStyles() {
        return cellStyles;
    }
}
