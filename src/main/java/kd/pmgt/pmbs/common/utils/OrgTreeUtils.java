/*
 * Climbs the org tree from each given org through bos_org.parent and collects the ids without
 * repeats.
 */
package kd.pmgt.pmbs.common.utils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 组织树工具
 */
public class OrgTreeUtils {

    /** The given orgs and all their parents up the org tree ({@code bos_org.parent}). */
    public static List<Long> getParentByOrgIds(List<Long> orgIds, String viewNumber) {
        Set<Long> orgs = new LinkedHashSet<>();
        for (Long orgId : orgIds) {
            DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
            // add is false for an org already collected, so the climb stops where it reaches a
            // known ancestor. For 3 and 4 under 2 under 1, the result is 3, 2, 1, 4.
            while (org != null && orgs.add((Long) org.getPkValue())) {
                DynamicObject parent = org.getDynamicObject("parent");
                org = parent == null ? null : BusinessDataServiceHelper.loadSingle(parent.getPkValue(), "bos_org");
            }
        }
        return new ArrayList<>(orgs);
    }
}
