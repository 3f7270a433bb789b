package kd.pmgt.pmbs.business.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/** The org range of a user: the user's departments and all their sub-orgs. */
public class UserOrgRangeHelper {

    public static List<Long> getUserOrgRanges(long userId) {
        Set<Long> orgs = new LinkedHashSet<>();
        for (Long dept : UserServiceHelper.getUserDepartment(userId, false)) {
            orgs.addAll(OrgServiceHelper.getAllSubordinateOrgs(dept, true));
        }
        return new ArrayList<>(orgs);
    }
}
