package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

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
}
