package kd.pmgt.pmbs.business.helper;

import java.util.stream.Collectors;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.orm.query.QFilter;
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

    /** The persons a user may pick: those of the user's org range, and the project's team members. */
    public static QFilter loadUserOrgRanges(long userId, long projectId) {
        List<Long> ranges = getUserOrgRanges(userId);
        QFilter filter = ranges.isEmpty() ? null : new QFilter("entryentity.dpt", "in", ranges);
        if (projectId != 0L) {
            QFilter team = new QFilter("id", "in", QueryServiceHelper.query("pmas_nowteam", "member",
                    new QFilter[] {new QFilter("project", "=", projectId)}).stream().map(m -> m.get("member")).collect(Collectors.toList()));
            filter = filter == null ? team : filter.or(team);
        }
        return filter;
    }
}
