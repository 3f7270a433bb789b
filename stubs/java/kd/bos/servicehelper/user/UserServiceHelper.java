package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;

/** Stand-in for the platform's user service: a user's departments are the rows of its {@code entryentity}. */
public class UserServiceHelper {

    /** The user's departments; with {@code inChargeOnly} only those the user is in charge of. */
    public static List<Long> getUserDepartment(long userId, boolean inChargeOnly) {
        List<Long> depts = new ArrayList<>();
        DynamicObject user = EntityStore.load("bos_user", userId);
        if (user == null || user.getDynamicObjectCollection("entryentity") == null) {
            return depts;
        }
        for (DynamicObject row : user.getDynamicObjectCollection("entryentity")) {
            if (row.getDynamicObject("dpt") != null && (!inChargeOnly || row.getBoolean("isincharge"))) {
                depts.add((Long) row.getDynamicObject("dpt").getPkValue());
            }
        }
        return depts;
    }

    /** The users whose departments include one of the orgs; with {@code includeSub} also their sub-orgs. */
    public static List<Long> getAllUsersOfOrg(List<Long> orgIds, boolean includeSub) {
        List<Long> orgs = new ArrayList<>(orgIds);
        if (includeSub) {
            orgs = kd.bos.servicehelper.org.OrgServiceHelper.getAllSubordinateOrgs("01", orgIds, true);
        }
        List<Long> users = new ArrayList<>();
        for (DynamicObject user : EntityStore.query("bos_user", null, "id")) {
            for (Long dept : getUserDepartment((Long) user.getPkValue(), false)) {
                if (orgs.contains(dept) && !users.contains(user.getPkValue())) {
                    users.add((Long) user.getPkValue());
                }
            }
        }
        return users;
    }

    public static List<Long> getAllUsersOfOrg(List<Long> orgIds) {
        return getAllUsersOfOrg(orgIds, false);
    }

    public static List<Long> getAllUsersOfOrg(long orgId) {
        return getAllUsersOfOrg(java.util.Collections.singletonList(orgId), false);
    }

    /** The user's main org: the department of the first row of its {@code entryentity}, or 0. */
    public static long getUserMainOrgId(long userId) {
        List<Long> depts = getUserDepartment(userId, false);
        return depts.isEmpty() ? 0L : depts.get(0);
    }
}
