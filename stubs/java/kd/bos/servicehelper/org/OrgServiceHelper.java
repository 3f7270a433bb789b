package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

/** Stand-in for the platform's org service: the org tree of the stored {@code bos_org} rows (by {@code parent}). */
public class OrgServiceHelper {

    public static List<Long> getAllSubordinateOrgs(Long orgId, boolean includeSelf) {
        List<Long> orgs = new ArrayList<>();
        if (includeSelf) {
            orgs.add(orgId);
        }
        for (int i = includeSelf ? 0 : -1; i < orgs.size(); i++) {
            Object parent = i < 0 ? orgId : orgs.get(i);
            for (DynamicObject child : EntityStore.query("bos_org", new QFilter[] {new QFilter("parent", "=", parent)}, "id")) {
                orgs.add((Long) child.getPkValue());
            }
        }
        return orgs;
    }

    /** The orgs and all orgs below them in the org tree, each once. */
    public static List<Long> getAllSubordinateOrgs(String viewType, List<Long> orgIds, boolean includeSelf) {
        List<Long> orgs = new ArrayList<>();
        for (Long orgId : orgIds) {
            for (Long org : getAllSubordinateOrgs(orgId, includeSelf)) {
                if (!orgs.contains(org)) {
                    orgs.add(org);
                }
            }
        }
        return orgs;
    }
}
