package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.entity.datamodel.IDataModel;

/**
 * Stand-in for the platform's tree entry grid: an entry grid whose rows form a tree by pid; it keeps
 * the rows a plug-in locked or coloured (until the rows are deleted) and the cell styles it set.
 */
public class TreeEntryGrid extends EntryGrid {

    private final List<Object> expandedNodes = new ArrayList<>();

    /** Shows the children of these nodes and of no other. */
    public void expandNodes(Collection<?> nodeIds) {
        expandedNodes.clear();
        expandedNodes.addAll(nodeIds);
        if (getView() instanceof kd.bos.mvc.form.FormView) {
            ((kd.bos.mvc.form.FormView) getView()).recordControl(getKey(), "expanded " + nodeIds);
        }
    }

    public List<Object> getExpandedNodes() {
        return expandedNodes;
    }

    public void selectRows(int row) {
        selectRows(new int[] {row});
    }

    public void focus(int parentRow, int row) {
        if (getView() instanceof kd.bos.mvc.form.FormView) {
            ((kd.bos.mvc.form.FormView) getView()).recordControl(getKey(), "focus " + row);
        }
    }

    private IDataModel model;
    private final Map<Integer, Boolean> rowLocks = new TreeMap<>();
    private final Map<Integer, String> rowBackColors = new TreeMap<>();

    public IDataModel getModel() {
        return model;
    }

    /** The host's part: the model whose entry this grid shows. */
    public void setModel(IDataModel model) {
        this.model = model;
    }

    public void setRowLock(boolean lock, int[] rows) {
        for (int row : rows) {
            rowLocks.put(row, lock);
        }
    }

    public boolean isRowLock(int row) {
        return rowLocks.getOrDefault(row, false);
    }

    public void setRowBackcolor(String color, int[] rows) {
        for (int row : rows) {
            rowBackColors.put(row, color);
        }
    }

    public String getRowBackcolor(int row) {
        return rowBackColors.get(row);
    }

    /** The host's part: deleted rows take their locks and colours with them; the rows below move up. */
    public void rowsDeleted(int[] rows) {
        moveUp(rowLocks, rows);
        moveUp(rowBackColors, rows);
    }

    private static <V> void moveUp(Map<Integer, V> byRow, int[] deleted) {
        Map<Integer, V> kept = new TreeMap<>();
        for (Map.Entry<Integer, V> entry : byRow.entrySet()) {
            int above = 0;
            boolean gone = false;
            for (int row : deleted) {
                gone |= row == entry.getKey();
                above += row < entry.getKey() ? 1 : 0;
            }
            if (!gone) {
                kept.put(entry.getKey() - above, entry.getValue());
            }
        }
        byRow.clear();
        byRow.putAll(kept);
    }
}
