package kd.pccs.placs.business.utils.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.metadata.FormMetadata;

/**
 * Stand-in for the other application's tree-entry utility: moves the rows of a plan's tree entry
 * (the entry of {@code entityId} that holds {@code pid}), whose rows carry {@code id}, {@code pid},
 * {@code level} and {@code isleaf} and list each child after its parent.
 */
public class TreeEntryUtils {

    /** Each selected row becomes the last child of the sibling just above it, with its subtree. */
    public static void downgradeRow(IFormView view, IDataModel model, int[] selRows, String entityId, String appId) {
        String entryKey = entryKey(entityId);
        DynamicObjectCollection rows = model.getDataEntity(true).getDynamicObjectCollection(entryKey);
        for (int index : selRows) {
            DynamicObject row = rows.get(index);
            int level = level(row);
            for (int above = index - 1; above >= 0; above--) {
                DynamicObject sibling = rows.get(above);
                if (level(sibling) < level) {
                    break;
                }
                if (level(sibling) == level) {
                    for (int i = index + 1; i <= lastOfSubtree(rows, index); i++) {
                        rows.get(i).set("level", level(rows.get(i)) + 1);
                    }
                    row.set("pid", sibling.getPkValue());
                    row.set("level", level + 1);
                    break;
                }
            }
        }
        refresh(view, model, rows, entryKey);
    }

    /** Each selected row becomes the next sibling of its parent, after the parent's subtree. */
    public static void upgradeRow(IFormView view, IDataModel model, int[] selRows, String entityId, String appId) {
        String entryKey = entryKey(entityId);
        DynamicObjectCollection rows = model.getDataEntity(true).getDynamicObjectCollection(entryKey);
        List<DynamicObject> selected = new ArrayList<>();
        for (int index : selRows) {
            selected.add(rows.get(index));
        }
        for (DynamicObject row : selected) {
            int index = rows.indexOf(row);
            int parentIndex = parentIndex(rows, index);
            if (parentIndex < 0) {
                continue;
            }
            DynamicObject parent = rows.get(parentIndex);
            int parentEnd = lastOfSubtree(rows, parentIndex);
            List<DynamicObject> block = new ArrayList<>(rows.subList(index, lastOfSubtree(rows, index) + 1));
            for (DynamicObject moved : block) {
                moved.set("level", level(moved) - 1);
            }
            row.set("pid", parent.get("pid"));
            rows.removeAll(block);
            rows.addAll(parentEnd - block.size() + 1, block);
        }
        refresh(view, model, rows, entryKey);
    }

    static String entryKey(String entityId) {
        return FormMetadata.get(entityId).getDataEntityType().getFieldEntry("pid");
    }

    static int level(DynamicObject row) {
        Object level = row.get("level");
        return level == null ? 1 : Integer.parseInt(level.toString());
    }

    static int parentIndex(DynamicObjectCollection rows, int index) {
        for (int i = index - 1; i >= 0; i--) {
            if (level(rows.get(i)) < level(rows.get(index))) {
                return i;
            }
        }
        return -1;
    }

    static int lastOfSubtree(DynamicObjectCollection rows, int index) {
        int last = index;
        while (last + 1 < rows.size() && level(rows.get(last + 1)) > level(rows.get(index))) {
            last++;
        }
        return last;
    }

    /** Sets isleaf from the rows' levels and shows the moved rows. */
    static void refresh(IFormView view, IDataModel model, DynamicObjectCollection rows, String entryKey) {
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("isleaf", i + 1 >= rows.size() || level(rows.get(i + 1)) <= level(rows.get(i)));
        }
        model.updateEntryCache(rows);
        view.updateView(entryKey);
    }

    /** One row is selected and a sibling of it stands above it. */
    public static boolean isAllowMoveUp(IDataModel model, int[] selRows, String entryKey) {
        return selRows.length == 1 && siblingAbove(model.getEntryEntity(entryKey), selRows[0]) >= 0;
    }

    /** One row is selected and a sibling of it stands below its subtree. */
    public static boolean isAllowMoveDown(IDataModel model, int[] selRows, String entryKey) {
        return selRows.length == 1 && siblingBelow(model.getEntryEntity(entryKey), selRows[0]) >= 0;
    }

    /** The first row of the sibling just above the row, or -1. */
    public static int siblingAbove(DynamicObjectCollection rows, int index) {
        for (int i = index - 1; i >= 0 && level(rows.get(i)) >= level(rows.get(index)); i--) {
            if (level(rows.get(i)) == level(rows.get(index))) {
                return i;
            }
        }
        return -1;
    }

    /** The first row of the sibling just below the row's subtree, or -1. */
    public static int siblingBelow(DynamicObjectCollection rows, int index) {
        int next = lastOfSubtree(rows, index) + 1;
        return next < rows.size() && level(rows.get(next)) == level(rows.get(index)) ? next : -1;
    }
}
