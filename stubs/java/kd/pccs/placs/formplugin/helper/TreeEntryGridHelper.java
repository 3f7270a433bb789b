package kd.pccs.placs.formplugin.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.TreeEntryGrid;

/** Stand-in for the other application's tree grid helper: expands a task tree down to a level. */
public class TreeEntryGridHelper {

    /**
     * Expands every node above the level, so that the rows of levels 1 to {@code level} show; the
     * map gives each row's level by its id.
     */
    public static void expandNodes(TreeEntryGrid grid, String idField, int level, Map<String, Integer> levels) {
        List<Object> ids = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : levels.entrySet()) {
            if (entry.getValue() != null && entry.getValue() < level) {
                ids.add(entry.getKey());
            }
        }
        grid.expandNodes(ids);
        grid.setCollapse(false);
    }
}
