package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

/** Stand-in for the platform's org view service: an org view's tree, from the stored org structure. */
public class OrgViewServiceHelper {

    /** The direct sub-orgs of an org in a view: {@code id}, {@code name}, {@code parentid}, {@code isleaf}. */
    public static List<Map<String, String>> getOrgChildrenTreeData(String viewType, long orgId) {
        List<Map<String, String>> children = new ArrayList<>();
        for (DynamicObject structure : children(viewType, orgId)) {
            DynamicObject org = structure.getDynamicObject("org");
            Map<String, String> node = new HashMap<>();
            node.put("id", String.valueOf(org.getPkValue()));
            node.put("name", org.getString("name"));
            node.put("parentid", String.valueOf(orgId));
            node.put("isleaf", structure.getString("isleaf"));
            children.add(node);
        }
        return children;
    }

    /** An org and all the orgs below it in a view. */
    public static List<Long> getOVSubordinateOrgs(String viewType, long orgId) {
        List<Long> orgs = new ArrayList<>();
        orgs.add(orgId);
        for (int i = 0; i < orgs.size(); i++) {
            for (DynamicObject structure : children(viewType, orgs.get(i))) {
                orgs.add((Long) structure.getDynamicObject("org").getPkValue());
            }
        }
        return orgs;
    }

    private static List<DynamicObject> children(String viewType, long orgId) {
        return EntityStore.query("bos_org_structure", new QFilter[] {new QFilter("view.treetype", "=", viewType),
            new QFilter("parent", "=", orgId)}, "longnumber");
    }
}
