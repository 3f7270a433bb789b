package kd.bos.orm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.FormMetadata;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's org structure (the host's part): whenever an org or an org view is
 * saved, each stored org gets its {@code bos_org_structure} row in each stored view, taken from the
 * org: its parent, its long number (the org numbers from the top, joined by {@code !}), whether it is a
 * leaf, its status and whether it is enabled.
 */
final class OrgStructures {

    private OrgStructures() {
    }

    static void refresh() {
        List<DynamicObject> orgs = EntityStore.query("bos_org", null, "id");
        Map<Object, DynamicObject> byId = new HashMap<>();
        List<Object> parents = new ArrayList<>();
        for (DynamicObject org : orgs) {
            byId.put(org.getPkValue(), org);
            if (org.getDynamicObject("parent") != null) {
                parents.add(org.getDynamicObject("parent").getPkValue());
            }
        }
        for (DynamicObject view : EntityStore.query("bos_org_viewschema", null, "id")) {
            for (DynamicObject org : orgs) {
                List<DynamicObject> found = EntityStore.query("bos_org_structure", new QFilter[] {
                    new QFilter("org", "=", org.getPkValue()), new QFilter("view", "=", view.getPkValue())}, null);
                DynamicObject row = found.isEmpty() ? new DynamicObject(FormMetadata.get("bos_org_structure").getDataEntityType()) : found.get(0);
                row.set("org", org);
                row.set("parent", org.get("parent"));
                row.set("view", view);
                row.set("longnumber", longNumber(org, byId));
                row.set("isleaf", parents.contains(org.getPkValue()) ? "0" : "1");
                row.set("status", org.get("status") == null ? "C" : org.get("status"));
                row.set("enable", org.get("enable") == null ? "1" : org.get("enable"));
                row.set("isfreeze", org.get("isfreeze") == null ? "0" : org.get("isfreeze"));
                EntityStore.save(row);
            }
        }
    }

    private static String longNumber(DynamicObject org, Map<Object, DynamicObject> byId) {
        List<String> numbers = new ArrayList<>();
        for (DynamicObject current = org; current != null && numbers.size() <= byId.size(); ) {
            numbers.add(current.getString("number"));
            DynamicObject parent = current.getDynamicObject("parent");
            current = parent == null ? null : byId.get(parent.getPkValue());
        }
        Collections.reverse(numbers);
        return String.join("!", numbers);
    }
}
