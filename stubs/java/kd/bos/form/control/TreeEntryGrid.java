package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Stand-in for the platform's tree entry grid: an entry grid whose rows form a tree by pid. */
public class TreeEntryGrid extends EntryGrid {

    private final List<Object> expandedNodes = new ArrayList<>();
    private int focusRow = -1;

    /** Shows the children of these nodes and of no other. */
    public void expandNodes(Collection<?> nodeIds) {
        expandedNodes.clear();
        expandedNodes.addAll(nodeIds);
    }

    public List<Object> getExpandedNodes() {
        return expandedNodes;
    }

    public void selectRows(int row) {
        selectRows(new int[] {row});
    }

    public void focus(int parentRow, int row) {
        focusRow = row;
    }

    public int getFocusRow() {
        return focusRow;
    }
}
