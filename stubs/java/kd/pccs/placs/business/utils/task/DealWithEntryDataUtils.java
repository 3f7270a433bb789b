package kd.pccs.placs.business.utils.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/** Stand-in for the other application's entry utility: the tree data of task rows from their parents. */
public class DealWithEntryDataUtils {

    /** Sets each row's {@code level} from its chain of parents ({@code pid}) and {@code isleaf} from its children. */
    public static void updateEntryLevelData(DynamicObjectCollection tasks) {
        Map<String, DynamicObject> byId = new HashMap<>();
        Map<String, Boolean> hasChildren = new HashMap<>();
        for (DynamicObject task : tasks) {
            byId.put(String.valueOf(task.getPkValue()), task);
        }
        for (DynamicObject task : tasks) {
            int level = 1;
            DynamicObject parent = byId.get(task.getString("pid"));
            while (parent != null && level <= tasks.size()) {
                hasChildren.put(String.valueOf(parent.getPkValue()), true);
                level++;
                parent = byId.get(parent.getString("pid"));
            }
            task.set("level", level);
        }
        for (DynamicObject task : tasks) {
            task.set("isleaf", !hasChildren.containsKey(String.valueOf(task.getPkValue())));
        }
    }
}
