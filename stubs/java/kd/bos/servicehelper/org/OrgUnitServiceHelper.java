package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;

/** Stand-in for the platform's org unit service, on the stored org structure. */
public class OrgUnitServiceHelper {

    /** The orgs below the given ones in the view of a tree type, with or without the given ones. */
    public static List<Long> getAllSubordinateOrgs(long viewType, List<Long> orgIds, boolean includeSelf) {
        List<Long> orgs = new ArrayList<>();
        for (Long orgId : orgIds) {
            for (Long org : OrgViewServiceHelper.getOVSubordinateOrgs(String.valueOf(viewType), orgId)) {
                if ((includeSelf || !org.equals(orgId)) && !orgs.contains(org)) {
                    orgs.add(org);
                }
            }
        }
        return orgs;
    }

    /** The org's direct superior in the stored org tree (by {@code parent}), or none for a root org. */
    public static List<Long> getSuperiorOrgs(String viewNumber, long orgId) {
        List<Long> orgs = new ArrayList<>();
        DynamicObject org = EntityStore.load("bos_org", orgId);
        if (org != null && org.getDynamicObject("parent") != null) {
            orgs.add((Long) org.getDynamicObject("parent").getPkValue());
        }
        return orgs;
    }
}
